/*
 * Loads a JSON data file, either whole or by streaming, and can limit, rename, filter and
 * condition-check its records. loadFile picks the path. If maxRecords, header and the request
 * parameters ask for nothing, Jackson reads the whole file into a map. Otherwise a lenient Gson
 * JsonReader walks a top-level object whose members come in a fixed order. First is "format"
 * ("json" or "sjson"), then an optional "clientScriptInfo", then an optional "metaData" (json
 * only), then "data". For sjson rows, loadFile builds a column-alias-to-cell-index map from the
 * header and passes each row with that map to matchesConditions. A row is kept only if every
 * requested parameter condition holds.
 */
package com.quasania;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Static helpers only; no instance state, so calls share nothing but the constant list below.
 */
public class JsonDataLoader {
	/**
	 * paraDataType values that matchesConditions treats as dates; each picks its own
	 * SimpleDateFormat pattern before parsing both sides.
	 */
	public static final List<String> dateTypes = Arrays.asList("Date","DateTime","Time");
	/**
	 * Reads a data file. The file is streamed when records are limited, a header is requested
	 * or source parameters are given; otherwise it is read whole into a map.
	 */
    @SuppressWarnings("unchecked")
	public static Object loadFile(String dataPath, boolean header, Map<String, Map<String, Object>> overrideColumnsForSJson, int maxRecords, String allowedColumns, Map<String, Object> reqSourceData) {
		// A missing path skips everything and falls through to the final null return.
		if(Paths.get(dataPath).toFile().exists()){
	        JsonReader reader = null;
	        String clientScriptInfo = null;
	        Map<String, Object> indexedParameters = null;
	        List<Map<String, Object>> metaData = null;
	        try {
	        	// Streaming is chosen when a record limit is set (anything but -1), only a header
	        	// is wanted, or "parameters" is present and non-null so rows can be filtered while
	        	// read; for example maxRecords -1, header false and no parameters uses the
	        	// whole-file Jackson read below instead. reqSourceData is read here in every case.
	        	if(maxRecords != -1 || header || (reqSourceData.containsKey("parameters") && reqSourceData.get("parameters") != null)){
			        reader = new JsonReader(new InputStreamReader(new FileInputStream(new File(dataPath)), "UTF-8"));
			        // Lenient mode accepts relaxed JSON syntax and lets nextString read number and
			        // other scalar tokens as text, which the later branches rely on.
			        reader.setLenient(true);
			        /*Loop JSON Object*/
			        if(reader.peek() == JsonToken.BEGIN_OBJECT) {
			            reader.beginObject();
			            while (reader.hasNext()) {
			                String name = reader.nextName();
			                // The first member must be "format" with a scalar value; every branch
			                // below returns, so this loop handles only that first member and then
			                // reads the rest positionally.
			                String value = reader.nextString();
			                if (name.equals("format") && value.equalsIgnoreCase("json")) {
			                	// Member order is fixed: after format comes an optional
			                	// clientScriptInfo, then (json only) an optional metaData, then
			                	// data; any other order ends in a null return.
			                	name = reader.nextName();
			                	if(reader.hasNext() && name.equalsIgnoreCase("clientScriptInfo")) {
			                		clientScriptInfo = reader.nextString();
			                		name = reader.nextName();
			                	}
			                	if(reader.hasNext() && name.equalsIgnoreCase("metaData")) {
			                		// A non-null metaData changes the header result: with header
			                		// requested, this list is returned instead of a header built
			                		// from the first record.
			                		metaData = new ArrayList<Map<String, Object>>();
			                		if(reader.peek() == JsonToken.BEGIN_ARRAY) {
			        			        // Loop MetaData Array
			        					reader.beginArray();
			        			        // Each metadata object becomes one map; reading stops at
			        			        // the first element that is not an object.
			        			        while(reader.hasNext() && reader.peek() == JsonToken.BEGIN_OBJECT) {
			        			        	/*Loop MetaData Object*/
			        				        reader.beginObject();
			        				        if(reader.hasNext()) {
			        	        		        //Loop metaDataObject
			        	        		        Map<String, Object> metaDataObject = new HashMap<String, Object>();
			        				            while(reader.hasNext()) {
			        				                String sName = reader.nextName();
			        					        	if(reader.peek() == JsonToken.NULL) {
				    								    // JSONObject.NULL keeps the key with an explicit
				    								    // null marker, so a null value stays distinguishable
				    								    // from an absent key.
				    								    metaDataObject.put(sName,JSONObject.NULL);
			        				                    reader.nextNull();
			        					        	}else if(reader.peek() == JsonToken.STRING) {
			        					        		metaDataObject.put(sName,reader.nextString());
			        					        	}else if(reader.peek() == JsonToken.BOOLEAN) {
			        				                    metaDataObject.put(sName,reader.nextBoolean());
			        					        	}else if(reader.peek() == JsonToken.NUMBER) {
			        				                    String sDobValue = reader.nextString();
			        				                    try {
			        				                    	// Both operands widen to double, so "7" is stored as
			        				                    	// 7.0 and "2.5" as 2.5; "1e3" has no dot,
			        				                    	// Integer.valueOf throws, and the text "1e3" is
			        				                    	// kept.
			        				                    	double dValue = sDobValue.contains(".") ? Double.valueOf(sDobValue) : Integer.valueOf(sDobValue);
			        						            metaDataObject.put(sName,dValue);
			        				                    }catch(NumberFormatException e) {
			        						            metaDataObject.put(sName,sDobValue);
			        				                    }
			        					        	}else {
			        				                    // Any other token type is read as text through the
			        				                    // lenient reader.
			        				                    metaDataObject.put(sName,reader.nextString());
			        					        	}
			        				       			 
			        				            }
			        				            //Add metaDataObject To metaData
			        	        		        metaData.add(metaDataObject);
			        	        		        reader.endObject();
			        	        		    }
			        		        }
			        			} 
			        			// Consumes the closing bracket only when the reader has reached
			        			// it, so the next member name can be read.
			        			if(reader.peek() == JsonToken.END_ARRAY) {
			        				reader.endArray();
			        			}
				                // Moves on to the member expected to be "data".
				                name = reader.nextName();
				                }
				                if(reader.hasNext() && name.equalsIgnoreCase("data")) {
					                if(reader.peek() == JsonToken.BEGIN_ARRAY) {
					                	reader.beginArray(); //Loop Data Array
					                	// The data array must start with an object; an empty array
					                	// or one starting with another token yields null.
					                	if(reader.hasNext() && reader.peek() == JsonToken.BEGIN_OBJECT) {
					                		//header
					                		if(header && metaData == null) {
						        			        reader.beginObject(); //Loop Data Object
						        			        if(reader.hasNext()){
						        			            //Loop headObject
						        			        	List<Map<String, String>> headerColumns = new ArrayList<Map<String, String>>();
						        			        	Map<String, String> headObject = null;
								        			    while (reader.hasNext()) {
						        			                String colKey = reader.nextName();
							        			            // The alias comes from overrideColumnsForSJson when
							        			            // it holds a non-blank "alias" for this key; for
							        			            // example {"c1":{"alias":"Name"}} turns key c1 into
							        			            // Name, while a blank alias keeps c1.
							        			            String colName = overrideColumnsForSJson != null && overrideColumnsForSJson.containsKey(colKey) && StringUtils.isNotBlank((String) overrideColumnsForSJson.get(colKey).get("alias")) ? overrideColumnsForSJson.get(colKey).get("alias").toString() : colKey;
							        			            // allowedColumns is a comma-separated list matched
							        			            // exactly against the alias, with no trimming, so
							        			            // "id, name" only allows " name" with its leading
							        			            // space.
							        			            if(allowedColumns == null || (allowedColumns != null && Arrays.asList(allowedColumns.split(",")).contains(colName))) {
								        			            headObject = new HashMap<String, String>();
								        			            //Column Key
								        			            headObject.put("key", colKey);
								        			            //Column Type
								        			            headObject.put("type", "String");
								        			            //Column Alias
								        			            headObject.put("alias", colName);
								        			            //Add headObject To header
					        			        		        headerColumns.add(headObject);
							        			            }
								        			        // Only keys matter for the header, so each value is
								        			        // skipped to keep the reader aligned on the next
								        			        // name.
								        			        reader.skipValue();
						        			        		}
					        			        		reader.endObject();
					        			        		// Returns after the first record; the rest of the
					        			        		// file is not read, and the finally block closes the
					        			        		// reader.
					        			        		return headerColumns;
						        			        }else {
					        			        		reader.endObject();
					        			        		return null;
						        			        }
						        				//data
					                		}else if(header && metaData != null){
						        			    // The metadata read earlier serves as the header,
						        			    // and the data array itself is not read.
						        			    return metaData;
					                		//data Array
						        			}else{
						        		    	List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
						    					Map<String, Object> dataObject = null;
						    			        int count = 0;
								                // -1 means no limit, a positive n stops after n
								                // records, and 0 or any other negative reads none
								                // and returns an empty data list.
								                while(reader.hasNext() && (maxRecords == -1 || (maxRecords > 0 && count < maxRecords))){
						                	        if(reader.peek() == JsonToken.BEGIN_OBJECT) {
						                	        	/*Loop Data Object*/
							                	        reader.beginObject();
							                	        // LinkedHashMap keeps columns in file order for each
							                	        // record.
							                	        dataObject = new LinkedHashMap<String, Object>();
						                	            while (reader.hasNext()) {
						                	                String colKey = reader.nextName();
							        			            String colName = overrideColumnsForSJson != null && overrideColumnsForSJson.containsKey(colKey) && StringUtils.isNotBlank((String) overrideColumnsForSJson.get(colKey).get("alias")) ? overrideColumnsForSJson.get(colKey).get("alias").toString() : colKey;
							        			            if(allowedColumns == null || (allowedColumns != null && Arrays.asList(allowedColumns.split(",")).contains(colName))) {
						                	                if(reader.peek() == JsonToken.NULL) {
						                	            		dataObject.put(colName,JSONObject.NULL);
						                	                    reader.nextNull();
						                	                }else if(reader.peek() == JsonToken.STRING) {
						                	    				dataObject.put(colName,reader.nextString());
						                	            	}else if(reader.peek() == JsonToken.BOOLEAN) {
						                	            		dataObject.put(colName,reader.nextBoolean());
						                	            	}else if(reader.peek() == JsonToken.BEGIN_OBJECT) {
						                    	            	// Loop Object
						                	        			LinkedHashMap<String, Object> objectVal = new LinkedHashMap<String, Object>();
						                                        reader.beginObject(); //Loop Data Object
						                                        //Key Value
						                                        if(reader.hasNext()){
									                                while (reader.hasNext()) {
										                                // ConditionUtils.readJsonIntoMap is called with the
										                                // reader positioned at the value after each nested
										                                // name and fills objectVal until the nested object
										                                // ends.
										                                ConditionUtils.readJsonIntoMap(reader,objectVal,colName,reader.nextName());
									                                }
						                                        }
						                                        reader.endObject();
						                	            		dataObject.put(colName,objectVal);
						                                	}else if(reader.peek() == JsonToken.BEGIN_ARRAY) {
						                    	    			//Object Array
						                	        			reader.beginArray();
						                                        LinkedList<Object> objectVal = new LinkedList<Object>();
						                                        if(reader.hasNext()){
						                                	        while(reader.hasNext()) {
						    					                        // Each array element is delegated to
						    					                        // ConditionUtils.readJsonIntoList, which must
						    					                        // consume exactly one element per call for the
						    					                        // hasNext loop to end.
						    					                        ConditionUtils.readJsonIntoList(reader, objectVal, colName, colKey);
						                                	        }
						                                        }
						            	                        reader.endArray();
						            		                    dataObject.put(colName,objectVal);
						                                	}else if(reader.peek() == JsonToken.NUMBER) {
				                	    				        String dblVal = reader.nextString();
									                            try {
									                            	// Same number rule as the metadata: integers and
									                            	// decimals are both stored as double here, and
									                            	// unparsable digits are kept as text.
									                            	double dValue = dblVal.contains(".") ? Double.parseDouble(dblVal) : Integer.parseInt(dblVal);
						                	            		    dataObject.put(colName,dValue);
									                            }catch(NumberFormatException e) {
						                	            		dataObject.put(colName,dblVal);
									                            }
						                	            	}else {
						                	            		dataObject.put(colName,reader.nextString());
						                	            	}
						                	        	}else {
						        				        	// Disallowed columns are skipped rather than read so
						        				        	// the next nextName call lands on a name.
						        				        	reader.skipValue();
					                	            	}
						                	        }
						                	        reader.endObject();
						                	        // In json format every read record is kept, so count
						                	        // equals the number of records returned.
						                	        count++;
							                        data.add(dataObject);
						                	    }else{
							                	    // The first non-object element ends reading;
							                	    // anything after it is ignored.
							                	    break;
						                	    }
						        			}
								    		// The result holds format, clientScriptInfo when one
								    		// was read, and the record list; metadata is not
								    		// included in this shape.
								    		Map<String, Object> srcData = new HashMap<String, Object>();
								    		srcData.put("format","json");
								    		if(clientScriptInfo != null) {
								    			srcData.put("clientScriptInfo",clientScriptInfo);
								    		}
								    		srcData.put("data", data);
						                	return srcData;
						        			}
					                	}else{
					                		return null;
					                	}
					 				}else{
					                	return null;
					                }
					            }else{
			                		return null;
					            }
					        }else if (name.equals("format") && value.equalsIgnoreCase("sjson")) {
			                	name = reader.nextName();
			                	if(reader.hasNext() && name.equalsIgnoreCase("clientScriptInfo")) {
			                		clientScriptInfo = reader.nextString();
			                		name = reader.nextName();
			                	}
			                	int count = 0;
			                	// gson deserializes whole values straight from the same reader,
			                	// consuming exactly one JSON value per fromJson call.
			                	Gson gson = new GsonBuilder().serializeNulls().create();
				                if(reader.hasNext() && name.equalsIgnoreCase("data")) {
					                if(reader.peek() == JsonToken.BEGIN_ARRAY) {
					                	reader.beginArray(); //Loop Data Array
					                	// header
					                	if(header) {
					                		if(reader.hasNext() && reader.peek() == JsonToken.BEGIN_ARRAY) {
						                        // Only the first inner array is deserialized and
						                        // returned; the rows behind it are not read.
						                        return gson.fromJson(reader, List.class);
				                	        }else{
				                		        return null;
					                		}
					                	//data Array
						        		}else{
						        			List<List<?>> data = new ArrayList<List<?>>();
							        	    List<Object> dataObjects = null;
							        	    List<Map<String, Object>> dHeaderInfo = null;
							        	    List<Integer> allowedColumnIndex = null;
							        	    // header arrays read so far; rows are only read after the first one
							        	    int headerCount = 0;
							    			// The limit applies to rows scanned, not rows kept,
							    			// because count rises before the condition check.
							    			while(reader.hasNext() && (maxRecords == -1 || (maxRecords > 0 && count < maxRecords))) {
							    				//Data Array
						                        if(reader.peek() == JsonToken.BEGIN_ARRAY && headerCount != 0) {
						                		    dataObjects = new ArrayList<Object>();
						                	    	reader.beginArray();
						                	    	int colCount = 0;
						                		    while(reader.hasNext()) {
						                		    	// colCount is the cell's source position, checked
						                		    	// against the header positions kept for
						                		    	// allowedColumns; other cells are skipped so
						                		    	// positions stay aligned.
						                		    	if(allowedColumns == null || (allowedColumns != null && allowedColumnIndex.contains(colCount))) {
							                	        	if(reader.peek() == JsonToken.NULL) {
							    		                	    dataObjects.add(JSONObject.NULL);
				        				                    reader.nextNull();
							                	            }else if(reader.peek() == JsonToken.STRING) {
							                	            	dataObjects.add(reader.nextString());
							                	    		}else if(reader.peek() == JsonToken.BOOLEAN) {
				        						                dataObjects.add(reader.nextBoolean());
							                	        	}else if(reader.peek() == JsonToken.NUMBER) {
							                	    				String strVal = reader.nextString();
								                	    			try {
						        					                    if(strVal.contains(".")) {
						        					                    	dataObjects.add(Double.parseDouble(strVal));
						        					                    }else {
						        					                    	// Unlike the json branch, whole numbers stay Integer
						        					                    	// here, which the (int) casts in matchesConditions
						        					                    	// need; "42" becomes Integer 42 and "4.2" becomes
						        					                    	// Double 4.2.
						        					                    	dataObjects.add(Integer.parseInt(strVal));
						        					                    }
								                	    			}catch(NumberFormatException e) {
											                        	dataObjects.add(strVal);
								                	    			}
							                	    		}else {
											                	dataObjects.add(reader.nextString());
								                	    	}
						                		    	}else {
						        				        	reader.skipValue();
								                	    }
						                		    	colCount++;
						                	    	}
						                		    // Example: with maxRecords 3 and only one of three
						                		    // rows passing, the result holds the header plus one
						                		    // row.
						                		    count++;
						                		    
						                		    // Start Source Level Condition Check
							        			    if(reqSourceData.containsKey("parameters") && reqSourceData.get("parameters") != null) {
							        			    	List<Map<String, Object>> parameters = ((List<Map<String, Object>>)reqSourceData.get("parameters"));
							        			    	// Requested values come from the "paramValues" map
							        			    	// inside reqSourceData's "params" entry and are
							        			    	// keyed by parameter name.
							        			    	Map<String, Object> paramValues = ((Map<String, Map<String, Object>>)reqSourceData.get("params")).get("paramValues");
							        			    	// indexedParameters is filled in the header branch.
							        			    	// Each stored index addresses the cell's position
							        			    	// among the cells kept for the row.
							        			    	if(matchesConditions(dataObjects, indexedParameters, parameters, paramValues)) {
								                		    data.add(dataObjects);
							        			    	}
							        			    }else {
	                		    				        // Without parameters every row read is kept.
	                		    				        data.add(dataObjects);
							        			    }
								                    // Closes the row array before the next element or
								                    // the limit check.
								                    reader.endArray();
						                	    }else {
						                	    	// Reaching here first bumps headerCount so later
						                	    	// arrays are read as rows.
						                	    	headerCount++;
						                	    	//header of json sub data
								                	if(allowedColumns != null) {
								                	    allowedColumnIndex = new ArrayList<Integer>();
								                	    dHeaderInfo = new ArrayList<Map<String, Object>>();
								                	    indexedParameters = new HashMap<String, Object>();
							                		    // Header Array Format
									                	List<Map<String, Object>> hInfo = gson.fromJson(reader, List.class);
									                        for(int j=0; j < hInfo.size(); j++) {
									                            Map<String, Object> eachCol = hInfo.get(j);
									                            // Example: aliases [id, name, age] with
									                            // allowedColumns "id,age" give allowedColumnIndex
									                            // [0, 2], indexedParameters {id:0, age:1} and a
									                            // two-entry header, so lookups address the compacted
									                            // row.
									                            if(Arrays.asList(allowedColumns.split(",")).contains(eachCol.get("alias").toString())) {
									                            	allowedColumnIndex.add(j);
									                            	indexedParameters.put(eachCol.get("alias").toString(), dHeaderInfo.size());
									                                dHeaderInfo.add(eachCol);
									                            }
									                        }
							        		            //Add Header
										                data.add(dHeaderInfo);
								                	}else {
							        		            // Without allowedColumns the full header is kept,
							        		            // and row cells keep their source positions.
							        		            List<Map<String, Object>> metaDatas = gson.fromJson(reader, List.class);
						        		                //Add Header
										                data.add(metaDatas);
								                	    
									               	    // Map each parameter's column alias to its column index
										                if(reqSourceData.containsKey("parameters") && reqSourceData.get("parameters") != null) {
								        			    	List<Map<String, Object>> parameters = ((List<Map<String, Object>>)reqSourceData.get("parameters"));
								        			    	Map<String, Object> params = (Map<String, Object>) reqSourceData.get("params");
								        			    	// Builds alias-to-index entries only for columns
								        			    	// whose alias equals some parameter's paramName; for
								        			    	// aliases [id, name, age] and paramName age the map
								        			    	// is {age:2}. Grouping by index yields one
								        			    	// single-entry map per column, which the second
								        			    	// collect flattens. Two matched columns with the
								        			    	// same alias make toMap throw, which the outer catch
								        			    	// logs before null is returned.
								        			    	indexedParameters = IntStream.range(0, metaDatas.size())
							        			            .filter(i -> parameters.stream().anyMatch(obj -> {
								                	            	if(obj.get("paramName") != null) {
								                	            		return obj.get("paramName").toString().equals(metaDatas.get(i).get("alias"));
								                	            	}else {
								                	            		return false;
								                	            	}
								                	            }))
								                	        .mapToObj(i -> i)
								                	        .collect(Collectors.groupingBy(Function.identity(),Collectors.toMap(index -> metaDatas.get(index).get("alias").toString(), index -> index))).values().stream()
							        			            .collect(Collectors.toMap(obj -> obj.keySet().iterator().next().toString(), obj -> obj.values().iterator().next()));
								        			    }
						        		            }
							                	}
							    			}
						        			// The data list holds the header first, then the kept
						        			// rows.
						        			Map<String, Object> srcData = new HashMap<String, Object>();
							    			srcData.put("format", "sjson");
							    			if(clientScriptInfo != null) {
							    				srcData.put("clientScriptInfo", clientScriptInfo);
							        	    }
							    			if(metaData != null) {
							    				srcData.put("metadata", metaData);
							    			}
					                        srcData.put("data", data);
					                        return srcData;
						        		}
				                	}else{
				                		return null;
					                }
					            }else{
			                		return null;
					            }
			        	    }else {
			                	// A first member other than format json or sjson gives null.
			                	return null;
			                }
					}
			            }else {
			                // A top-level value that is not an object gives null.
			                return null;
			            }
	        	}else{
	        		Map<String, Object> data = null;
		        	// Jackson reads the whole file; a top-level value that is not an object throws
		        	// and ends in the catch below.
		        	data = new ObjectMapper().readValue(Files.readAllBytes(Paths.get(dataPath)), new TypeReference<Map<String,Object>>(){});
		        	return data;
	        	}
	        } catch (Exception e) {
	        	// Any exception (I/O, malformed JSON, bad casts or lookups during filtering) is
	        	// logged and the method falls through to return null.
	        	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(),e);
	        } finally {
	            // Runs on every path, including the early header returns, so the reader is always
	            // closed once opened; errors while closing are only logged.
	            try {
	            	if(reader != null) {
		                if(reader.peek() == JsonToken.END_ARRAY) {
		                	reader.endArray();
		                }
	                	reader.close();
	            	}
	            } catch (Exception ex) {
	            	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, ex.getMessage(),ex);
	            }
	        }
		}
        // Reached when the file is missing or after an exception was caught.
        return null;
    }
	
	/**
	 * Checks whether a data row satisfies every source-level parameter condition that has a requested value.
	 */
	@SuppressWarnings("unchecked")
	public static boolean matchesConditions(List<Object> dataObjects, Map<String, Object> indexedParameters, List<Map<String, Object>> parameters, Map<String, Object> reqRenderData) {
		// allMatch keeps a row only if every parameter passes, and an empty parameter list accepts
		// every row. The parameter's "name" keys the requested values, while its "paramName" is
		// the column alias looked up in indexedParameters to find the cell.
		return parameters.stream()
	            .allMatch(parameter -> {
	            	List<Object> inputArr = new ArrayList<Object>();
	            	// A parameter with no requested value, or a null one, is ignored and passes.
	            	if(!reqRenderData.containsKey(parameter.get("name")) || reqRenderData.get(parameter.get("name")) == null) {
	            		return true;
	            	}else {
		            	// The requested value must be a List; comparison conditions use only its
		            	// first element, so an empty list throws.
		            	inputArr.addAll((List<Object>)reqRenderData.get(parameter.get("name")));
		                if(parameter.get("condition").equals("eq")) {
		                	if(parameter.containsKey("paraDataType") && parameter.get("paraDataType").equals("String")) {
		        	            // String equality ignores case by lowercasing both sides, so input
		        	            // "ABC" matches cell "abc".
		        	            if(inputArr.get(0).toString().toLowerCase().equals(dataObjects.get((int)indexedParameters.get(parameter.get("paramName"))).toString().toLowerCase())){
		        	                return true;
		        	            }
			                }else if(parameter.containsKey("paraDataType") && parameter.get("paraDataType").equals("Integer")) {
		        	            // The cell is cast to int, so it must be an Integer; input ["5"]
		        	            // against cell 5 passes.
		        	            if(Integer.parseInt(inputArr.get(0).toString()) == (int)dataObjects.get((int)indexedParameters.get(parameter.get("paramName")))){
		        	                return true;
		        	            }
			                }else if(parameter.containsKey("paraDataType") && parameter.get("paraDataType").equals("Decimal")) {
		        	            // Decimal reads the cell through Number, so Integer and Double
		        	            // cells both work; equality is exact double comparison.
		        	            if(Double.parseDouble(inputArr.get(0).toString()) == ((Number)dataObjects.get((int)indexedParameters.get(parameter.get("paramName")))).doubleValue()){
		        	                return true;
		        	            }
			                }else if(parameter.containsKey("paraDataType") && dateTypes.contains(parameter.get("paraDataType"))) {
			                	// DateTime and Time get their own patterns, and "Date" falls to
			                	// the date-only pattern.
			                	String sDateFormat = parameter.get("paraDataType").equals("DateTime") ? "yyyy-MM-dd HH:mm:ss" : parameter.get("paraDataType").equals("Time") ? "HH:mm:ss" : "yyyy-MM-dd";
			                	try {
			  		        	    if(new SimpleDateFormat(sDateFormat).parse(inputArr.get(0).toString()).compareTo(new SimpleDateFormat(sDateFormat).parse(dataObjects.get((int)indexedParameters.get(parameter.get("paramName"))).toString())) == 0){
			  		        	        return true;
			  		        	    }
			                	} catch (ParseException e) {
			                         // An unparsable date on either side rejects the row.
			                         return false;
			                    }
			                }
		                }else if(parameter.get("condition").equals("neq")) {
		                	// neq is the negation of each eq case; lowercased strings must differ.
		                	if(parameter.containsKey("paraDataType") && parameter.get("paraDataType").equals("String")) {
		        	            if(!inputArr.get(0).toString().toLowerCase().equals(dataObjects.get((int)indexedParameters.get(parameter.get("paramName"))).toString().toLowerCase())){
		        	                return true;
		        	            }
			                }else if(parameter.containsKey("paraDataType") && parameter.get("paraDataType").equals("Integer")) {
		        	            if(Integer.parseInt(inputArr.get(0).toString()) != (int)dataObjects.get((int)indexedParameters.get(parameter.get("paramName")))){
		        	                return true;
		        	            }
			                }else if(parameter.containsKey("paraDataType") && parameter.get("paraDataType").equals("Decimal")) {
		        	            if(Double.parseDouble(inputArr.get(0).toString()) != ((Number)dataObjects.get((int)indexedParameters.get(parameter.get("paramName")))).doubleValue()){
		        	                return true;
		        	            }
			                }else if(parameter.containsKey("paraDataType") && dateTypes.contains(parameter.get("paraDataType"))) {
			                	String sDateFormat = parameter.get("paraDataType").equals("DateTime") ? "yyyy-MM-dd HH:mm:ss" : parameter.get("paraDataType").equals("Time") ? "HH:mm:ss" : "yyyy-MM-dd";
			                	try {
			  		        	    if(new SimpleDateFormat(sDateFormat).parse(inputArr.get(0).toString()).compareTo(new SimpleDateFormat(sDateFormat).parse(dataObjects.get((int)indexedParameters.get(parameter.get("paramName"))).toString())) != 0){
			  		        	        return true;
			  		        	    }
			                	} catch (ParseException e) {
			                         return false;
			                    }
			                }
		                }else if(parameter.get("condition").equals("in")) {
		                	// For String, Integer and date types, the cell's string form is
		                	// checked against the list by ConditionUtils.listContains, so an
		                	// Integer cell 3 is compared as "3".
		                	if(parameter.containsKey("paraDataType") && Arrays.asList("String,Integer,Date,DateTime,Time".split(",")).contains(parameter.get("paraDataType"))) {
		                		if(ConditionUtils.listContains(dataObjects.get((int)indexedParameters.get(parameter.get("paramName"))).toString().toString(), inputArr)) {
		        	                return true;
		        	            }
			                }else if(parameter.containsKey("paraDataType") && parameter.get("paraDataType").equals("Integer")) {
		        	            if(inputArr.contains((int)dataObjects.get((int)indexedParameters.get(parameter.get("paramName"))))){
		        	                return true;
		        	            }
			                }else if(parameter.containsKey("paraDataType") && parameter.get("paraDataType").equals("Decimal")) {
		        	            // List.contains with a boxed Double matches only list elements
		        	            // that are Double with an equal value.
		        	            if(inputArr.contains(((Number)dataObjects.get((int)indexedParameters.get(parameter.get("paramName")))).doubleValue())){
		        	                return true;
		        	            }
			                }
		                }else if (parameter.get("condition").equals("nin")) {
		                	if(parameter.containsKey("paraDataType") && Arrays.asList("String,Integer,Date,DateTime,Time".split(",")).contains(parameter.get("paraDataType"))) {
		                		// nin uses ConditionUtils.listNotContains on the cell's string
		                		// form for the same types as in.
		                		if(ConditionUtils.listNotContains(dataObjects.get((int)indexedParameters.get(parameter.get("paramName"))).toString().toString(), inputArr)) {
		        	                return true;
		        	            }
			                }else if(parameter.containsKey("paraDataType") && parameter.get("paraDataType").equals("Integer")) {
		        	            if(!inputArr.contains((int)dataObjects.get((int)indexedParameters.get(parameter.get("paramName"))))){
		        	                return true;
		        	            }
			                }else if(parameter.containsKey("paraDataType") && parameter.get("paraDataType").equals("Decimal")) {
		        	            if(!inputArr.contains(((Number)dataObjects.get((int)indexedParameters.get(parameter.get("paramName")))).doubleValue())){
		        	                return true;
		        	            }
			                }
		                } else if(parameter.get("condition").equals("gt")) {
		                	// Ordering conditions compare the cell against the input and handle
		                	// only Integer, Decimal and date types; String falls through to false.
		                	// Example: input ["10"] and cell 12 pass gt.
		                	if(parameter.containsKey("paraDataType") && parameter.get("paraDataType").equals("Integer")) {
		        	            if((int)dataObjects.get((int)indexedParameters.get(parameter.get("paramName"))) > Integer.parseInt(inputArr.get(0).toString())){
		        	                return true;
		        	            }
			                }else if(parameter.containsKey("paraDataType") && parameter.get("paraDataType").equals("Decimal")) {
		        	            if(((Number)dataObjects.get((int)indexedParameters.get(parameter.get("paramName")))).doubleValue() > Double.parseDouble(inputArr.get(0).toString())){
		        	                return true;
		        	            }
			                }else if(parameter.containsKey("paraDataType") && dateTypes.contains(parameter.get("paraDataType"))) {
			                	String sDateFormat = parameter.get("paraDataType").equals("DateTime") ? "yyyy-MM-dd HH:mm:ss" : parameter.get("paraDataType").equals("Time") ? "HH:mm:ss" : "yyyy-MM-dd";
					            try {
		                			Date startDate = new SimpleDateFormat(sDateFormat).parse(inputArr.get(0).toString());
				        	        // Both sides are parsed with the same pattern and compared as
				        	        // Date values, cell first.
				        	        if(new SimpleDateFormat(sDateFormat).parse(dataObjects.get((int)indexedParameters.get(parameter.get("paramName"))).toString()).compareTo(startDate) > 0){
				        	            return true;
				        	        }
		                		} catch (ParseException e) {
		                            return false;
		                        }
			                } 
		                } else if(parameter.get("condition").equals("lt")) {
		                	// lt mirrors gt with the cell required to be smaller than the input.
		                	if(parameter.containsKey("paraDataType") && parameter.get("paraDataType").equals("Integer")) {
		        	            if((int)dataObjects.get((int)indexedParameters.get(parameter.get("paramName"))) < Integer.parseInt(inputArr.get(0).toString())){
		        	                return true;
		        	            }
			                }else if(parameter.containsKey("paraDataType") && parameter.get("paraDataType").equals("Decimal")) {
		        	            if(((Number)dataObjects.get((int)indexedParameters.get(parameter.get("paramName")))).doubleValue() < Double.parseDouble(inputArr.get(0).toString())){
		        	                return true;
		        	            }
			                }else if(parameter.containsKey("paraDataType") && dateTypes.contains(parameter.get("paraDataType"))) {
			                	String sDateFormat = parameter.get("paraDataType").equals("DateTime") ? "yyyy-MM-dd HH:mm:ss" : parameter.get("paraDataType").equals("Time") ? "HH:mm:ss" : "yyyy-MM-dd";
					            try {
		                			Date startDate = new SimpleDateFormat(sDateFormat).parse(inputArr.get(0).toString());
				        	        if(new SimpleDateFormat(sDateFormat).parse(dataObjects.get((int)indexedParameters.get(parameter.get("paramName"))).toString()).compareTo(startDate) < 0){
				        	            return true;
				        	        }
		                		} catch (ParseException e) {
		                            return false;
		                        }
			                } 
		                } else if(parameter.get("condition").equals("gte")) {
		                	// gte accepts equality as well as the cell being greater.
		                	if(parameter.containsKey("paraDataType") && parameter.get("paraDataType").equals("Integer")) {
		        	            if((int)dataObjects.get((int)indexedParameters.get(parameter.get("paramName"))) >= Integer.parseInt(inputArr.get(0).toString())){
		        	                return true;
		        	            }
			                }else if(parameter.containsKey("paraDataType") && parameter.get("paraDataType").equals("Decimal")) {
		        	            if(((Number)dataObjects.get((int)indexedParameters.get(parameter.get("paramName")))).doubleValue() >= Double.parseDouble(inputArr.get(0).toString())){
		        	                return true;
		        	            }
			                }else if(parameter.containsKey("paraDataType") && dateTypes.contains(parameter.get("paraDataType"))) {
			                	String sDateFormat = parameter.get("paraDataType").equals("DateTime") ? "yyyy-MM-dd HH:mm:ss" : parameter.get("paraDataType").equals("Time") ? "HH:mm:ss" : "yyyy-MM-dd";
					            try {
		                			Date startDate = new SimpleDateFormat(sDateFormat).parse(inputArr.get(0).toString());
				        	        if(new SimpleDateFormat(sDateFormat).parse(dataObjects.get((int)indexedParameters.get(parameter.get("paramName"))).toString()).compareTo(startDate) >= 0){
				        	            return true;
				        	        }
		                		} catch (ParseException e) {
		                            return false;
		                        }
			                } 
		                }else if(parameter.get("condition").equals("lte")) {
		                	// lte accepts equality as well as the cell being smaller.
		                	if(parameter.containsKey("paraDataType") && parameter.get("paraDataType").equals("Integer")) {
		        	            if((int)dataObjects.get((int)indexedParameters.get(parameter.get("paramName"))) <= Integer.parseInt(inputArr.get(0).toString())){
		        	                return true;
		        	            }
			                }else if(parameter.containsKey("paraDataType") && parameter.get("paraDataType").equals("Decimal")) {
		        	            if(((Number)dataObjects.get((int)indexedParameters.get(parameter.get("paramName")))).doubleValue() <= Double.parseDouble(inputArr.get(0).toString())){
		        	                return true;
		        	            }
			                }else if(parameter.containsKey("paraDataType") && dateTypes.contains(parameter.get("paraDataType"))) {
			                	String sDateFormat = parameter.get("paraDataType").equals("DateTime") ? "yyyy-MM-dd HH:mm:ss" : parameter.get("paraDataType").equals("Time") ? "HH:mm:ss" : "yyyy-MM-dd";
					            try {
		                			Date startDate = new SimpleDateFormat(sDateFormat).parse(inputArr.get(0).toString());
				        	        if(new SimpleDateFormat(sDateFormat).parse(dataObjects.get((int)indexedParameters.get(parameter.get("paramName"))).toString()).compareTo(startDate) <= 0){
				        	            return true;
				        	        }
		                		} catch (ParseException e) {
		                            return false;
		                        }
			                } 
		                }
		                // Every case that did not return true ends here, including an unknown
		                // condition, an unhandled data type or a failed comparison, so the row is
		                // rejected.
		                return false;
	            	}
	            });
	}
}
