package com.quasania;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConditionUtils {

	@SuppressWarnings({ "unchecked", "rawtypes", "unused" })
	public static Object readJsonData(String repoPath, boolean isMetadata, Map<String, Map<String, Object>> columnsArr,
			int rowsLimit, String columnsFilter, String metaDataFile, String dataFile) {
		Path fjson = Paths.get(repoPath);
		if (fjson.toFile().exists()) {
			String ciInfo = null;
			com.google.gson.stream.JsonReader jsonReader = null;
			Map<String, Object> rpmap = null;
			List<Map<String, Object>> metaData = null;
			try {
				// The whole file is parsed with Jackson only when every row is wanted and no
				// metadata is requested. All other cases stream, so a row limit can stop reading
				// early.
				if (!isMetadata && rowsLimit == -1) {
					rpmap = new ObjectMapper().readValue(Files.readAllBytes(Paths.get(repoPath).toAbsolutePath()),
							new TypeReference<Map<String, Object>>() {
							});
				} else {
					jsonReader = new com.google.gson.stream.JsonReader(
							new InputStreamReader(new FileInputStream(new File(repoPath)), "UTF-8"));
					jsonReader.setLenient(true);
					if (jsonReader.peek() == com.google.gson.stream.JsonToken.BEGIN_OBJECT) {
						jsonReader.beginObject();
						while (jsonReader.hasNext()) {
							// Top-level keys are read in a fixed order: "format" first, then an
							// optional "clientScriptInfo", an optional "metaData", and then
							// "data". A different order or an unknown format leads to a null
							// return.
							String key = jsonReader.nextName();
							String value = jsonReader.nextString();
							if (key.equals("format") && value.equalsIgnoreCase("json")) {
								String nextKey = jsonReader.nextName();
								if (jsonReader.hasNext() && nextKey.equalsIgnoreCase("clientScriptInfo")) {
									ciInfo = jsonReader.nextString();
									nextKey = jsonReader.nextName();
								}
								if (jsonReader.hasNext() && nextKey.equalsIgnoreCase("metaData")) {
									metaData = new ArrayList<Map<String, Object>>();
									if (jsonReader
											.peek() == com.google.gson.stream.JsonToken.BEGIN_ARRAY) {
										jsonReader.beginArray();
										while (jsonReader.hasNext() && jsonReader
												.peek() == com.google.gson.stream.JsonToken.BEGIN_OBJECT) {
											jsonReader.beginObject();
											if (jsonReader.hasNext()) {
												Map<String, Object> map = new HashMap<String, Object>();
												while (jsonReader.hasNext()) {
													String column = jsonReader.nextName();
													if (jsonReader
															.peek() == com.google.gson.stream.JsonToken.NULL) {
														// JSONObject.NULL keeps the column in the map with
														// an explicit null marker that the org.json types
														// understand.
														map.put(column, JSONObject.NULL);
														jsonReader.nextNull();
													} else if (jsonReader
															.peek() == com.google.gson.stream.JsonToken.STRING) {
														map.put(column, jsonReader.nextString());
													} else if (jsonReader
															.peek() == com.google.gson.stream.JsonToken.BOOLEAN) {
														map.put(column, jsonReader.nextBoolean());
													} else if (jsonReader
															.peek() == com.google.gson.stream.JsonToken.NUMBER) {
														String nr = jsonReader.nextString();
														try {
															// Numbers without a dot become Integer and the rest
															// become Double. Any number that fails to parse
															// stays as raw text: "12" becomes 12, "1.5" becomes
															// 1.5, and "3000000000" or "1e5" stay as strings.
															map.put(column,
																	(!nr.contains(".") ? Integer.valueOf(nr)
																			: Double.valueOf(nr)));
														} catch (NumberFormatException ex) {
															map.put(column, nr);
														}
													} else {
														map.put(column, jsonReader.nextString());
													}
												}
												metaData.add(map);
												jsonReader.endObject();
											}
										}
									}
									if (jsonReader
											.peek() == com.google.gson.stream.JsonToken.END_ARRAY) {
										jsonReader.endArray();
									}
									nextKey = jsonReader.nextName();
								}
								if (jsonReader.hasNext() && nextKey.equalsIgnoreCase("data")) {
									if (jsonReader
											.peek() == com.google.gson.stream.JsonToken.BEGIN_ARRAY) {
										jsonReader.beginArray();
										if (jsonReader
												.hasNext() && jsonReader
														.peek() == com.google.gson.stream.JsonToken.BEGIN_OBJECT) {
											// With isMetadata, the column list comes only from the
											// keys of the first data object.
											if (isMetadata && metaData == null) {
												jsonReader.beginObject();
												if (jsonReader.hasNext()) {
													List<Map<String, Object>> rpList = new ArrayList<Map<String, Object>>();
													Map<String, Object> map = null;
													while (jsonReader.hasNext()) {
														String key1 = jsonReader.nextName();
														// A column's alias comes from columnsArr when its
														// "alias" is non-blank; otherwise the raw key is
														// used. The filter always matches aliases, never raw
														// keys.
														String alias = (columnsArr != null && columnsArr.containsKey(key1)
																&& StringUtils
																		.isNotBlank(
																				(String) columnsArr.get(key1).get("alias"))
																				? columnsArr.get(key1).get("alias")
																						.toString()
																				: key1);
														// columnsFilter is split on commas without trimming,
														// so "a, b" matches "a" and " b". A null filter
														// keeps every column.
														if ((columnsFilter == null)
																|| (columnsFilter != null && Arrays
																		.asList(columnsFilter.split(",")).contains(alias))) {
															map = new HashMap<String, Object>();
															map.put("key", key1);
															// Column types are not inferred, so every listed
															// column is reported as String.
															map.put("type", "String");
															map.put("alias", alias);
															rpList.add(map);
														}
														jsonReader.skipValue();
													}
													jsonReader.endObject();
													return rpList;
												} else {
													jsonReader.endObject();
													return null;
												}
											} else if (isMetadata && metaData != null) {
												jsonReader.skipValue();
												continue;
											} else {
												List<Map<String, Object>> rpList = new ArrayList<Map<String, Object>>();
												Map<String, Object> jobj = null;
												int cl = 0;
												while (jsonReader.hasNext() && (rowsLimit == -1 || (rowsLimit > 0 && cl < rowsLimit))
														&& jsonReader.peek() == com.google.gson.stream.JsonToken.BEGIN_OBJECT) {
													jsonReader.beginObject();
													jobj = new LinkedHashMap<String, Object>();
													while (jsonReader.hasNext()) {
														String key2 = jsonReader.nextName();
														String alias = (columnsArr != null && columnsArr.containsKey(key2)
																&& StringUtils
																		.isNotBlank((String) columnsArr.get(key2).get("alias"))
																		? columnsArr.get(key2).get("alias")
																				.toString()
																		: key2);
														if ((columnsFilter == null)
																|| (columnsFilter != null && Arrays
																		.asList(columnsFilter.split(",")).contains(alias))) {
															if (jsonReader
																	.peek() == com.google.gson.stream.JsonToken.NULL) {
																jobj.put(alias, JSONObject.NULL);
																jsonReader.nextNull();
															} else if (jsonReader
																	.peek() == com.google.gson.stream.JsonToken.STRING) {
																jobj.put(alias, jsonReader.nextString());
															} else if (jsonReader
																	.peek() == com.google.gson.stream.JsonToken.BOOLEAN) {
																jobj.put(alias, jsonReader.nextBoolean());
															} else if (jsonReader
																	.peek() == com.google.gson.stream.JsonToken.BEGIN_OBJECT) {
																LinkedHashMap<String, Object> hm = new LinkedHashMap<String, Object>();
																jsonReader.beginObject();
																if (jsonReader.hasNext()) {
																	while (jsonReader.hasNext()) {
																		readJsonIntoMap(jsonReader, hm, alias, jsonReader.nextName());
																	}
																}
																jsonReader.endObject();
																jobj.put(alias, hm);
															} else if (jsonReader
																	.peek() == com.google.gson.stream.JsonToken.BEGIN_ARRAY) {
																jsonReader.beginArray();
																LinkedList<Object> llist = new LinkedList<Object>();
																if (jsonReader.hasNext()) {
																	while (jsonReader.hasNext()) {
																		readJsonIntoList(jsonReader, llist, alias, key2);
																	}
																}
																jsonReader.endArray();
																jobj.put(alias, llist);
															} else if (jsonReader
																	.peek() == com.google.gson.stream.JsonToken.NUMBER) {
																String nr = jsonReader.nextString();
																try {
																	jobj.put(alias, nr.contains(".")
																			? Double.valueOf(nr)
																			: Integer.valueOf(nr));
																} catch (NumberFormatException ex) {
																	jobj.put(alias, nr);
																}
															} else {
																jobj.put(alias, jsonReader.nextString());
															}
														} else {
															jsonReader.skipValue();
														}
													}
													jsonReader.endObject();
													cl++;
													rpList.add(jobj);
												}
												// The result for the "json" format holds "format",
												// an optional "clientScriptInfo", "metadata"
												// (lower-case, unlike the input key) and "data".
												rpmap = new HashMap<String, Object>();
												rpmap.put("format", "json");
												if (ciInfo != null) {
													rpmap.put("clientScriptInfo", ciInfo);
												}
												if (metaData != null) {
													rpmap.put("metadata", metaData);
												}
												rpmap.put("data", rpList);
												return rpmap;
											}
										} else {
											return null;
										}
									} else {
										return null;
									}
								} else {
									return null;
								}
							} else if (key.equals("format") && value.equalsIgnoreCase("sjson")) {
								Map<String, Object> rpmap2 = null;
								String nextKey2 = jsonReader.nextName();
								if (jsonReader.hasNext() && nextKey2.equalsIgnoreCase("clientScriptInfo")) {
									ciInfo = jsonReader.nextString();
									nextKey2 = jsonReader.nextName();
								}
								int cl = 0;
								List<Integer> ind = null;
								Gson gson = new GsonBuilder().serializeNulls().create();
								if (jsonReader.hasNext() && nextKey2.equalsIgnoreCase("data")) {
									if (jsonReader
											.peek() == com.google.gson.stream.JsonToken.BEGIN_ARRAY) {
										jsonReader.beginArray();
										if (isMetadata) {
											if (jsonReader
													.hasNext() && jsonReader
															.peek() == com.google.gson.stream.JsonToken.BEGIN_ARRAY) {
												// In metadata mode, the first data element (the
												// header array) is returned as Gson parses it.
												return (List) gson.fromJson(jsonReader, List.class);
											} else {
												return null;
											}
										} else {
											List<Object> jsonArray = new ArrayList<Object>();
											ind = null;
											// the first array holds the column metadata, the following ones the rows
											int i = 0;
											// Only data rows advance cl, so the header array never
											// counts against rowsLimit. A limit of -1 means no
											// limit, and 0 or any other negative value stops
											// before the first row.
											while (jsonReader.hasNext() && (rowsLimit == -1 || (rowsLimit > 0 && cl < rowsLimit))) {
												if (jsonReader
														.peek() == com.google.gson.stream.JsonToken.BEGIN_ARRAY
														&& i != 0) {
													jsonReader.beginArray();
													List<Object> jarr = new ArrayList<Object>();
													int j = 0;
													while (jsonReader.hasNext()) {
														if ((columnsFilter == null)
																|| (columnsFilter != null && ind.contains(j))) {
															if (jsonReader
																	.peek() == com.google.gson.stream.JsonToken.NULL) {
																jarr.add(JSONObject.NULL);
																jsonReader.nextNull();
															} else if (jsonReader
																	.peek() == com.google.gson.stream.JsonToken.STRING) {
																jarr.add(jsonReader.nextString());
															} else if (jsonReader
																	.peek() == com.google.gson.stream.JsonToken.BOOLEAN) {
																jarr.add(jsonReader.nextBoolean());
															} else if (jsonReader
																	.peek() == com.google.gson.stream.JsonToken.NUMBER) {
																String nr = jsonReader.nextString();
																try {
																	if (nr.contains(".")) {
																		jarr.add(Double.valueOf(nr));
																	} else {
																		jarr.add(Integer.valueOf(nr));
																	}
																} catch (NumberFormatException ex) {
																	jarr.add(nr);
																}
															} else {
																jarr.add(jsonReader.nextString());
															}
														} else {
															jsonReader.skipValue();
														}
														j++;
													}
													cl++;
													jsonArray.add(jarr);
													jsonReader.endArray();
												} else {
													// The header array must come before any row, because
													// ind is built here and the column filter on rows
													// reads it by position.
													i++;
													if (columnsFilter != null) {
														ind = new ArrayList<Integer>();
														List jlist = new ArrayList();
														// Each header element is read as a list of column
														// descriptors. A descriptor's position j is the cell
														// index kept in every row, and every descriptor
														// needs an "alias".
														for (List c : (List<List>) gson.fromJson(jsonReader,
																List.class)) {
															for (int j = 0; j < c.size(); j++) {
																Map cc = (Map) c.get(j);
																String alias = cc.get("alias").toString();
																if (Arrays.asList(columnsFilter.split(",")).contains(alias)) {
																	ind.add(j);
																	jlist.add(cc);
																}
															}
														}
														jsonArray.add(jlist);
													} else {
														jsonArray.add((List) gson.fromJson(jsonReader, List.class));
													}
												}
											}
											rpmap2 = new HashMap<String, Object>();
											rpmap2.put("format", "sjson");
											if (ciInfo != null) {
												rpmap2.put("clientScriptInfo", ciInfo);
											}
											rpmap2.put("data", jsonArray);
											return rpmap2;
										}
									} else {
										return null;
									}
								} else {
									return null;
								}
							} else {
								return null;
							}
						}
					} else {
						return null;
					}
				}
				return rpmap;
			} catch (Exception e) {
				AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
			} finally {
				try {
					if (jsonReader != null) {
						// An END_ARRAY left behind by an early return is consumed before closing.
						// Errors raised here are only logged.
						if (jsonReader.peek() == com.google.gson.stream.JsonToken.END_ARRAY) {
							jsonReader.endArray();
						}

						jsonReader.close();
					}
				} catch (Exception e) {
					AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
				}
			}
		}
		return null;
	}

	/**
	 * Returns false for an empty list.
	 */
	public static boolean listContains(String value, @SuppressWarnings("rawtypes") List list) {
		return list.stream().anyMatch((val) -> {
			if (val instanceof String[]) {
				return Arrays.asList((String[]) val).contains(value);
			} else {
				// Non-array elements are lower-cased before comparison but value is not, so a
				// value with upper-case letters never matches them. For example, "ABC" in the list
				// matches "abc" but not "ABC". String[] elements are matched exactly.
				return (val.toString().toLowerCase().compareTo(value) == 0);
			}
		});
	}

	/**
	 * Returns true for an empty list. It uses the same matching rules as listContains, negated for
	 * each element.
	 */
	public static boolean listNotContains(String value, @SuppressWarnings("rawtypes") List list) {
		return list.stream().allMatch((val) -> {
			if (val instanceof String[]) {
				return !Arrays.asList((String[]) val).contains(value);
			} else {
				return (val.toString().toLowerCase().compareTo(value) != 0);
			}
		});
	}

	public static void deleteDirectory(String dirPath) {
		Path directory = Paths.get(dirPath);
		try (Stream<Path> walk = Files.walk(directory)) {
			// Reverse path order puts children before their parents, so each directory is already
			// empty when it is deleted. A delete that fails is skipped silently.
			walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} catch (IOException e) {
			// A missing directory also ends up here, because Files.walk throws.
			AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
		}
	}

	@SuppressWarnings({ "unchecked", "unused", "rawtypes" })
	public static Object readMetadataFile(Map<String, Object> param1, String repositoryPath, boolean isMetadata,
			Map<String, Map<String, Object>> columns, int rowsLimit, String columnsFilter, String paramName,
			String paramValue, String paramType) {
		try {
			String md = repositoryPath + "/"
					+ param1.get("gdFileName").toString()
					+ ".metadata";
			Map<String, Object> metaObj = new ObjectMapper().readValue(
					new String(Files.readAllBytes(Paths.get(md)), "UTF-8"), new TypeReference<Map<String, Object>>() {
					});
			// Jackson fills a Map target with a LinkedHashMap, so files are visited in the order
			// the .metadata file lists them.
			Iterator<String> keys = metaObj.keySet().iterator();
			if (isMetadata) {
				if (keys.hasNext()) {
					// Metadata mode looks only at the first listed file.
					String fileName = metaObj.get(keys.next()).toString();
					return (List) readJsonData(repositoryPath + "/" + fileName, isMetadata, null, rowsLimit,
							columnsFilter, null, null);
				} else {
					return null;
				}
			} else {

				List<Map<String, Object>> rpmap = null;
				Map<String, Object> rpmap2 = new HashMap<String, Object>();
				Map cparams = (Map) ((Map) param1.get("params")).get("groupsParam");
				int ind = 0;
				while (keys.hasNext()) {
					String key1 = keys.next();
					String fileName = metaObj.get(key1).toString();
					Iterator<String> param1Itr = cparams.keySet().iterator();
					if (matchesCondition(key1, cparams, paramName, paramValue)) {
						if (ind == 0) {
							// The loader result is round-tripped through a JSONObject string and
							// Jackson, so the values are plain HashMap and List objects.
							rpmap2 = new ObjectMapper().readValue(
									new JSONObject(
											(Map<String, Object>) JsonDataLoader.loadFile(repositoryPath + "/" + fileName,
													isMetadata, null, rowsLimit, columnsFilter, param1))
													.toString(),
									HashMap.class);
							rpmap = (List<Map<String, Object>>) rpmap2.get("data");
							ind++;
						} else {
							// The limit is checked only between files, and rpmap.size() counts the
							// header. The merged list can therefore exceed rowsLimit by up to one
							// file's rows.
							if ((rowsLimit != -1 && rpmap.size() >= rowsLimit)) {
								break;
							}
							rpmap2 = new ObjectMapper().readValue(
									new JSONObject(
											(Map<String, Object>) JsonDataLoader.loadFile(repositoryPath + "/" + fileName,
													isMetadata, null, rowsLimit, columnsFilter, param1))
													.toString(),
									HashMap.class);
							// Element 0 of each file's data is treated as a shared header. Only
							// the first matching file keeps it, and later files add rows from
							// index 1.
							rpmap.addAll(((List<Map<String, Object>>) rpmap2.get("data")).subList(1,
									((List<Map<String, Object>>) rpmap2.get("data")).size()));
						}
					}
				}
				// If no key matches the condition, "data" is set to null in an otherwise empty
				// map.
				rpmap2.put("data", rpmap);
				return rpmap2;
			}
		} catch (UnsupportedEncodingException e) {
			AppLogger.log(0, 2, ConditionUtils.class, "Error at file encoding at:" + repositoryPath, null);
			return null;
		} catch (IOException e) {
			AppLogger.log(0, 2, ConditionUtils.class, "Error at file reading or writing at:" + repositoryPath,
					null);
			return null;
		}
	}

	@SuppressWarnings({ "unchecked", "unused", "rawtypes", "resource" })
	public static Object convertJsonFile(String repoPath, boolean isMetadata, Map<String, Map<String, Object>> columnsArr,
			int rowsLimit, String columnsFilter, String pathGDMF, String pathGDMFData, Map<String, Object> params) {
		Path fjson = Paths.get(repoPath);
		if (fjson.toFile().exists()) {
			com.google.gson.stream.JsonReader jsonReader = null;
			JSONArray rpArray = null;
			// zipData takes precedence over zip when both paths are set. With either one, rows go
			// to the file and the method returns null instead of a JSONArray.
			boolean zip = StringUtils.isNotBlank(pathGDMF);
			JsonWriter jsonw = null;
			boolean zipData = StringUtils.isNotBlank(pathGDMFData);
			JsonWriter jsonwd = null;
			try {
				// FileReader decodes with the platform default charset, whereas readJsonData reads
				// UTF-8.
				jsonReader = new com.google.gson.stream.JsonReader(new FileReader(Paths.get(repoPath).toFile()));
				jsonReader.setLenient(true);
				// BEGIN_ARRAY
				if (jsonReader.peek() == com.google.gson.stream.JsonToken.BEGIN_ARRAY) {
					jsonReader.beginArray();
				} else {
					return null;
				}
				if (jsonReader.hasNext() && jsonReader.peek() == com.google.gson.stream.JsonToken.BEGIN_OBJECT) {
					// extract metadata
					if (isMetadata) {
						jsonReader.beginObject();
						List<Map<String, Object>> rpList = null;
						if (jsonReader.hasNext()) {
							rpList = new ArrayList<Map<String, Object>>();
							Map<String, Object> map = null;
							while (jsonReader.hasNext()) {
								String key1 = jsonReader.nextName();
								String alias = (columnsArr != null && columnsArr.containsKey(key1)
										&& StringUtils.isNotBlank((String) columnsArr.get(key1).get("alias"))
												? columnsArr.get(key1).get("alias").toString()
												: key1);
								if ((columnsFilter == null)
										|| (columnsFilter != null && Arrays.asList(columnsFilter.split(",")).contains(alias))) {
									map = new HashMap<String, Object>();
									map.put("key", key1);
									map.put("type", "String");
									map.put("alias", alias);
									rpList.add(map);
								}
								jsonReader.skipValue();
							}
							jsonReader.endObject();
							return rpList;
						} else {
							jsonReader.endObject();
							return null;
						}

					} else {
						// extract data
						Gson gson = null;
						com.google.gson.JsonParser jp = null;
						JSONObject jobj = null;
						int cl = 0;
						if (zipData) {
							jsonwd = new JsonWriter(new OutputStreamWriter(new FileOutputStream(new File(pathGDMFData)),
									StandardCharsets.UTF_8));
							gson = new GsonBuilder().serializeNulls().create();
							jp = new JsonParser();
							jsonwd.beginObject();
							jsonwd.name("data").beginArray();
						} else if (zip) {
							jsonw = new JsonWriter(new OutputStreamWriter(new FileOutputStream(new File(pathGDMF)),
									StandardCharsets.UTF_8));
							gson = new GsonBuilder().serializeNulls().create();
							jp = new JsonParser();
							jsonw.beginObject();
							// Keys are written in the order readJsonData expects: format,
							// clientScriptInfo, metaData, then data.
							jsonw.name("format").value("json");
							if (params.containsKey("isClientScript")
									&& Boolean.valueOf(params.get("isClientScript").toString())) {
								jsonw.name("clientScriptInfo").value(params.get("clientScriptInfo").toString());
							}
							List<Map<String, Object>> metaData = null;
							if (params.containsKey("metaData")) {
								if (params.get("metaData") instanceof String) {
									metaData = new ObjectMapper().readValue(params.get("metaData").toString(),
											new TypeReference<List<Map<String, Object>>>() {
											});
								} else {
									metaData = (List<Map<String, Object>>) params.get("metaData");
								}
							}
							if (params.containsKey("customMetaData")
									&& params.get("customMetaData") != null
									&& StringUtils.isNotBlank(params.get("customMetaData").toString())) {
								List<Map<String, Object>> customMetaData = null;
								if (params.get("customMetaData") instanceof String) {
									customMetaData = new ObjectMapper().readValue(
											params.get("customMetaData").toString(),
											new TypeReference<List<Map<String, Object>>>() {
											});
								} else {
									customMetaData = (List<Map<String, Object>>) params
											.get("customMetaData");
								}
								// A non-blank customMetaData replaces metaData. When metaData came
								// from params as a list, that list is cleared in place rather than
								// copied.
								if (metaData != null && customMetaData.size() > 0) {
									metaData.clear();
								} else {
									metaData = new ArrayList<Map<String, Object>>();
								}
								for (Map<String, Object> metaMap : customMetaData) {
									// When a filter is set, custom entries are matched by their
									// "alias", so each entry must have one.
									if ((columnsFilter == null)
											|| (columnsFilter != null && Arrays.asList(columnsFilter.split(","))
													.contains(metaMap.get("alias").toString()))) {
										metaData.add(metaMap);
									}
								}
							}
							jsonw.name("metaData");
							gson.toJson(jp.parse(new ObjectMapper().writeValueAsString(metaData)).getAsJsonArray(),
									jsonw);
							jsonw.name("data").beginArray();
						} else {
							rpArray = new JSONArray();
						}
						while (jsonReader.hasNext() && (rowsLimit == -1 || (rowsLimit > 0 && cl < rowsLimit))
								&& jsonReader.peek() == com.google.gson.stream.JsonToken.BEGIN_OBJECT) {
							jsonReader.beginObject();
							jobj = new JSONObject();
							while (jsonReader.hasNext()) {
								String key2 = jsonReader.nextName();
								String alias = (columnsArr != null && columnsArr.containsKey(key2)
										&& StringUtils.isNotBlank((String) columnsArr.get(key2).get("alias"))
										? columnsArr.get(key2).get("alias").toString() : key2);
								if ((columnsFilter == null)
										|| (columnsFilter != null && Arrays.asList(columnsFilter.split(",")).contains(alias))) {
									if (jsonReader.peek() == com.google.gson.stream.JsonToken.NULL) {
										jobj.put(alias, JSONObject.NULL);
										jsonReader.nextNull();
									} else if (jsonReader.peek() == com.google.gson.stream.JsonToken.STRING) {
										jobj.put(alias, jsonReader.nextString());
									} else if (jsonReader.peek() == com.google.gson.stream.JsonToken.BOOLEAN) {
										jobj.put(alias, jsonReader.nextBoolean());
									} else if (jsonReader.peek() == com.google.gson.stream.JsonToken.NUMBER) {
										// Here a number that does not parse has no string
										// fallback. A value like "3000000000" throws and ends the
										// conversion, and the method logs the error and returns
										// null.
										String nr = jsonReader.nextString();
										if (nr.contains(".")) {
											jobj.put(alias, Double.valueOf(nr));
										} else {
											jobj.put(alias, Integer.valueOf(nr));
										}
									} else {
										jobj.put(alias, jsonReader.nextString());
									}
								} else {
									jsonReader.skipValue();
								}
							}
							jsonReader.endObject();
							cl++;
							// JSON => String => Gson Object
							if (zipData) {
								// Each row is serialised and re-parsed so Gson can stream it
								// straight into the open writer, without keeping earlier rows in
								// memory.
								gson.toJson(jp.parse(jobj.toString()).getAsJsonObject(), jsonwd);
							} else if (zip) {
								gson.toJson(jp.parse(jobj.toString()).getAsJsonObject(), jsonw);
							} else {
								rpArray.put(jobj);
							}
						}
						return rpArray;
					}
				} else {
					return null;
				}
			} catch (Exception e) {
				AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
			} finally {
				try {
					if (jsonReader != null) {
						if (jsonReader.peek() == com.google.gson.stream.JsonToken.END_ARRAY) {
							jsonReader.endArray();
						}
						jsonReader.close();
					}
					// The closing brackets of "data" and the enclosing object are written only
					// here. This completes the output file even when the loop ended with an
					// exception.
					if (zip) {
						if (jsonw != null) {
							jsonw.endArray();
							jsonw.endObject();
							jsonw.close();
						}
					}
					if (zipData) {
						if (jsonwd != null) {
							jsonwd.endArray();
							jsonwd.endObject();
							jsonwd.close();
						}
					}
				} catch (Exception e) {
					AppLogger.log(0, 2, ConditionUtils.class, e.getMessage(), e);
				}
			}
		} else {
			AppLogger.log(0, 2, ConditionUtils.class, "JSON file " + repoPath + " doesn't exist in repository", null);
		}
		return null;
	}

}
