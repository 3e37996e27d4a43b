/*
 * Fills a compiled JasperReports report from a data source and exports it as HTML, XLS, DOCX or
 * PDF to a file, a stream or both, and reads the prompting parameters of a stored report file. A
 * caller first gets the parameter list from getJasperParameters, fills in the values and passes
 * them to exportJasperReport. That method converts the values with getConvertedJasperParameters
 * and chooses a Spring-managed DataSource from the report's default data adapter property. It also
 * checks the requested page or page range before exporting. Results and errors come back in a map
 * instead of being thrown.
 */
package com.quasania;

import java.io.OutputStream;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.HtmlResourceHandler;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.fill.JRParameterDefaultValuesEvaluator;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.SimpleFileResolver;
import net.sf.jasperreports.export.SimpleDocxReportConfiguration;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterConfiguration;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleHtmlReportConfiguration;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimplePdfReportConfiguration;
import net.sf.jasperreports.export.SimpleXlsReportConfiguration;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.olap4j.impl.Base64;

/**
 * 
 * Util supports for Jasper Report
 *
 */
public class JasperReportUtil {

    /**
     * JasperReport export to html, xls, docx or pdf
     * 
     * @param jasperReport report object
     * @param type html, phtml, xls, xlsx, docx, doc; anything else is exported as pdf
     * @param parameters report parameters with values
     * @param exportFileAbsPath file to export to, may be null
     * @param streamOutput stream to export to, may be null; closed after export
     * @param pageIndex page to export, -1 for all pages
     * @param pageRangeVal page range as "start-end", may be null
     * @param serverNameAndPort
     * @param catalog
     *  
     */
	public Map<String,Object> exportJasperReport(JasperReport jasperReport, String type, List<Map<String, Object>> parameters, 					
		String exportFileAbsPath,OutputStream streamOutput,int pageIndex,String pageRangeVal,String serverNameAndPort,String catalog
		) {
		// Carries the outcome to the caller under the keys "pageCount", "currentIndex", "executed"
		// and "error"; which keys are present depends on the path taken below.
		Map<String,Object> result=new HashMap();
	    JasperPrint jasperPrint;
	    
	    Map<String, Object> reportParameters = new HashMap<String, Object>();
	    // Lets subreports and images named by relative path resolve against the catalog's
	    // resources folder under the repository location.
	    reportParameters.put(JRParameter.REPORT_FILE_RESOLVER,new SimpleFileResolver(Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+catalog+AppConfig.getCategory("RESOURCES")).toFile())); 
               
		Connection cn = null;
    	
    	
		try {
						         
			// Conversion failures come back as IllegalArgumentException and end in the catch block
			// below, so no fill is attempted.
			if (parameters != null && !parameters.isEmpty())
				reportParameters.putAll(getConvertedJasperParameters(jasperReport,parameters));

			DataSource dataSource=null;
			String defaultDataAdapter=jasperReport.getProperty("com.jaspersoft.studio.data.defaultdataadapter");
			
			// The adapter name is matched case-insensitively, but the bean is fetched under the
			// key as spelled in EXT_DS_KEYS; the first match wins.
			for (String s :  AppConfig.EXT_DS_KEYS) {
		    	if(defaultDataAdapter.equalsIgnoreCase(s)) {
		    		dataSource =(DataSource) SpringContextHolder.getBean(s);
		    		break;
		    	}
		    }
			
			cn=dataSource.getConnection();	
			
			if(cn!=null) {
				
				// Runs the report's queries on this connection; the export steps after this need
				// only the filled JasperPrint.
				jasperPrint = JasperFillManager.fillReport(jasperReport, reportParameters, cn);
				                                       		
            	// The connection is released before exporting because the export no longer touches
            	// the database; the finally block closes it when an exception skips this line.
            	cn.close();            		            	
            	int totalPage=-1;
            	int startPage=-1;
	    		int endPage=-1;
	    		              		            		            		            	
	    		totalPage=jasperPrint.getPages().size(); 
	    		
    			result.put("pageCount", totalPage);				    			
    			// Echoes the requested index back unchanged, including -1 for all pages.
    			result.put("currentIndex", pageIndex);				    			
    						    					    					    		
	    		// "2-4" gives startPage 2 and endPage 4; a value with no dash such as "3" leaves
	    		// both at -1, and a non-numeric part throws NumberFormatException into the catch
	    		// block.
	    		if(pageRangeVal!=null && pageRangeVal.split("-").length>1) {			    		
		    		startPage=Integer.valueOf(pageRangeVal.split("-")[0]);	//Start Page
		    		endPage=Integer.valueOf(pageRangeVal.split("-")[1]);	//End Page			    			    		
	    		}
            				    		

		    		/**
		    		 * Apply Range Page Check
		    		 */
					if(totalPage<=0 || ((pageRangeVal==null || (!(startPage>-1 && endPage>-1 && (startPage<=endPage))))
							&& !(pageIndex==-1 || (pageIndex>-1 && pageIndex<totalPage)))) {

						// Reached when the report has no pages, or when neither a usable range nor
						// a usable single index was given. For example, totalPage=5, pageIndex=7
						// and no range is rejected, while range "2-4" passes whatever pageIndex
						// is.
						result.put("executed", false);
						
						if(pageIndex>=0 && pageIndex>=totalPage ) 								
							result.put("error", "Requested page "+pageIndex+" exceeds the total number of pages:"+totalPage);	
													
						// Written after the page message under the same key, so when both apply
						// the range message is the one returned.
						if(pageRangeVal!=null && ((startPage<=-1 || endPage<=-1)))								
							result.put("error", "Invalid page range");
													
						return result;
					}
													
				        // The same setup serves "html" and "phtml"; only the page selection and
				        // output target differ by request.
				        if("html".equalsIgnoreCase(type) || "phtml".equalsIgnoreCase(type)) {             	
                         
				            HtmlExporter htmlExporter = new HtmlExporter();            
				            htmlExporter.setExporterInput(new SimpleExporterInput(jasperPrint));
							
				            SimpleHtmlReportConfiguration configuration = new SimpleHtmlReportConfiguration(); 	//here I want to specify a specific page range
				            SimpleHtmlExporterConfiguration customOutputConf=new SimpleHtmlExporterConfiguration();
				            
				            customOutputConf.setFlushOutput(true);
				            
				            // A supplied range takes precedence over pageIndex; with no range and
				            // pageIndex -1 the configuration is left unset, so every page is
				            // exported.
				            if(pageRangeVal!=null) {	
								    configuration.setStartPageIndex(startPage);
								    configuration.setEndPageIndex(endPage);
							}
							else { 
								 if(pageIndex>-1)  
									 configuration.setPageIndex(pageIndex);						         
							}
							
							// These are two different configuration kinds (per-report and
							// per-exporter), so the second call does not replace the first.
							htmlExporter.setConfiguration(configuration);
				            htmlExporter.setConfiguration(customOutputConf);
				            SimpleHtmlExporterOutput outputStream=null;
				                          				            			            
				            if(exportFileAbsPath!=null)
                          	   outputStream = new SimpleHtmlExporterOutput(Paths.get(exportFileAbsPath).toFile());
                          	   	
                            // When both a file path and a stream are given, the stream replaces
                            // the file output and the file is never written.
                            if(streamOutput!=null) 
                          	    outputStream=new SimpleHtmlExporterOutput(streamOutput);
                            
                            // With neither target given, nothing is exported and "executed" is
                            // left out of the result.
                            if(outputStream!=null) {
	                            // Holds every image the exporter emits, keyed by resource id, so
	                            // getResourcePath can hand back the same data.
	                            final HashMap imagesMap = new HashMap(); //to keep the reference to the images in order to retrieve them later
	                            outputStream.setImageHandler(new HtmlResourceHandler() { 
	                            	
	                                  public void handleResource(String id, byte[] data) { 
	                                	  
	                                      // Each image is stored as a base64 data URI labelled
	                                      // image/jpg, whatever its actual format.
	                                      imagesMap.put(id, "data:image/jpg;base64," + Base64.encodeBytes(data)); 
	                                  } 
	                                  
	                                  // Returning the data URI as the path embeds the image inline
	                                  // in the HTML, so no separate image files are produced.
	                                  public String getResourcePath(String id) { 
	                                	  
	                                      return (String)imagesMap.get(id); 
	                                  } 
	                            }); 
	                            
	                            htmlExporter.setExporterOutput(outputStream);		                            		                           
	                            htmlExporter.exportReport();	                		                           		  
		                        
		                        // The caller's stream is closed here, so it cannot be written to
		                        // after this method returns.
		                        if(streamOutput!=null) 
	                          	  streamOutput.close(); 
		                        
		                        result.put("executed", true);
                            }
											
				        
				        } else if("xls".equalsIgnoreCase(type) || "xlsx".equalsIgnoreCase(type)) {
                            
				            // Requests for "xlsx" also go through this XLS exporter.
				            JRXlsExporter exporter = new JRXlsExporter();            
				            exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
				            SimpleXlsReportConfiguration configuration = new SimpleXlsReportConfiguration();  //here I want to specify a specific page range
				            
				            if(pageRangeVal!=null) {	
							    	configuration.setStartPageIndex(startPage);
							    	configuration.setEndPageIndex(endPage);
								}
								else { 
									 if(pageIndex>-1)  
										 configuration.setPageIndex(pageIndex);
								}
								
								exporter.setConfiguration(configuration); 
								
								 // The file and stream targets are checked independently; when
								 // both are given the report is exported twice, once to each.
								 if(exportFileAbsPath!=null) {            	 
			                          exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(Paths.get(exportFileAbsPath).toFile())); 
			                          exporter.exportReport();
			                          result.put("executed", true);	                          
			                     } 
			                     
			                     if(streamOutput!=null) {
			                    	exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(streamOutput)); 
				                    exporter.exportReport(); 			/*Render Report on Buffer*/
				                    result.put("executed", true);
				                    streamOutput.close();
			                     }	
				        	         
				        }else if("docx".equalsIgnoreCase(type) || "doc".equalsIgnoreCase(type)) {
				        	
				        	 // Follows the same page selection and dual-output pattern as the XLS
				        	 // branch.
				        	 JRDocxExporter exporter = new JRDocxExporter();            
					         exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
					         SimpleDocxReportConfiguration configuration = new SimpleDocxReportConfiguration();  //here I want to specify a specific page range
					         	
				             if(pageRangeVal!=null) {	
							    	configuration.setStartPageIndex(startPage);
							    	configuration.setEndPageIndex(endPage);
								}
								else { 
									 if(pageIndex>-1)  
										 configuration.setPageIndex(pageIndex);
								}
								
								exporter.setConfiguration(configuration);
								
								if(exportFileAbsPath!=null) {            	 
			                           exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(Paths.get(exportFileAbsPath).toFile())); 
			                           exporter.exportReport();
			                           result.put("executed", true);	                          
			                     } 
			                     
			                     if(streamOutput!=null) {
			                    	 exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(streamOutput)); 
			                         exporter.exportReport(); 			/*Render Report on Buffer*/
			                         result.put("executed", true);
			                         streamOutput.close();
			                     }	
				        	
				        }else{
				        	      
				           // Every other type, including null (equalsIgnoreCase returns false for
				           // null), is exported as PDF.
				           JRPdfExporter exporter = new JRPdfExporter();         
				           exporter.setExporterInput(new SimpleExporterInput(jasperPrint)); 
				           SimplePdfReportConfiguration configuration = new SimplePdfReportConfiguration();  //here I want to specify a specific page range
				                				           
				           if(pageRangeVal!=null) {	
								 configuration.setStartPageIndex(startPage);
						         configuration.setEndPageIndex(endPage);
						   }
				           else { 
				        	    if(pageIndex>-1)  
				        		   configuration.setPageIndex(pageIndex); //here I want to specify a specific page index
					        }
				           
				           exporter.setConfiguration(configuration);	           	                
				          		           	                 
		                   if(exportFileAbsPath!=null) {            	 
		                          exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(Paths.get(exportFileAbsPath).toFile())); 
		                          exporter.exportReport();
		                          result.put("executed", true);
		                     } 
		                     
		                     if(streamOutput!=null) { 		                    	                          
		                    	 exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(streamOutput)); 
			                     exporter.exportReport(); 			/*Render Report on Buffer*/
			                     result.put("executed", true);
			                     streamOutput.close();
		                     }
		                   
				        }
						
			}else {
				
				// Reached only when getConnection returns null without throwing.
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, JasperReportUtil.class, "Datasource connection not found",null);
				result.put("executed", false);	
				result.put("error","Datasource connection not found");
			}
			      
		} catch (Exception e) {
			
			// Catches failures from parameter conversion, data source lookup, range parsing,
			// filling and exporting alike; the stored error text is whatever the exception message
			// is.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, JasperReportUtil.class, e.getMessage(),e);
			result.put("executed", false);		
			result.put("error", e.getMessage());
			
		}finally {
			
			try {		
				
				// Closes the connection only if the fill failed before the explicit close above;
				// the isClosed check prevents a second close.
				if(cn!=null && !cn.isClosed())
					cn.close();
				
			} catch (SQLException e) { 
				
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, JasperReportUtil.class, e.getMessage(),e);				
			}
		}
		
		return result;
	}

	  
	 /***
	  * 
	  * Get Processing Jasper/JRXML parameters
	  * 
	  * @param jasperFileId Jasper File ID 
	  * @param user
	  * @param catalog
	  * @return
	  */
	 public static List<Map<String, Object>> getJasperParameters(int jasperFileId, String user,String catalog) {
			
	        // Loads or compiles the stored report and turns each user-facing parameter into a map
	        // of name, required flag, default value, type, description and nested type. Null is
	        // returned for a missing file, an unknown extension or any exception, so callers
	        // cannot tell these cases apart.
	        try{
	            
	            JasperReport jasperReport;        
	            String filePath="";
	            String fileExt="";
	            
	            // The file id resolves to a path relative to the catalog folder under the
	            // repository location.
	            String absoluteFilePath = DaoFactory.getFileFolderDao(AppConfig.DATABASE, user,catalog).getAbsoluteFilePath(jasperFileId);           
	            	
	            // Returns null before any loading when the path is blank or the file does not
	            // exist on disk.
	            if(!StringUtils.isNotBlank(absoluteFilePath) || !(Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+catalog+absoluteFilePath).toFile().exists())){
	            	return null;
	            }
	            
		        filePath=AppConfig.REPOSITORYLOCATION_PATH+"/"+catalog+absoluteFilePath;
		        fileExt=ConditionUtils.getFileComponent(filePath, "type");	            
		            
		        // A ".jasper" file is deserialized as an already compiled report; a ".jrxml" file
		        // is compiled again on every call.
		        if("jasper".equalsIgnoreCase(fileExt)) {
		            
		           	jasperReport = (JasperReport)JRLoader.loadObject(Paths.get(filePath).toFile());
		            
		        }else if("jrxml".equalsIgnoreCase(fileExt)) {
		            	
		           	jasperReport=JasperCompileManager.compileReport(filePath);
		        }else {
					
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, JasperReportUtil.class,"Invalid jasper file type:"+fileExt,null);
					return null;
	            }
	            
	  			
	            // The default expressions are evaluated with no supplied values, so each result is
	            // what the report yields on its own.
	            Map evaluateParameters = JRParameterDefaultValuesEvaluator.evaluateParameterDefaultValues(jasperReport, new HashMap<>());
	            
	            JRParameter[] params = jasperReport.getParameters();
	            List<Map<String, Object>> parameters=new ArrayList<>();
	            Map<String, Object> jParam=null;
	            
	            for( int i=0; i<params.length; i++) {
	            	
	            	jParam=new HashMap<>();
	            	
	                // Only parameters the report marks for prompting and that are not built-in
	                // system parameters are returned.
	                if (params[i].isForPrompting() && !params[i].isSystemDefined()) {
	                	
	                	jParam.put("name", params[i].getName());                	
	                	// Read from the parameter's custom "required" property; null when the
	                	// report does not define it.
	                	jParam.put("required", params[i].getPropertiesMap().getProperty("required"));                	
	                	// Falls back to "" when the parameter has no default expression or no
	                	// evaluated entry. The empty string is later treated as unset by
	                	// getConvertedJasperParameters for non-String types.
	                	jParam.put("value", ((params[i].getDefaultValueExpression() == null) || !(evaluateParameters.containsKey(params[i].getName())))?"":(evaluateParameters.get(params[i].getName())));
	                	jParam.put("type", params[i].getValueClassName());
	                    jParam.put("description",params[i].getDescription()!=null?params[i].getDescription():"");
	                	jParam.put("nestedType",params[i].getNestedTypeName());
	                	
	                	parameters.add(jParam);                	
	                }
	            }
	            
	            return parameters;        
	   					
	        } catch (Exception e) {
	            
	        	AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, JasperReportUtil.class,e.getMessage(),e);	        	
	            // Any failure during lookup, loading, compiling or evaluation also yields null
	            // after logging.
	            return null;
	        }     
	        
	    }





	 
	 /***
	  * 
	  * Convert parameters values based on field type
	  * 
	  * @param jReport report object
	  * @param paramList Jasper parameters with values
	  *  
	  * @return
	  */
     public static Map<String, Object> getConvertedJasperParameters(JasperReport jReport,List<Map<String,Object>> paramList) {
		
    	// Filled with typed values keyed by parameter name; an empty input list returns it empty.
    	Map<String,Object> params = new HashMap<>();
    	  
    	  try {
		  	
			
			if (paramList.size() > 0){		
				
				// Used only as a name-to-value-class lookup built from the report's own parameter
				// list.
				JSONObject reportParamObj=new JSONObject();

			    //Get parameters directly from the report
				JRParameter[] jParams = jReport.getParameters();
		
			   for (JRParameter jRParam : jParams) {
                   if (!jRParam.isSystemDefined() && jRParam.isForPrompting()) {
                		reportParamObj.put(jRParam.getName(), jRParam.getValueClassName());
                   }			
			   }		
		
				
			   
				String type=null;
				Object obj=null;
				
				for (Map<String,Object> ui : paramList){
					
					// The report's declared class wins over the "type" sent with the entry; the
					// sent type is used only for names the report does not declare.
					type = (reportParamObj.has(ui.get("name").toString()))? reportParamObj.getString(ui.get("name").toString()) : ui.get("type").toString();
					// An unset value (a request stores it as "") is left out, so the report's default applies.
					if (!String.class.getCanonicalName().equals(type) && (ui.get("value") == null || ui.get("value").toString().isEmpty()))
						continue;
					
					// Each branch parses the string form of the value; for example "42" with an
					// Integer type becomes the Integer 42. Boolean.valueOf gives false for
					// anything other than "true" in any case.
					if (String.class.getCanonicalName().equals(type)) {
						obj = ui.get("value").toString();
					} else if (Byte.class.getCanonicalName().equals(type)) {
						obj = Byte.valueOf(ui.get("value").toString());
					} else if (Short.class.getCanonicalName().equals(type)) {
						obj = Short.valueOf(ui.get("value").toString());
					} else if (Integer.class.getCanonicalName().equals(type)) {
						obj = Integer.valueOf(ui.get("value").toString());
					} else if (Long.class.getCanonicalName().equals(type)) {
						obj = Long.valueOf(ui.get("value").toString());
					} else if (Float.class.getCanonicalName().equals(type)) {
						obj = Float.valueOf(ui.get("value").toString());
					} else if (Double.class.getCanonicalName().equals(type)) {
						obj = Double.valueOf(ui.get("value").toString());
					} else if (Boolean.class.getCanonicalName().equals(type)) {
						obj = Boolean.valueOf(ui.get("value").toString());
					} else if (Character.class.getCanonicalName().equals(type)) {
						// Only the first character of the value is kept.
						obj = ui.get("value").toString().charAt(0);
					} else {
						// Values of any other class, such as dates or collections, pass through
						// unchanged and must already match the report's type.
						obj = ui.get("value");
					}	
					
					// If two entries share a name, the later one overwrites the earlier.
					params.put(ui.get("name").toString(), obj);
				}				
				
			}
						
			
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, JasperReportUtil.class, e.getMessage(),e);
			// A parse failure such as "abc" for an Integer surfaces as IllegalArgumentException;
			// exportJasperReport catches it and reports it as an error result.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
    	
    	return params;

	}

     
     //End of Class
}
