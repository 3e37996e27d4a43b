package com.quasania;

import au.com.bytecode.opencsv.CSVReader;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;
import org.apache.commons.lang.StringUtils;
import org.json.CDL;
import org.json.JSONArray;
import org.json.JSONObject;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.libraries.resourceloader.Resource;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

/**
 * Static helpers for key grouping, Jasper and Pentaho report runs, local IP lookup, file deletion
 * and CSV-to-JSON conversion.
 */
public class DateUtil {

        // Groups entries by the text after the last ';' of each key; the inner key is the text before it.
        public static Map<String,Object> groupByKeySuffix ( Map<String,Object> inputMap  ) {
                // Every key must contain ';'. For a key without one, the suffix is the whole key
                // and substring(0, -1) throws StringIndexOutOfBoundsException. Example: "a;b;x"
                // goes to group "x" under inner key "a;b".
                if ( inputMap == null )
                         return null ;
                Map<String,Object> returnObj = null ;
                Map<String,Object> inputValue = null ;
                String mapKey = null ;
                Iterator<String> keys  = inputMap.keySet().iterator() ;
                returnObj = new HashMap<String,Object>(  )  ;
                while ( keys.hasNext() ) {
                          mapKey = keys.next() ;
                          if ( ! returnObj.containsKey( mapKey.substring( mapKey.lastIndexOf( ';') + 1 ) )  ) {
                                     returnObj.put( mapKey.substring( mapKey.lastIndexOf( ';')  + 1 ), new HashMap<String,Object>(  ) ) ;
                          }
                          inputValue = (Map<String,Object>) returnObj.get( mapKey.substring( mapKey.lastIndexOf( ';')  + 1 )  )  ;
                          // When an inner key repeats within a group, the value iterated last
                          // wins.
                          inputValue.put( mapKey.substring( 0, mapKey.lastIndexOf( ';')  ) ,  inputMap.get( mapKey )  )  ;
                }
                return returnObj ;
        }


                /**
                 * Runs a JasperReports file and writes the result to outputPath, returning true or
                 * throwing. For "phtml" each page is exported separately and wrapped in one JSON
                 * document.
                 */
                public static  Boolean runJasperReport( String reportId , String filePath, String outputPath ,String fileType ,List<Map<String,Object>> reportParameters  , String outputPdfModifier , String outputPdfLocale ) throws Exception {
                        if ( !Paths.get( filePath ).toFile( ).exists( ) ) {
                                throw new RuntimeException ( "Report file doesn't exist" ) ;
                        }
                        JasperReportUtil jasperReportUtil = null ;
                        JasperReport report = null ;                
                        ByteArrayOutputStream outputStream = null ;
                        try {
                                jasperReportUtil = new JasperReportUtil(  ) ;
                                // A path containing ".jasper" is loaded precompiled, and one
                                // containing ".jrxml" is compiled here. With neither, report stays
                                // null and is passed on as it is.
                                if ( filePath.contains( ".jasper") ){
                                        report = (JasperReport) JRLoader.loadObject( Paths.get( filePath ).toFile( ) )  ;
                                }
                                if ( filePath.contains( ".jrxml") ){
                                      report = JasperCompileManager.compileReport( filePath )  ;
                                 }
                                 Map<String,Object> generatedStatus = null ;
                                 if ( "phtml".equals( fileType )  ) {
                                         JSONObject reportOutputObj = null ;
                                         reportOutputObj = new JSONObject(  ) ;
                                         reportOutputObj.put( "reportId" ,  reportId) ;
                                         // The name is the file name without its extension, so
                                         // "/r/sales.jrxml" gives "sales".
                                         reportOutputObj.put( "reportName" , filePath.substring( filePath.lastIndexOf( '/' ) + 1 , filePath.lastIndexOf(  '.') )  ) ;
                                         reportOutputObj.put( "reportParameters" ,  reportParameters ) ;
                                         outputStream = new ByteArrayOutputStream(  ) ;
                                         generatedStatus =  jasperReportUtil.exportJasperReport( report, fileType, reportParameters, null , outputStream   , 0, null,outputPdfModifier , outputPdfLocale  )  ;
                                         // "executed" may be a Boolean or a string, and anything
                                         // Boolean.valueOf does not read as true counts as
                                         // failure. A false result with "error" throws that
                                         // message, while a null status or missing key throws a
                                         // generic one.
                                         if ( generatedStatus != null && generatedStatus.containsKey( "executed"  )  && Boolean.valueOf( generatedStatus.get( "executed" ).toString(  )  )   ) {
                                                 JSONArray pages = new JSONArray(  ) ;
                                                 JSONObject pageObj = new JSONObject(  ) ;
                                                 // The first page export reports the total page
                                                 // count. Pages 1 to pageCount-1 are then exported
                                                 // one at a time into the same stream.
                                                 int pageCount =  (Integer) generatedStatus.get( "pageCount" ) ;
                                                 outputStream.flush( ) ;
                                                 // ByteArrayOutputStream.close has no effect, so the
                                                 // stream can still be read and, after reset, reused
                                                 // for the next page.
                                                 outputStream.close( ) ;
                                                 // Each page gets a hidden block holding its 1-based
                                                 // index and the total. Example: pageCount 3 yields
                                                 // pages labelled 1 of 3, 2 of 3 and 3 of 3.
                                                 pageObj.put( "html" ,  new String( outputStream.toByteArray(  )  )  + "<div style='display:none;'><label id='currentPageIndex'>" + ( 0 +1 ) + "</label><label id='lastPageIndex'>"+pageCount + "</label></div>"  ) ;
                                                 pages.put( pageObj) ;
                                                 if ( pageCount > 1 ) {                                            
                                                        for ( int pageNumber=1; pageNumber < pageCount; pageNumber++    ) {
                                                                outputStream.reset( ) ; 
                                                                generatedStatus =  jasperReportUtil.exportJasperReport( report, fileType, reportParameters, null , outputStream   , pageNumber, null,outputPdfModifier , outputPdfLocale  )  ;                                                               
                                                                outputStream.flush( ) ;
                                                                outputStream.close( ) ;
                                                                pageObj = new JSONObject(  ) ;
                                                                pageObj.put( "html" ,  new String( outputStream.toByteArray(  )  )   + "<div style='display:none;'><label id='currentPageIndex'>" + (pageNumber+1) + "</label><label id='lastPageIndex'>"+pageCount + "</label></div>" ) ;
                                                                pages.put( pageObj) ;
                                                        }
                                                 }
                                                 reportOutputObj.put( "pages",  pages ) ;
                                                 // CREATE with TRUNCATE_EXISTING replaces any earlier
                                                 // file at outputPath.
                                                 Files.write( Paths.get( outputPath  ) ,  reportOutputObj.toString().getBytes( "utf-8" ) , StandardOpenOption.CREATE , StandardOpenOption.TRUNCATE_EXISTING ) ;
                                                  return true ;
                                         } else if ( generatedStatus != null && generatedStatus.containsKey( "executed" )  && !Boolean.valueOf(  generatedStatus.get( "executed" ).toString(  )  ) && generatedStatus.containsKey( "error" ) ) {
                                                 throw new RuntimeException (  generatedStatus.get( "error" ).toString(  ) ) ;
                                         } else {
                                                 throw new RuntimeException (  "Failed to execute report" ) ;
                                         }
                                } else {
                                        // Other types write straight to outputPath, so no stream
                                        // is passed.
                                        generatedStatus = jasperReportUtil.exportJasperReport( report, fileType, reportParameters, outputPath , null   , -1, null,outputPdfModifier , outputPdfLocale   )  ;
                                        if ( generatedStatus != null && generatedStatus.containsKey( "executed"  )  && Boolean.valueOf( generatedStatus.get( "executed" ).toString(  )  )   ) {                                           
                                                return true ;
                                        } else if ( generatedStatus != null && generatedStatus.containsKey( "executed" )  && !Boolean.valueOf(  generatedStatus.get( "executed" ).toString(  )  ) && generatedStatus.containsKey( "error" ) ) {
                                                throw new RuntimeException (  generatedStatus.get( "error" ).toString(  ) ) ;
                                        } else {
                                                throw new RuntimeException (  "Failed to execute report" ) ;
                                        }
                                }
                        } catch ( Exception exception ){
                                throw exception ;
                        } finally {
                                // Errors while closing are swallowed so they cannot replace an
                                // exception already being thrown.
                                try {
                                         if ( outputStream != null  )  {
                                                 outputStream.flush(  ) ;
                                                 outputStream.close(  ) ;
                                                 outputStream = null ;
                                         }
                                } catch ( Exception exception  ) {

                                }
                        }

                }

            /**
             * Pentaho counterpart of runJasperReport. "prptdocument" builds the same per-page JSON
             * document, and other types write directly to outputPath.
             */
            public static  Boolean runPentahoReport( String reportId , String filePath, String outputPath ,String fileType ,List<Map<String,Object>> reportParameters  ) throws Exception {
                         if ( !Paths.get( filePath ).toFile( ).exists( ) ) {
                                  throw new RuntimeException ( "Report file doesn't exist" ) ;
                          }
                          PentahoReportUtil pentahoUtil = null ;
                          MasterReport pentahoMainReport = null ;
                          ByteArrayOutputStream outputStream = null ;
                          ResourceManager manager = null;
                        try {
                                   manager = new ResourceManager();
                                   manager.registerDefaults();
                                  // The report is loaded through a file: URL built from the raw
                                  // path.
                                  Resource directly = manager.createDirectly(new URL("file:" + filePath), MasterReport.class);
                                  pentahoMainReport = (MasterReport) directly.getResource();
                                  pentahoUtil = new PentahoReportUtil( ) ;
                                  Map<String,Object> generatedStatus = null ;
                                  if ( "prptdocument".equals( fileType )  ) {
                                           JSONObject reportOutputObj = null ;
                                           reportOutputObj = new JSONObject(  ) ;
                                           reportOutputObj.put( "reportId" ,  reportId) ;
                                           reportOutputObj.put( "reportName" , filePath.substring( filePath.lastIndexOf( '/' ) + 1 , filePath.lastIndexOf(  '.') )  ) ;
                                           reportOutputObj.put( "reportParameters" ,  reportParameters ) ;
                                           outputStream = new ByteArrayOutputStream(  ) ;
                                           generatedStatus =  pentahoUtil.generatePentahoReport( pentahoMainReport, fileType, reportParameters, null , outputStream   , 0, null   )  ;
                                           if ( generatedStatus != null && generatedStatus.containsKey( "executed"  )  && Boolean.valueOf( generatedStatus.get( "executed" ).toString(  )  )   ) {
                                                   JSONArray pages = new JSONArray(  ) ;
                                                   JSONObject pageObj = new JSONObject(  ) ;
                                                   int pageCount =  (Integer) generatedStatus.get( "pageCount" ) ;
                                                   outputStream.flush( ) ;
                                                   outputStream.close( ) ;
                                                   pageObj.put( "html" ,  new String( outputStream.toByteArray(  )  )  + "<div style='display:none;'><label id='currentPageIndex'>" + ( 0 +1 ) + "</label><label id='lastPageIndex'>"+pageCount + "</label></div>"  ) ;
                                                   pages.put( pageObj) ;
                                                   if ( pageCount > 1 ) {                                            
                                                          for ( int pageNumber=1; pageNumber < pageCount; pageNumber++    ) {
                                                                  outputStream.reset( ) ; 
                                                                  generatedStatus =  pentahoUtil.generatePentahoReport( pentahoMainReport, fileType, reportParameters, null , outputStream   , pageNumber, null  )  ;                                                               
                                                                  outputStream.flush( ) ;
                                                                  outputStream.close( ) ;
                                                                  pageObj = new JSONObject(  ) ;
                                                                  pageObj.put( "html" ,  new String( outputStream.toByteArray(  )  )   + "<div style='display:none;'><label id='currentPageIndex'>" + (pageNumber+1) + "</label><label id='lastPageIndex'>"+pageCount + "</label></div>" ) ;
                                                                  pages.put( pageObj) ;
                                                          }
                                                   }
                                                   reportOutputObj.put( "pages",  pages ) ;
                                                   Files.write( Paths.get( outputPath  ) ,  reportOutputObj.toString().getBytes( "utf-8" ) , StandardOpenOption.CREATE , StandardOpenOption.TRUNCATE_EXISTING ) ;
                                                    return true ;
                                           } else if ( generatedStatus != null && generatedStatus.containsKey( "executed" )  && !Boolean.valueOf(  generatedStatus.get( "executed" ).toString(  )  ) && generatedStatus.containsKey( "error" ) ) {
                                                   throw new RuntimeException (  generatedStatus.get( "error" ).toString(  ) ) ;
                                           } else {
                                                   throw new RuntimeException (  "Failed to execute report" ) ;
                                           }
                                  } else {
                                          generatedStatus =  pentahoUtil.generatePentahoReport( pentahoMainReport, fileType, reportParameters, outputPath , null   , -1, null  )  ;                              
                                          if ( generatedStatus != null && generatedStatus.containsKey( "executed"  )  && Boolean.valueOf( generatedStatus.get( "executed" ).toString(  )  )   ) {                                           
                                                  return true ;
                                          } else if ( generatedStatus != null && generatedStatus.containsKey( "executed" )  && !Boolean.valueOf(  generatedStatus.get( "executed" ).toString(  )  ) && generatedStatus.containsKey( "error" ) ) {
                                                  throw new RuntimeException (  generatedStatus.get( "error" ).toString(  ) ) ;
                                          } else {
                                                  throw new RuntimeException (  "Failed to execute report" ) ;
                                          }
                                  }   
                          } catch ( Exception exception ){
                                          throw exception ;
                          } finally {
                                  try {
                                           if ( outputStream != null  )  {
                                                   outputStream.flush(  ) ;
                                                   outputStream.close(  ) ;
                                                   outputStream = null ;
                                           }
                                  } catch ( Exception exception  ) {

                                  }
                                  // The resource manager is shut down on every exit, including
                                  // failures.
                                  if( manager!=null){
                                        manager.shutDown();
                                  }
                      }
            }
  // Returns the last non-loopback, non-link-local IPv4 address, or the local host address if none is found.
  public static String getLocalIpAddress ( )  {
                    String ip = null;
                    try {
                            Enumeration<NetworkInterface> interfaces  = NetworkInterface.getNetworkInterfaces() ;                       
                            NetworkInterface networkInterface  = null ;    
                            Enumeration<InetAddress> addreses = null ;
                            InetAddress inetAddress = null ;         
                            while ( interfaces.hasMoreElements(  ) ) {
                                    networkInterface = interfaces.nextElement() ;
                                    addreses = networkInterface.getInetAddresses() ;
                                    while ( addreses.hasMoreElements(  ) ) {
                                            inetAddress = addreses.nextElement() ;
                                            // Later matches overwrite earlier ones, so the result
                                            // depends on the order in which interfaces are
                                            // enumerated. Site-local addresses are accepted.
                                            if (!inetAddress.isLinkLocalAddress() && !inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                                    ip = inetAddress.getHostAddress();
                                             }
                                    }
                            }
                         if ( ip == null ) {
                                 ip = InetAddress.getLocalHost().getHostAddress();
                         }
              
                 } catch ( Exception exception ){
                            // On failure the error is logged, and the address found so far,
                            // possibly null, is returned.
                            AppLogger.log( 0 , 2 , DateUtil.class, "Unable to get IP" , exception ) ;
                }
                return ip ;
  }


// Deletes the given files; when a file has older versions, the next version is moved in place and made the default first.
public static List<Integer> deleteFiles2( List<Integer> fileIds , String dataSourceName, String tenantId ){
                FileFolderDAO fileFolderDao =  DaoFactory.getFileFolderDao( AppConfig.DATABASE, dataSourceName , tenantId ) ;
                // Paths are read once for all ids and then used by position, so they must come
                // back in the same order as fileIds.
                List<String>  filepaths = fileFolderDao.getAbsoluteFilePaths( fileIds );
                // Holds only ids whose delete calls all completed, in input order.
                List<Integer> deletedIds = new ArrayList<Integer>(  );
                try  {
                        for ( int fileIdCounter=0;fileIdCounter < fileIds.size( ) ; fileIdCounter++  ) {
                                List<Integer>   fileVersions =  fileFolderDao.getFileIdsForAllVersions( Arrays.asList( fileIds.get(fileIdCounter) ) );
                                if( fileVersions.size( ) > 1  ){
                                        // The version label is the second comma-separated field of
                                        // the first entry returned for this file. An entry without
                                        // a comma throws ArrayIndexOutOfBoundsException.
                                        String versionLabelUUID =  fileFolderDao.getAllVersionsForFile( Arrays.asList( fileIds.get(fileIdCounter) ) ).get(0).split( ",")[1];
                                        // When the repository location is an absolute path,
                                        // resolve returns its absolute argument unchanged. The
                                        // versioned file, whose name ends in ";" plus the version
                                        // label, is therefore moved onto the plain path and
                                        // replaces the current file.
                                        Files.move(Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" +  tenantId + filepaths.get(fileIdCounter) + ";"+versionLabelUUID),Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" +  tenantId + filepaths.get(fileIdCounter) + ";"+versionLabelUUID).resolve( Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" +  tenantId + filepaths.get(fileIdCounter) ) )  ,StandardCopyOption.REPLACE_EXISTING  ) ;
                                        // Only version lists with more than one id reach this
                                        // point, so index 1 always exists.
                                        fileFolderDao.changeDefaultVersion( fileIds.get(fileIdCounter) ,  fileVersions.get( 1 ) ) ;
                                    }
                                fileFolderDao.deleteFilePrivileges( fileIds.get(fileIdCounter)  ) ;
                                fileFolderDao.deleteFileOutputTypes( fileIds.get(fileIdCounter)  ) ;
                                fileFolderDao.deleteFile( fileIds.get(fileIdCounter)  )  ;
                                deletedIds.add( fileIds.get(fileIdCounter) );
                        }
                } catch ( IOException exception){
                        AppLogger.log( 0 , 2 , DateUtil.class, exception.getMessage() , exception ) ;
                }
        return deletedIds;
}  


  // Converts CSV data to JSON: written to fileOutputLocation or jsonTempFilePath when given, otherwise returned.
  // A negative maxRows reads all rows, zero reads none.
  public static JSONArray convertCsvToJson(byte[] csvFileBytes,Map<String,Map<String,Object>> aliasName,int maxRows,String selectedColumns,String jsonTempFilePath,String fileOutputLocation,Map<String,Object> optionalInputs) {
		JSONArray jsonTransformedData =  null;
		boolean jsonOutput = !StringUtils.isBlank( jsonTempFilePath );
        JsonWriter jwr = null;  
        Gson gson    = null;  
        JsonParser parser = null;
        CSVReader reader = null; 
		boolean csvOutput= !StringUtils.isBlank( fileOutputLocation );
        JsonWriter csvJwr = null; 
		try {
		         if ( !jsonOutput && aliasName!=null && StringUtils.isBlank(selectedColumns) && maxRows<0)	{
		                // This quick path runs only without a JSON temp file, with an alias map,
		                // no column selection and no row limit. It uses CDL's own header handling,
		                // and the alias entries are not applied. If CDL returns null, the
		                // CSVReader parse below runs instead.
		                jsonTransformedData = CDL.toJSONArray(new String(csvFileBytes).replace("13",""));
			 }
		          if ( jsonTransformedData==null ) {
                          // new String decodes the CSV bytes with the platform default charset.
                          reader = new CSVReader(new StringReader(new String(csvFileBytes) ));   
                          String[] headers = reader.readNext();
						  if(headers!=null){
								    int rowCount = 0;
								    if(csvOutput){
									      // The output file takes precedence. When both
									      // fileOutputLocation and jsonTempFilePath are given,
									      // rows go only to fileOutputLocation as {"data":[...]},
									      // and null is returned.
									      csvJwr = new JsonWriter(new OutputStreamWriter(new FileOutputStream( new File( fileOutputLocation ) ), StandardCharsets.UTF_8 )) ;   
                                          gson   = new GsonBuilder( ).serializeNulls( ).create();
                                          parser = new JsonParser();
                                          csvJwr.beginObject();
                                          csvJwr.name("data").beginArray();
									}else if(jsonOutput){
												// The temp file layout is {"format":"json", optional
												// "clientScriptInfo", "metaData":[...],
												// "data":[rows]}. optionalInputs must not be null on
												// this path.
												jwr = new JsonWriter(new OutputStreamWriter(new FileOutputStream( new File( jsonTempFilePath ) ), StandardCharsets.UTF_8 )) ;                          
                                               gson   = new GsonBuilder( ).serializeNulls( ).create();
                                               parser = new JsonParser();
                                               jwr.beginObject();
                                               jwr.name( "format" ).value( "json") ;
                                               // "isClientScript" may be a Boolean or a string that
                                               // Boolean.valueOf reads as true, and
                                               // "clientScriptInfo" must then be present.
                                               if ( optionalInputs.containsKey( "isClientScript")   && Boolean.valueOf( optionalInputs.get( "isClientScript" ).toString() ) )  {
                                                               jwr.name( "clientScriptInfo" ).value( optionalInputs.get( "clientScriptInfo" ).toString() ) ;
                                               }
                                               List<Map<String, Object>> metaDatas = null;
                                               if ( optionalInputs.containsKey( "metaDatas" ) ) {
                                                        if ( optionalInputs.get( "metaDatas" ) instanceof String ) {
                                                            metaDatas = new ObjectMapper().readValue( optionalInputs.get( "metaDatas" ).toString(), new TypeReference<List<Map<String, Object>>>() {} );
                                                        }else{
                                                               metaDatas = (List<Map<String, Object>>) optionalInputs.get( "metaDatas" ) ;
                                                        }

                                               }
                                               if ( optionalInputs.containsKey( "customMetaData" ) && optionalInputs.get( "customMetaData" )!=null && StringUtils.isNotBlank( optionalInputs.get( "customMetaData" ).toString() ) )  {
                                                               List<Map<String,Object>> customColumns = null;
                                                               if ( optionalInputs.get( "customMetaData" ) instanceof String ) {
                                                                 customColumns = new ObjectMapper().readValue( optionalInputs.get( "customMetaData" ).toString(), new TypeReference<List<Map<String, Object>>>() {});
                                                               }else{
                                                                    customColumns = (List<Map<String,Object>>) optionalInputs.get( "customMetaData" ) ;
                                                               }
                                                                if ( metaDatas!=null&&customColumns.size( )  > 0 ) {
                                                                            // A non-empty customMetaData list replaces
                                                                            // metaDatas. The clear acts on the list object
                                                                            // itself, so a list passed in optionalInputs is also
                                                                            // emptied for the caller. An empty custom list keeps
                                                                            // the existing metaDatas and adds nothing.
                                                                            metaDatas.clear( );
                                                                }else if ( metaDatas == null ) {
                                                                        metaDatas = new ArrayList<Map<String,Object>>();
                                                                }
                                                                for( Map<String,Object> metaData : customColumns ){
                                                                        // A custom column is kept only when its alias is in
                                                                        // selectedColumns, and a missing "alias" key throws
                                                                        // NullPointerException. Names are split on ','
                                                                        // without trimming, so "a, b" lists " b".
                                                                        if( selectedColumns != null &&  !Arrays.asList( selectedColumns.split( "," ) ).contains( metaData.get("alias").toString()) ){
                                                                                continue;
                                                                        }
                                                                        metaDatas.add(metaData);
                                                               } 
                                               }
                                               jwr.name( "metaData") ;
                                               // metaDatas must end up a list. With neither
                                               // metaDatas nor customMetaData supplied it is null
                                               // and serializes to "null". The JsonArray cast then
                                               // throws ClassCastException, which is only logged.
                                               gson.toJson( (JsonArray)parser.parse( new ObjectMapper().writeValueAsString(metaDatas) ) , jwr );
                                               jwr.name("data").beginArray();
									}else{
											// Only the in-memory mode creates the result array, so
											// file output or a missing header row returns null.
											jsonTransformedData = new JSONArray( );
									}
									String[] nextLine;
								    while ((nextLine = reader.readNext()) != null) {
								            // Example: maxRows 2 with five data rows emits two
								            // rows; the header row is not counted.
								            if (maxRows >= 0&&  (maxRows == 0 || rowCount>=maxRows) ) 
								                    break;
								            JSONObject dataObject = new JSONObject( );
								            int index = 0;
								            int finalIndex;
								            for( index = 0,finalIndex=0;index <headers.length;index++ ) {
								                // A header missing from aliasName, or with a null or
								                // blank "alias", keeps its own name. Example: header
								                // "cust_id" with alias "Customer" becomes key
								                // "Customer".
								                String alias = aliasName==null?null:(aliasName.get(headers[index])==null?null:((String)aliasName.get(headers[index]).get("alias")));
								                    String finalAliasName = alias == null || StringUtils.isBlank(alias)?  headers[index]:alias;
								                    // Matching is on the final alias name, so
								                    // selectedColumns must list aliases, not raw
								                    // headers. When two columns end up with the same
								                    // name, the later value wins.
								                    if( selectedColumns==null || (selectedColumns!=null&&Arrays.asList( selectedColumns.split(",")).contains(finalAliasName)) ) {
								                          // finalIndex advances for every header, so it always
								                          // equals index. Each cell is read by header
								                          // position, short rows are padded with "", and cells
								                          // beyond the header count are dropped. Example:
								                          // headers a,b,c and row "1,2" give
								                          // {"a":"1","b":"2","c":""}.
								                          if (finalIndex < nextLine.length)   {
								                                dataObject.put( finalAliasName, nextLine[finalIndex]);
								                            }else{
								                                    dataObject.put( finalAliasName, "");
								                            }
								                    }
								                    finalIndex++;
								             }
								             if ( csvOutput ) {
											    
												    // Each row is streamed to the writer as soon as it
												    // is built, so file output never holds all rows in
												    // memory.
												    gson.toJson( (JsonObject)parser.parse( dataObject.toString( ) ) ,csvJwr );
									       } else  if ( jsonOutput ) {
												    gson.toJson( (JsonObject)parser.parse( dataObject.toString( ) ) ,jwr );
											
									        } else {
													jsonTransformedData.put(dataObject);
									       }
								           rowCount++;
								    }
						  }else{
								AppLogger.log( 0 , 2 , DateUtil.class, "CSV data doesn't contains the header row" , null ) ;
						  }
				}
	   } catch (Exception e) {
              // Failures are logged, not thrown. The caller gets null or the rows collected before
              // the failure.
              AppLogger.log( 0 , 2 , DateUtil.class, e.getMessage() , e ) ;
		}finally {
                        try
                         {
                                   if ( reader!=null) {
                                           reader.close( );
                                    }
                          }catch ( Exception e ){
                                    AppLogger.log( 0 , 2 , DateUtil.class, e.getMessage() , e ) ;
                         }
                        try
                        {
                                  // These calls close the "data" array and root object opened
                                  // above. They must stay paired with the begin calls, or the file
                                  // is not valid JSON.
                                  if (jsonOutput&&jwr!=null) {
                                                  jwr.endArray( );
                                                  jwr.endObject();          
                                                  jwr.close();
                                  }
                                  if ( csvJwr!=null) {
                                     csvJwr.endArray( );
                                     csvJwr.endObject();   
                                     csvJwr.close( );
                                  }
                         }catch ( Exception e ){
                                 AppLogger.log( 0 , 2 , DateUtil.class, e.getMessage() , e ) ;
                         }
		}
		return jsonTransformedData;
	}

        

}
