package com.quasania;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * This class holds static helpers that evaluate filter conditions, zip a directory tree, and split
 * CSV text into rows.
 */
public class ConditionUtils {

	/**
	 * These paraDataType values are parsed as dates. Each of them picks its own SimpleDateFormat
	 * pattern below.
	 */
	public static final List<String> DATE_TYPES = Arrays.asList("Date","DateTime","Time");	

	// True if any of the conditions matches the value after "::" in filterValue.
	public static boolean matchesCondition(String filterValue, Map<String, Object> conditions, String owner,
			String tenantName) {

		Set<String> filterParams = conditions.keySet();

		// The result is true as soon as any single condition matches. An empty conditions map
		// gives false.
		return filterParams.stream().anyMatch(paraName -> {

			// Each entry must be a Map with a "condition" operator. "value1", "value2" and
			// "paraDataType" are optional, but the operator branches read value1.get(0) and, for
			// ranges, value2.get(0).
			Map<String, Object> condition = (Map) conditions.get(paraName);

			// value1 and value2 are fresh copies, so replacing a placeholder in slot 0 never
			// alters the list stored in the shared conditions map.
			List<Object> value1 = new ArrayList<>();

			List<Object> value2 = new ArrayList<>();

			if (condition.containsKey("value1") && condition.get("value1") != null) {

				value1.addAll((List) condition.get("value1"));

				// Only the first element is checked for a placeholder. "getOwner()" becomes the
				// owner, "getRoles()" becomes that owner's roles as a String[], and "now()"
				// becomes the current time.
				if (value1.size() > 0 && "getOwner()".equals(value1.get(0).toString())) {

					value1.set(0, owner);

				} else if (value1.size() > 0 && "getRoles()".equals(value1.get(0).toString())) {

					IRoleDao roledao = DaoFactory.getRoleDao(AppConfig.DATABASE, tenantName, tenantName);

					// findRoles returns comma-separated role names. They are stored as one
					// String[] in slot 0.
					value1.set(0, roledao.findRoles(owner, "Default", "Default").split(","));

				} else if (value1.size() > 0 && "now()".equals(value1.get(0).toString())) {

					// now() is written in the DateTime pattern. A Date condition parses only the
					// leading date part of this text, so the time of day is ignored.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

					value1.set(0, sdf.format(Calendar.getInstance().getTime()));
				}
			}

			if (condition.containsKey("value2") && condition.get("value2") != null) {

				value2.addAll((List) condition.get("value2"));

				if (value2.size() > 0 && "getOwner()".equals(value2.get(0).toString())) {

					value2.set(0, owner);

				} else if (value2.size() > 0 && "getRoles()".equals(value2.get(0).toString())) {

					IRoleDao roledao = DaoFactory.getRoleDao(AppConfig.DATABASE, tenantName, tenantName);

					value2.set(0, roledao.findRoles(owner, "Default", "Default").split(","));

				} else if (value2.size() > 0 && "now()".equals(value2.get(0).toString())) {

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

					value2.set(0, sdf.format(Calendar.getInstance().getTime()));
				}
			}

			// filterValue must contain "::"; only the text between the first and second "::" is
			// compared. For example, "status::Open" compares "Open", and a value without "::"
			// throws ArrayIndexOutOfBoundsException.
			if (condition.get("condition").equals("eq")) {

				// String equality ignores case, so "Open" and "open" match.
				if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("String")) {

					if (value1.get(0) instanceof String[]) {
						
						
						if (value1.get(0).toString().toLowerCase().equals(filterValue.split("::")[1].toString().toLowerCase())) {

							return true;

						} else {
							
							return false;

						}

					} else if (value1.get(0).toString().toLowerCase().equals(filterValue.split("::")[1].toString().toLowerCase())) {

						return true;

					} else {

						return false;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Integer")) {

					if (value1.get(0) instanceof String[]) {
						
						if (Integer.parseInt(value1.get(0).toString()) == Integer.parseInt(filterValue.split("::")[1].toString())) {

							return true;

						} else {

							return false;

						}

					} else 	if (value1.get(0) instanceof String) {
						
						if (Integer.parseInt(value1.get(0).toString()) == Integer.parseInt(filterValue.split("::")[1].toString())) {

							return true;

						} else {

							return false;

						}

					} else if (Integer.parseInt(((String[])value1.get(0))[0].toString()) == Integer.parseInt(filterValue.split("::")[1].toString())) {

						return true;

					} else {

						return false;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Decimal")) {

					// Doubles are compared for exact equality after parsing, so "1" and "1.0"
					// match, but a value that differs in the last digit does not.
					if (Double.parseDouble(value1.get(0).toString()) == Double.parseDouble(filterValue.split("::")[1].toString())) {

						return true;

					} else {

						return false;

					}

				}
				
				else if (condition.containsKey("paraDataType") && DATE_TYPES.contains(condition.get("paraDataType"))) {
					
					// DateTime compares to the second, Time compares only the clock time, and Date
					// compares whole days.
					String dateFormat = condition.get("paraDataType").equals("DateTime")?"yyyy-MM-dd HH:mm:ss":
							condition.get("paraDataType").equals("Time")?"HH:mm:ss":"yyyy-MM-dd";
					
					// A date that cannot be parsed makes this condition false. Integer and Decimal
					// parse errors are not caught here, and they propagate out of matchesCondition
					// as NumberFormatException.
					try {
						
						Date startDate = new SimpleDateFormat(dateFormat).parse(value1.get(0).toString());
						
						Date toCompareDate = new SimpleDateFormat(dateFormat).parse(filterValue.split("::")[1].toString());
						
						// All three patterns resolve to whole seconds, so compareTo equal to 0
						// means the same second, or the same day for Date.
						if(toCompareDate.compareTo(startDate) == 0) {
							
							return true;
							
						}else {
							
							return false;
							
						}
						
					} catch (ParseException e) {
						
						return false;
						
					}
					
				}
				
				else {

					// If paraDataType is missing or unknown, this condition counts as not matching
					// instead of raising an error.
					return false;

				}

			} else if (condition.get("condition").equals("neq")) {

				if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("String")) {
					
					if (!value1.get(0).toString().toLowerCase().equals(filterValue.split("::")[1].toString().toLowerCase())) {

						return true;

					} else {

						return false;

					}
					

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Integer")) {

					if (Integer.parseInt(value1.get(0).toString()) != Integer.parseInt(filterValue.split("::")[1].toString())) {

						return true;

					} else {

						return false;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Decimal")) {

					if (Double.parseDouble(value1.get(0).toString()) != Double.parseDouble(filterValue.split("::")[1].toString())) {

						return true;

					} else {

						return false;

					}

				} 
				
				else if (condition.containsKey("paraDataType") && DATE_TYPES.contains(condition.get("paraDataType"))) {
					
					String dateFormat = condition.get("paraDataType").equals("DateTime")?"yyyy-MM-dd HH:mm:ss":
							condition.get("paraDataType").equals("Time")?"HH:mm:ss":"yyyy-MM-dd";
					
					try {
						
						Date startDate = new SimpleDateFormat(dateFormat).parse(value1.get(0).toString());
						
						Date toCompareDate = new SimpleDateFormat(dateFormat).parse(filterValue.split("::")[1].toString());
						
						if(toCompareDate.compareTo(startDate) != 0) {
							
							return true;
							
						}else {
							
							return false;
							
						}
						
					} catch (ParseException e) {
						return false;
					}
					
				} 
				else {

					return false;

				} 
				

			} else if (condition.get("condition").equals("in")) {

				List<String> arr = Arrays.asList("String,Integer,Date,DateTime,Time".split(","));

				if (condition.containsKey("paraDataType") && arr.contains(condition.get("paraDataType"))) {

					// The filter value is lowercased before the lookup in value1.
					if (listContains(filterValue.split("::")[1].toString().toLowerCase(), value1)) {

						return true;

					} else {

						return false;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Integer")) {

					if (value1.contains(Integer.parseInt(filterValue.split("::")[1].toString()))) {

						return true;

					} else {

						return false;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Decimal")) {

					if (value1.contains(Double.parseDouble(filterValue.split("::")[1].toString()))) {

						return true;

					} else {

						return false;

					}

				} else {

					return false;

				}

			} else if (condition.get("condition").equals("nin")) {

				List<String> arr = Arrays.asList("String,Integer,Date,DateTime,Time".split(","));

				if (condition.containsKey("paraDataType") && arr.contains(condition.get("paraDataType"))) {

					if (listNotContains(filterValue.split("::")[1].toString().toLowerCase(), value1)) {

						return true;

					} else {

						return false;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Integer")) {

					if (!value1.contains(Integer.parseInt(filterValue.split("::")[1].toString()))) {

						return true;

					} else {

						return false;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Decimal")) {

					if (!value1.contains(Double.parseDouble(filterValue.split("::")[1].toString()))) {

						return true;

					} else {

						return false;

					}

				} else {

					return false;

				}

			} else if (condition.get("condition").equals("gt")) {

				// Numbers outside the int range throw NumberFormatException, like any other
				// non-numeric text.
				if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Integer")) {

					// The filter value sits on the left, so "gt" means filter > value1. With
					// value1 "10", "x::11" matches and "x::10" does not.
					if (Integer.parseInt(filterValue.split("::")[1].toString()) > Integer
							.parseInt(value1.get(0).toString())) {
						return true;

					} else {

						return false;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Decimal")) {

					if (Double.parseDouble(filterValue.split("::")[1].toString()) > Double
							.parseDouble(value1.get(0).toString())) {
						return true;

					} else {

						return false;

					}

				} 
				
				else if (condition.containsKey("paraDataType") && DATE_TYPES.contains(condition.get("paraDataType"))) {
					
					String dateFormat = condition.get("paraDataType").equals("DateTime")?"yyyy-MM-dd HH:mm:ss":
						condition.get("paraDataType").equals("Time")?"HH:mm:ss":"yyyy-MM-dd";
					
					try {
						
						Date startDate = new SimpleDateFormat(dateFormat).parse(value1.get(0).toString());
						
						Date toCompareDate = new SimpleDateFormat(dateFormat).parse(filterValue.split("::")[1].toString());
						
						if(toCompareDate.compareTo(startDate) > 0) {
							
							return true;
							
						}else {
							
							return false;
							
						}
						
					} catch (ParseException e) {
						
						return false;
						
					}
					
				}
				
				else {

					return false;

				}

			} else if (condition.get("condition").equals("lt")) {

				if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Integer")) {

					if (Integer.parseInt(filterValue.split("::")[1].toString()) < Integer
							.parseInt(value1.get(0).toString())) {

						return true;

					} else {

						return false;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Decimal")) {

					if (Double.parseDouble(filterValue.split("::")[1].toString()) < Double
							.parseDouble(value1.get(0).toString())) {
						return true;

					} else {

						return false;

					}

				} 
				
				else if (condition.containsKey("paraDataType") && DATE_TYPES.contains(condition.get("paraDataType"))) {
					
					String dateFormat = condition.get("paraDataType").equals("DateTime")?"yyyy-MM-dd HH:mm:ss":
						condition.get("paraDataType").equals("Time")?"HH:mm:ss":"yyyy-MM-dd";
					
					try {
						
						Date startDate = new SimpleDateFormat(dateFormat).parse(value1.get(0).toString());
						
						Date toCompareDate = new SimpleDateFormat(dateFormat).parse(filterValue.split("::")[1].toString());
						
						if(toCompareDate.compareTo(startDate) < 0) {
							
							return true;
							
						}else {
							
							return false;
							
						}
						
					} catch (ParseException e) {
						
						return false;
						
					}
					
				}
				
					else {

					return false;

				}

			} else if (condition.get("condition").equals("gte")) {

				if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Integer")) {

					if (Integer.parseInt(filterValue.split("::")[1].toString()) >= Integer
							.parseInt(value1.get(0).toString())) {

						return true;

					} else {

						return false;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Decimal")) {

					if (Double.parseDouble(filterValue.split("::")[1].toString()) >= Double
							.parseDouble(value1.get(0).toString())) {
						return true;

					} else {

						return false;

					}

				} 
				
				else if (condition.containsKey("paraDataType") && DATE_TYPES.contains(condition.get("paraDataType"))) {
					
					String dateFormat = condition.get("paraDataType").equals("DateTime")?"yyyy-MM-dd HH:mm:ss":
						condition.get("paraDataType").equals("Time")?"HH:mm:ss":"yyyy-MM-dd";
					
					try {
						
						Date startDate = new SimpleDateFormat(dateFormat).parse(value1.get(0).toString());
						
						Date toCompareDate = new SimpleDateFormat(dateFormat).parse(filterValue.split("::")[1].toString());
						
						if(toCompareDate.compareTo(startDate) >= 0) {
							
							return true;
							
						}else {
							
							return false;
							
						}
						
					} catch (ParseException e) {
						
						return false;
						
					}
					
				}
				
				else {

					return false;

				}

			} else if (condition.get("condition").equals("lte")) {

				if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Integer")) {

					if (Integer.parseInt(filterValue.split("::")[1].toString()) <= Integer
							.parseInt(value1.get(0).toString())) {

						return true;

					} else {

						return false;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Decimal")) {
					if (Double.parseDouble(filterValue.split("::")[1].toString()) <= Double
							.parseDouble(value1.get(0).toString())) {
						return true;

					} else {

						return false;

					}

				} 
				
				else if (condition.containsKey("paraDataType") && DATE_TYPES.contains(condition.get("paraDataType"))) {
					
					String dateFormat = condition.get("paraDataType").equals("DateTime")?"yyyy-MM-dd HH:mm:ss":
						condition.get("paraDataType").equals("Time")?"HH:mm:ss":"yyyy-MM-dd";
					
					try {
						
						Date startDate = new SimpleDateFormat(dateFormat).parse(value1.get(0).toString());
						
						Date toCompareDate = new SimpleDateFormat(dateFormat).parse(filterValue.split("::")[1].toString());
						
						if(toCompareDate.compareTo(startDate) <= 0) {
							
							return true;
							
						}else {
							
							return false;
							
						}
						
					} catch (ParseException e) {
						
						return false;
						
					}
					
				}
				
				else {

					return false;

				}

			} else if (condition.get("condition").equals("btw")) {

				// The range includes both ends and takes value2 as the upper bound. With value1 5
				// and value2 10, filter values 5 and 10 both match but 11 does not.
				if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Integer")) {

					if (Integer.parseInt(filterValue.split("::")[1].toString()) >= Integer
							.parseInt(value1.get(0).toString())
							&& Integer.parseInt(filterValue.split("::")[1].toString()) <= Integer
									.parseInt(value2.get(0).toString())) {

						return true;

					} else {

						return false;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Decimal")) {

					if (Double.parseDouble(filterValue.split("::")[1].toString()) >= Double
							.parseDouble(value1.get(0).toString())
							&& Double.parseDouble(filterValue.split("::")[1].toString()) <= Double
									.parseDouble(value2.get(0).toString())) {
						return true;

					} else {

						return false;

					}

				} 
				else if (condition.containsKey("paraDataType") && DATE_TYPES.contains(condition.get("paraDataType"))) {
					
					String dateFormat = condition.get("paraDataType").equals("DateTime")?"yyyy-MM-dd HH:mm:ss":
						condition.get("paraDataType").equals("Time")?"HH:mm:ss":"yyyy-MM-dd";
					
					try {
						
						Date startDate = new SimpleDateFormat(dateFormat).parse(value1.get(0).toString());
						
						Date toCompareDate = new SimpleDateFormat(dateFormat).parse(filterValue.split("::")[1].toString());
						
						Date endDate = new SimpleDateFormat(dateFormat).parse(value2.get(0).toString());					
						
						if(toCompareDate.compareTo(startDate) >= 0 && toCompareDate.compareTo(endDate) <= 0  ) {
							
							return true;
							
						}else {
							
							return false;
							
						}
						
					} catch (ParseException e) {
						
						return false;
						
					}
					
				}
				else {

					return false;

				}

			} else if (condition.get("condition").equals("ntbtw")) {

				// This is the negation of the inclusive range, so the endpoints themselves never
				// match. With bounds 5 and 10, only values below 5 or above 10 return true.
				if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Integer")) {

					if (Integer.parseInt(filterValue.split("::")[1].toString()) >= Integer
							.parseInt(value1.get(0).toString())
							&& Integer.parseInt(filterValue.split("::")[1].toString()) <= Integer
									.parseInt(value2.get(0).toString())) {

						return false;

					} else {

						return true;

					}

				} else if (condition.containsKey("paraDataType") && condition.get("paraDataType").equals("Decimal")) {

					// A strict comparison outside the range gives the same result as negating the
					// inclusive btw test.
					if (Double.parseDouble(filterValue.split("::")[1].toString()) < Double
							.parseDouble(value1.get(0).toString())
							|| Double.parseDouble(filterValue.split("::")[1].toString()) > Double
									.parseDouble(value2.get(0).toString())) {
						return true;

					} else {

						return false;

					}

				} 
				
				else if (condition.containsKey("paraDataType") && DATE_TYPES.contains(condition.get("paraDataType"))) {
					
					String dateFormat = condition.get("paraDataType").equals("DateTime")?"yyyy-MM-dd HH:mm:ss":
						condition.get("paraDataType").equals("Time")?"HH:mm:ss":"yyyy-MM-dd";
					
					try {
						
						Date startDate = new SimpleDateFormat(dateFormat).parse(value1.get(0).toString());
						
						Date toCompareDate = new SimpleDateFormat(dateFormat).parse(filterValue.split("::")[1].toString());
						
						Date endDate = new SimpleDateFormat(dateFormat).parse(value2.get(0).toString());
						
						if(toCompareDate.compareTo(startDate) < 0 || toCompareDate.compareTo(endDate) > 0) {
							
							return true;
							
						}else {
							
							return false;
							
						}
						
					} catch (ParseException e) {
						
						return false;
						
					}
					
				}
				else {

					return false;

				}

			}

			// An operator other than the ones listed never matches.
			return false;
		});
	}

	/**
	 * The tree is walked recursively and every file is included, because null means no extension
	 * filter. Entries use the bare file name, so the archive has no folders.
	 */
	public static void zipDirectory(String zipFileName, String sourceDir) {

		try {

			// create the ZIP file
			ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(Paths.get(zipFileName)));

			// get the list of files in the directory and its subdirectories
			Iterator<File> it = FileUtils.iterateFiles(new File(sourceDir), null, true);

			// loop through each file and add it to the ZIP file
			while (it.hasNext()) {
				File file = it.next();
				String filePath = file.getName();
				ZipEntry ze = new ZipEntry(filePath);
				zos.putNextEntry(ze);

				// copy the file contents to the ZIP file
				Files.copy(file.toPath(), zos);

			}

			// close the ZIP file
			zos.close();

		} catch (Exception e) {
			// Failures are logged and swallowed, so the caller gets no signal that the zip is
			// incomplete.
			AppLogger.log(0, 2, RequestApprovalJob.class, e.getMessage(), e);
		}

	}

	/**
	 * The result's first element is metaData, followed by one list of cells per data row. For
	 * example, "h1,h2\n1,2\n3,4" gives [metaData, [1, 2], [3, 4]].
	 */
	public static List<Object> parseCsv(String csvContent, List<Map<String,Object>> metaData) {

		try {

		// The first line is skipped as a header, and both LF and CRLF endings split rows. Cells
		// are split on plain commas with no quote handling, and String.split drops trailing empty
		// cells, so "1,2," yields [1, 2].
		List<List<String>>  rows = Arrays.asList(csvContent.split("\\r?\\n")).stream().skip(1).map(row -> Arrays.asList(row.toString().trim().split(","))).collect(Collectors.toList());
		
		// Slot 0 is the metadata rather than a row, so the returned list mixes two kinds of
		// element.
		rows.add(0, (List) metaData);
		
		return (List) rows;
		
		}catch (Exception e) {
			
			AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
			
		}

		// On any exception, the error is logged and null is returned instead of a partial list.
		return null;
	}
}
