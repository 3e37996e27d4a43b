/*
 * Renders a Pentaho MasterReport into one of several output formats on a stream or file. It also
 * turns caller-supplied parameter maps into typed report values and describes a report file's
 * parameters as plain maps for a front end. generatePentahoReport first converts and applies
 * parameters through getConvertedPentahoParameters, then counts pages with a print processor, then
 * picks an output processor by format name. For HTML, the inner MyHtmlGenerator supplies a
 * MyHtmlPrinter that inlines images as base64 data URIs. getPentahoParameters loads a report from
 * the repository on disk, and its finally block closes the parameter context and shuts down the
 * resource manager. Failures are logged and reported through the returned map or a null result
 * rather than thrown.
 */
package com.quasania;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.pentaho.reporting.engine.classic.core.DefaultImageReference;
import org.pentaho.reporting.engine.classic.core.ImageContainer;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.ReportDataFactoryException;
import org.pentaho.reporting.engine.classic.core.layout.model.LogicalPageBox;
import org.pentaho.reporting.engine.classic.core.layout.output.AbstractReportProcessor;
import org.pentaho.reporting.engine.classic.core.layout.output.ContentProcessingException;
import org.pentaho.reporting.engine.classic.core.layout.output.LogicalPageKey;
import org.pentaho.reporting.engine.classic.core.layout.output.OutputProcessor;
import org.pentaho.reporting.engine.classic.core.layout.output.OutputProcessorMetaData;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.base.PageableReportProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.base.SinglePageFlowSelector;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.graphics.PrintReportProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.pdf.PdfOutputProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.plaintext.PageableTextOutputProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.plaintext.driver.TextFilePrinterDriver;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.xml.XmlPageOutputProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.table.base.FlowReportProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.table.base.StreamReportProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.table.base.TableContentProducer;
import org.pentaho.reporting.engine.classic.core.modules.output.table.csv.FlowCSVOutputProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.table.html.AllItemsHtmlPrinter;
import org.pentaho.reporting.engine.classic.core.modules.output.table.html.FileSystemURLRewriter;
import org.pentaho.reporting.engine.classic.core.modules.output.table.html.HtmlPrinter;
import org.pentaho.reporting.engine.classic.core.modules.output.table.html.PageableHtmlOutputProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.table.html.StreamHtmlOutputProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.table.html.helper.DefaultHtmlContentGenerator;
import org.pentaho.reporting.engine.classic.core.modules.output.table.rtf.StreamRTFOutputProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.table.xls.ExcelReportUtil;
import org.pentaho.reporting.engine.classic.core.modules.output.table.xls.FlowExcelOutputProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.table.xls.PageableExcelOutputProcessor;
import org.pentaho.reporting.engine.classic.core.parameters.DefaultParameterContext;
import org.pentaho.reporting.engine.classic.core.parameters.ListParameter;
import org.pentaho.reporting.engine.classic.core.parameters.ParameterContext;
import org.pentaho.reporting.engine.classic.core.parameters.ParameterDefinitionEntry;
import org.pentaho.reporting.engine.classic.core.parameters.ParameterValues;
import org.pentaho.reporting.engine.classic.core.parameters.ReportParameterDefinition;
import org.pentaho.reporting.engine.classic.core.util.ReportParameterValues;
import org.pentaho.reporting.libraries.repository.ContentIOException;
import org.pentaho.reporting.libraries.repository.ContentLocation;
import org.pentaho.reporting.libraries.repository.DefaultNameGenerator;
import org.pentaho.reporting.libraries.repository.stream.StreamRepository;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

public class PentahoReportUtil {

	/**
	 * Returns a map with "pageCount", "currentIndex" and "executed", plus "error" when something
	 * fails. page is zero-based, and -1 means the whole report. pageRange has the form "start-end"
	 * and only decides whether rendering proceeds; the page actually selected always comes from
	 * page. The stream is closed in the finally block, including a stream passed in by the caller.
	 */
	public Map<String,Object> generatePentahoReport(MasterReport report,String reportType,List<Map<String,Object>> reportParameters,
			String reportDestination, OutputStream outputStream,int page, String pageRange){
		Map<String,Object> result=new HashMap<>();
		AbstractReportProcessor reportProcessor=null;
		try {
			Map<String,Object> pentahoParameters=new HashMap<>() ;
			//convert parameters only when some are passed
			if(reportParameters!=null && !reportParameters.isEmpty()) {
				// Conversion uses the types the report itself declares, so a value like "12"
				// becomes whatever class the report defines for that name.
				pentahoParameters.putAll(getConvertedPentahoParameters(report, reportParameters));
			}
			if(pentahoParameters!=null) {
				for(String paramName:pentahoParameters.keySet()) {
					// Values are written into the report's own parameter values, so they stay on
					// the MasterReport object after this call returns.
					report.getParameterValues().put(paramName, pentahoParameters.get(paramName));
				}
			}
			if(reportDestination!=null) {
				// A destination path takes precedence: the caller's stream is replaced by a
				// buffered stream to that file.
				outputStream=new BufferedOutputStream(new FileOutputStream(Paths.get(reportDestination).toFile()));
			}
			if (null != outputStream) {
				// Paginates the whole report once only to learn the page count, and closes that
				// processor before the real output run.
				PrintReportProcessor printProcessor=new PrintReportProcessor(report);//just for page count
				int numberOfPages=-1,startPage=-1,endPage=-1;
				
				numberOfPages = printProcessor.getNumberOfPages();
				printProcessor.close();
				result.put("pageCount",numberOfPages);
				result.put("currentIndex",page);
				// For "2-5" the split gives ["2","5"], so startPage is 2 and endPage is 5. For "7"
				// there is only one part, so both stay -1. A non-numeric part throws
				// NumberFormatException, which the outer catch reports.
				if(pageRange!=null && (pageRange).split("-").length>1) {
					startPage=Integer.valueOf((pageRange).split("-")[0]);
					endPage=Integer.valueOf((pageRange).split("-")[1]);
				}
				//proceed only if number of pages>0 and either a valid page range (start page<=end page) is passed,
				//no page is requested (-1) or the requested page index lies within [0,numberOfPages)
				if(numberOfPages>0 && ((pageRange!=null && startPage>-1 && endPage>-1 && startPage<=endPage) || page==-1 || (page>=-1 && page<numberOfPages))) {
					// Format names are compared case-insensitively. An unknown name sets executed
					// to false without any error entry.
					if ("pdf".equalsIgnoreCase(reportType)) {
						PdfOutputProcessor outputProcessor = new PdfOutputProcessor(report.getConfiguration(),outputStream, report.getResourceManager());
						if(page>-1) {//zero index based
							// Restricts the output to the one requested logical page. Without a
							// selector, every page is written.
							outputProcessor.setFlowSelector(new SinglePageFlowSelector(page,false));
						}
						reportProcessor = new PageableReportProcessor(report, outputProcessor);
						reportProcessor.processReport();
						result.put("executed",true);
					} else if ("txt".equalsIgnoreCase(reportType)) {
						PageableTextOutputProcessor outputProcessor = new PageableTextOutputProcessor(new TextFilePrinterDriver(outputStream, 5f, 3f), report.getConfiguration());
						if(page>-1) {//zero index based
							outputProcessor.setFlowSelector(new SinglePageFlowSelector(page,false));
						}
						reportProcessor = new PageableReportProcessor(report, outputProcessor);
						reportProcessor.processReport();
						result.put("executed",true);
					} else if ("csv".equalsIgnoreCase(reportType)) {
						// StreamRepository's root wraps the stream as a content location, and the
						// CSV flow processor writes its content item there. CSV ignores page, so
						// the whole report is always written.
						ContentLocation dataWriter = new StreamRepository(outputStream).getRoot();
						FlowCSVOutputProcessor outputProcessor=new FlowCSVOutputProcessor(report.getConfiguration());
						outputProcessor.setContentLocation(dataWriter);
						outputProcessor.setContentNameGenerator(new DefaultNameGenerator(dataWriter));
						reportProcessor = new FlowReportProcessor(report, outputProcessor);
						reportProcessor.processReport();
						result.put("executed", true);
					} else if ("xls".equalsIgnoreCase(reportType)) {
						OutputProcessor output =null;
						// A requested page needs the pageable Excel processor, because only that
						// one accepts a flow selector; otherwise the flow processor writes
						// everything.
						if(page>-1) {
							output=new PageableExcelOutputProcessor(report.getConfiguration(), outputStream, report.getResourceManager());
						}else {
							output=new FlowExcelOutputProcessor(report.getConfiguration(), outputStream, report.getResourceManager());
						}
						if(page>-1) {//zero index based
							((PageableExcelOutputProcessor)output).setFlowSelector(new SinglePageFlowSelector(page,true));
						}
						// The report processor must match the output processor's kind: pageable
						// output goes to PageableReportProcessor, and flow output goes to
						// FlowReportProcessor.
						reportProcessor=output instanceof PageableExcelOutputProcessor?new PageableReportProcessor(report, (PageableExcelOutputProcessor)output):new FlowReportProcessor(report, output);
						reportProcessor.processReport();
						result.put("executed", true);
					} 
					else if ("xlsx".equalsIgnoreCase(reportType)) {	
						// ExcelReportUtil writes the whole workbook in one call, so page and range
						// have no effect for xlsx.
						ExcelReportUtil.createXLSX(report, outputStream);
						result.put("executed", true);
					}
					else if ("rtf".equalsIgnoreCase(reportType)) {
						// RTF is streamed as a single document, and the page selection is ignored.
						StreamRTFOutputProcessor outputProcessor = new StreamRTFOutputProcessor(report.getConfiguration(),outputStream, report.getResourceManager());
						reportProcessor = new StreamReportProcessor(report, outputProcessor);
						reportProcessor.processReport();
						result.put("executed", true);
					} else if ("xml".equalsIgnoreCase(reportType)) {
						XmlPageOutputProcessor outputProcessor = new XmlPageOutputProcessor(report.getConfiguration(),outputStream);
						if(page>-1) {//zero index based
							outputProcessor.setFlowSelector(new SinglePageFlowSelector(page,true));
						}
						reportProcessor = new PageableReportProcessor(report, outputProcessor);
						reportProcessor.processReport();
						result.put("executed", true);
					} 
					else if ("html".equalsIgnoreCase(reportType)|| "prptdocument".equalsIgnoreCase(reportType)) {					
						ContentLocation reportContentLocation=new StreamRepository(outputStream).getRoot();
						OutputProcessor output= null;
						if(page>-1) {
							output =new PageableHtmlOutputProcessor(report.getConfiguration());
						}else {
							output=new StreamHtmlOutputProcessor(report.getConfiguration());
						}
						if(page>-1) {
							((PageableHtmlOutputProcessor)output).setFlowSelector(new SinglePageFlowSelector(page,true));
						}
						// No data writer is set, so images reach the page only through
						// MyHtmlPrinter, as data URIs or source URLs.
						HtmlPrinter printer = new MyHtmlGenerator(report.getResourceManager());
						printer.setContentWriter(reportContentLocation,new DefaultNameGenerator(reportContentLocation));
						printer.setDataWriter(null, null);
						printer.setUrlRewriter(new FileSystemURLRewriter());
						if(page>-1) {
							((PageableHtmlOutputProcessor)output).setPrinter(printer);
						}else {
							((StreamHtmlOutputProcessor)output).setPrinter(printer);
						}
						// A pageable HTML processor needs PageableReportProcessor; the streaming
						// one goes to StreamReportProcessor.
						reportProcessor=output instanceof PageableHtmlOutputProcessor?new PageableReportProcessor(report, (PageableHtmlOutputProcessor)output):new StreamReportProcessor(report, output);
						reportProcessor.processReport();
						result.put("executed", true);
					} 
					else {
						result.put("executed",false);
					}
				}//end of if numberOfPages >0
				else {
					result.put("executed",false);
					if(numberOfPages==0) {
						result.put("error","No pages found for the report");
					}
					if(numberOfPages>0 && page>=numberOfPages){
						result.put("error","Requested page "+page+" exceeds the total number of pages:"+numberOfPages);
					}
					if(pageRange!=null && (startPage<=-1 || endPage<=-1)){
						result.put("error","Invalid page range");
					}
				}
				
				
			}//end of output stream is not null
		} catch (Exception ex) {
			// Any exception, such as a bad range number, an unopenable destination or a rendering
			// failure, becomes executed=false with the exception message as the error.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PentahoReportUtil.class, ex.getMessage(), ex);
			result.put("executed",false);
			result.put("error",ex.getMessage());
		} finally {
			// The report processor is closed before the stream it writes to.
			if (null != reportProcessor) {
				reportProcessor.close();
			}
			// Exceptions while closing are swallowed, so they never replace the result map.
			if(outputStream!=null) {
				try {
					outputStream.close();
					outputStream.flush();
				}catch(Exception ex) {}
			}
			
		}
		return result;
	}

	/**
	 * HTML content generator that changes only how images are emitted. The rest of the HTML
	 * generation comes from DefaultHtmlContentGenerator.
	 */
	public class MyHtmlPrinter extends DefaultHtmlContentGenerator{

		public MyHtmlPrinter(ResourceManager resmgr) {
			super(resmgr);
		}
		
		/**
		 * For a DefaultImageReference that holds a loaded image and a content type, the subtype
		 * after "/" is used as the ImageIO format name. For example, "image/png" gives "png" and
		 * the result "data:image/png;base64,...". Without an image or a content type, the
		 * reference's source URL string is returned. Other container types fall back to the
		 * default behaviour.
		 */
		@Override
		public String writeImage(final ImageContainer imgRef, final String contentType, final float xScale, final boolean incrementCounter)
				throws ContentIOException, IOException  {
			if (imgRef instanceof DefaultImageReference) {
				DefaultImageReference ref=((DefaultImageReference)imgRef);
				if(ref.getImage()!=null && contentType!=null) {
					BufferedImage bufferedImage = toBufferedImage(ref.getImage());
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					    ImageIO.write( bufferedImage, contentType.substring(contentType.indexOf("/")+1),  baos );
					    baos.flush();
					    byte[] imageBytes = baos.toByteArray();
					    String b64string = Base64.getEncoder().encodeToString(imageBytes);
					return "data:"+contentType+";" + "base64" + ","+ b64string;
				}
				return ((DefaultImageReference)imgRef).getSourceURLString();
			}
			return super.writeImage(imgRef, contentType, xScale,  incrementCounter);
		}
        /**
         * Returns a BufferedImage unchanged. Any other Image is copied onto a new ARGB image of
         * the same width and height, so the alpha channel is kept.
         */
        private BufferedImage toBufferedImage(Image img)
         {
             if (img instanceof BufferedImage)
             {
                 return (BufferedImage) img;
             }

             // Create a buffered image with transparency
             BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);

             // Draw the image on to the buffered image
             Graphics2D bGr = bimage.createGraphics();
             // Drawing at 0,0 copies the pixels, and dispose releases the graphics context once
             // drawing is done.
             bGr.drawImage(img, 0, 0, null);
             bGr.dispose();

             // Return the buffered image
             return bimage;
         }
	}
	/**
	 * Each map must carry "name" and a String "value". "type" is read only when the report
	 * declares no parameter of that name, since the declared class always wins. A value is stored
	 * under its name as ConditionUtils.parseValue returns it for that class name. If any entry
	 * throws, the exception is logged and the entries converted before it are still returned.
	 */
	public static Map<String, Object> getConvertedPentahoParameters( MasterReport report,List<Map<String, Object>> reportParameters) {
		Map<String, Object> pentahoParameters=new HashMap<>();
		try {
			if(reportParameters.size()>0){
				// Maps each declared parameter name to its value class's canonical name, for
				// example "java.lang.Integer".
				JSONObject dataTypes=new JSONObject();
				for(ParameterDefinitionEntry entry:report.getParameterDefinition().getParameterDefinitions()){
					dataTypes.put(entry.getName(), entry.getValueType().getCanonicalName());
				}
				Object date=null;
				for(Map<String, Object> param:reportParameters){
					String clazz = dataTypes.has(param.get("name").toString())?dataTypes.getString(param.get("name").toString()):param.get("type").toString();
					date=ConditionUtils.parseValue(clazz, (String) param.get("value"));
					pentahoParameters.put(param.get("name").toString(), date);
				}
			}
		} catch (Exception ex) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PentahoReportUtil.class, ex.getMessage(), ex);
		}
		return pentahoParameters;	
	}
	/**
	 * Looks up fileId's path through the DAO and loads the report from
	 * REPOSITORYLOCATION_PATH/repositoryFolder followed by that path, joined with no separator.
	 * Each parameter becomes a map with name, label, displaytype, required, value, type and
	 * hidden. List-style parameters also get multiple, options, cascade and cascadeWith. Returns
	 * null when the path is blank, the file is absent or any exception occurs.
	 */
	public static List<Map<String, Object>> getPentahoParameters( int fileId,String userName,String repositoryFolder) {
 		MasterReport report;
		ParameterContext c=null;
		ResourceManager manager=null;
		try {
			
			String filePath = DaoFactory.getFileFolderDao(AppConfig.DATABASE,userName, userName).getAbsoluteFilePath(fileId);
			if (StringUtils.isNotBlank(filePath) && Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + repositoryFolder + filePath).toFile().exists()) {
				filePath=AppConfig.REPOSITORYLOCATION_PATH + "/" + repositoryFolder + filePath;
				 manager =new ResourceManager();
		         manager.registerDefaults();
		         // A ResourceManager with default loaders parses the report directly from a file
		         // URL.
		         report=(MasterReport)manager.createDirectly(new URL("file:" + filePath), MasterReport.class).getResource(); 
		         ReportParameterValues params=report.getParameterValues();
		         ReportParameterDefinition p=report.getParameterDefinition();
		        
		         // The context evaluates attributes, defaults and list values against the report's
		         // current parameter values, which the cascade loop below changes.
		         c=new DefaultParameterContext(report);
		         String cascadeWithName=null;
		         Object[] cascadeParamValues=null;
				List< Map<String, Object> >pentahoParameters=new ArrayList<>();
				for(ParameterDefinitionEntry  entry:p.getParameterDefinitions()){
					Map<String,Object> param=new HashMap<>();
					param.put("name", entry.getName());
					param.put("label", entry.getParameterAttribute("http://reporting.pentaho.org/namespaces/engine/parameter-attributes/core", "label", c));
					param.put("displaytype", entry.getParameterAttribute("http://reporting.pentaho.org/namespaces/engine/parameter-attributes/core", "parameter-render-type", c));
					param.put("required",entry.isMandatory());
					// Date, Time and Timestamp defaults become "yyyy-MM-dd HH:mm:ss" strings, and
					// a null default becomes an empty string.
					if(entry.getDefaultValue(c)!=null){
						if(entry.getDefaultValue(c) instanceof Date|| entry.getDefaultValue(c) instanceof java.sql.Date
								|| entry.getDefaultValue(c) instanceof java.sql.Time ||entry.getDefaultValue(c) instanceof java.sql.Timestamp){
							SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							param.put("value", sdf.format(entry.getDefaultValue(c)));
						}else{
								param.put("value", entry.getDefaultValue(c));
						}
					}else{
						param.put("value", "");
					}
					param.put("type", entry.getValueType().getCanonicalName());
						
					param.put("hidden", entry.getParameterAttribute("http://reporting.pentaho.org/namespaces/engine/parameter-attributes/core", "hidden", c));
					// Only radio, checkbox, list, togglebutton and dropdown parameters backed by a
					// ListParameter get options. A null render type makes toString throw, and the
					// catch then returns null for the whole call.
					if(Arrays.asList("radio","checkbox","list","togglebutton","dropdown").contains(param.get("displaytype").toString()) && entry instanceof ListParameter){
						param.put("multiple", ((ListParameter) entry).isAllowMultiSelection());
						ParameterValues values= ((ListParameter) entry).getValues(c);
						int rowCount=values.getRowCount();
						if(rowCount>0){
							ArrayList<Object> list = new ArrayList<Object>(rowCount);
							// Each row contributes its key value. Date-type keys are formatted as
							// yyyy-MM-dd HH:mm:ss, and other keys are added as they are.
							for(int i=0;i<rowCount;i++){
								if(values.getKeyValue(i)==null && values.getKeyValue(i)=="" ){
									if(values.getTextValue(i) instanceof java.util.Date|| values.getTextValue(i) instanceof java.sql.Date
											|| values.getTextValue(i) instanceof java.sql.Time ||values.getTextValue(i) instanceof java.sql.Timestamp){
										SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										list.add(sdf.format(values.getTextValue(i)));
									}else{
										list.add(values.getTextValue(i));
									}
								}else if(values.getKeyValue(i) instanceof java.util.Date|| values.getKeyValue(i) instanceof java.sql.Date
										|| values.getKeyValue(i) instanceof java.sql.Time ||values.getKeyValue(i) instanceof java.sql.Timestamp){
									SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									list.add(sdf.format(values.getKeyValue(i)));
								}
								else{
									list.add(values.getKeyValue(i));
								}
							}
							// A list parameter with rows becomes the cascade source for any later
							// list parameter whose query returns no rows. A later non-empty list
							// replaces it.
							cascadeWithName=entry.getName();
							cascadeParamValues=list.toArray();
							param.put("options",list);
							param.put("cascade",false);
						}else{
							// Example: parent "region" has options [A,B]. Setting region=A yields
							// [x,y], stored as "options". Setting region=B yields [z], stored as
							// "optionsB", because only the first value's list takes the plain key.
							// With no earlier non-empty list, cascadeWith is null and no options
							// are added.
							param.put("cascade",true);
							param.put("cascadeWith",cascadeWithName);
							for(int i=0;cascadeParamValues!=null && i<cascadeParamValues.length;i++){
								// params is the report's live parameter set, so getValues sees the
								// new parent value. After the loop, the last parent value stays
								// set.
								params.put(cascadeWithName, cascadeParamValues[i]);
								ParameterValues values1= ((ListParameter) entry).getValues(c);
								int rowCount1=values1.getRowCount();
								if(rowCount1>0){
									ArrayList<Object> seconObList = new ArrayList<Object>(rowCount1);
									for(int j=0;j<rowCount1;j++){
										if(values1.getKeyValue(j)==null && values1.getKeyValue(j)==""){
											if(values1.getTextValue(j) instanceof java.util.Date|| values1.getTextValue(j) instanceof java.sql.Date
													|| values1.getTextValue(j) instanceof java.sql.Time ||values1.getTextValue(j) instanceof java.sql.Timestamp){
												SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
												seconObList.add(sdf.format(values1.getTextValue(j)));
											}else{
												seconObList.add(values1.getTextValue(j));
											}
										}else if(values1.getKeyValue(j) instanceof java.util.Date|| values1.getKeyValue(j) instanceof java.sql.Date
												|| values1.getKeyValue(j) instanceof java.sql.Time ||values1.getKeyValue(j) instanceof java.sql.Timestamp){
											SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											seconObList.add(sdf.format(values1.getKeyValue(j)));
										}
										else{
											seconObList.add(values1.getKeyValue(j));
										}
									}
									if(param.containsKey("options")){
										param.put("options"+cascadeParamValues[i], seconObList);
									}else{
										param.put("options",seconObList);
									}
								}
							}//end of for
						}
					}
				// Exactly one map is added per parameter definition, in definition order.
				pentahoParameters.add(param);	
				}//end of parameter definition 
				return pentahoParameters;
			}//end of file exists check
			else {
				// A blank path returns null without logging. A path whose file is absent is logged
				// with its full location.
				if (StringUtils.isNotBlank(filePath)) {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PentahoReportUtil.class, ("File not found in Repository: path=" + AppConfig.REPOSITORYLOCATION_PATH + "/" + repositoryFolder + filePath), null);
				}
				return null;
			}
			
		} catch (Exception ex) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PentahoReportUtil.class, ex.getMessage(), ex);
		}finally{
			// Runs on every exit, including the early returns, so the context and the manager are
			// always released.
			if(c!=null){
				try{
				    c.close();
				}catch (ReportDataFactoryException e) {
				    e.printStackTrace();
				}
			}
			if(manager!=null) {
				manager.shutDown();
			}
		}
		return null;	
	}
	/**
	 * An HTML printer whose content generator is a single MyHtmlPrinter, created with the same
	 * resource manager. print passes straight through to AllItemsHtmlPrinter.
	 */
	public class MyHtmlGenerator extends AllItemsHtmlPrinter{
		private  MyHtmlPrinter  htmlPrinter;
		public MyHtmlGenerator(ResourceManager resourceManager){
			super(resourceManager);
			htmlPrinter=new MyHtmlPrinter(resourceManager);
		}
		
		@Override
		public void print(LogicalPageKey logicalPageKey, LogicalPageBox pageBox, TableContentProducer contentProducer, OutputProcessorMetaData metaData, boolean streamingTarget) throws ContentProcessingException {
			super.print(logicalPageKey, pageBox, contentProducer, metaData, streamingTarget);
		}
		
		@Override
		public MyHtmlPrinter getContentGenerator(){
			return htmlPrinter;
		}
	}
}
