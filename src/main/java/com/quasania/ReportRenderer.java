/*
 * Renders an opened BIRT report document into HTML, PDF, DOCX, XLSX or any named format. It also
 * extracts the first result set's data as hidden option markup, as a map of names to indexes, or
 * as delimited text. The engine comes from the BirtEngineManager singleton for the application and
 * version given to the constructor. Each render method creates a render task, applies an optional
 * output file, stream, page number and page range, then renders and closes the task. The task and
 * option fields are reassigned on every call.
 */
package com.quasania;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.EXCELRenderOption;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLRenderContext;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.HTMLServerImageHandler;
import org.eclipse.birt.report.engine.api.IDataExtractionTask;
import org.eclipse.birt.report.engine.api.IDataIterator;
import org.eclipse.birt.report.engine.api.IExtractionResults;
import org.eclipse.birt.report.engine.api.IImage;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IResultMetaData;
import org.eclipse.birt.report.engine.api.IResultSetItem;
import org.eclipse.birt.report.engine.api.PDFRenderOption;
import org.eclipse.birt.report.engine.api.RenderOption;

/**
 * This class will render the report and export to different formats.
 * 
 *
 */
public class ReportRenderer {
	/**
	 * Engine fetched once in the constructor and reused by every render and extraction method.
	 */
	IReportEngine engine = null;
	IRenderTask renderTask = null;
	IRenderOption renderOption = null;
	public ReportRenderer(String appName,String version)
	{
		engine = BirtEngineManager.getInstance().getReportEngine(appName, version) ;  
	}
	public IReportDocument  openDocument(String path) throws EngineException
	{
		return engine.openReportDocument(path); 
	}
	
	/**
	 * Writes unpaginated, embeddable HTML. A page number is parsed with Long.parseLong, so a
	 * non-numeric value throws NumberFormatException before anything renders. When both a page
	 * number and a range are given, both are applied to the task.
	 */
	public void  renderHtml(IReportDocument doc,String output,OutputStream stream,String dropdownPageNumber,String dropdownPageRange) throws EngineException {
		renderTask = engine.createRenderTask(doc); 
		HTMLRenderOption options = new HTMLRenderOption( new RenderOption());
		options.setOutputFormat( "html" );
		if(stream!=null)
		options.setOutputStream(stream);
		if(output!=null)
		options.setOutputFileName(output);
		options.setHtmlPagination(false);
		options.setImageDirectory( AppConfig.IMG_PATH );
		// The image URL base is taken from the general-share_url configuration entry. That entry
		// must exist, since toString is called on it, and the handler below also needs the URL and
		// directory to be non-empty.
		options.setBaseImageURL(AppConfig.allConfiguration.get("general-share_url").toString()+"/images");
		options.setSupportedImageFormats( "BMP;GIF;JPG;PNG" );
		options.setEmbeddable( true );
		// images are embedded into the HTML as base64 data URIs
		options.setImageHandler( new HTMLServerImageHandler() 
		{
		// Each image is written to a uniquely named file in the image directory, read back as a
		// data URI such as data:image/png;base64,..., and the file is then deleted, so the HTML
		// holds no links to disk. An unset URL or directory, or an IOException, is logged and
		// yields null. A context that is not an HTMLRenderContext falls back to the superclass
		// temp-image handling.
		protected String handleImage( IImage image, Object context, String prefix, boolean needMap )
		{
		String fileName = null;
		if ( context != null && context instanceof HTMLRenderContext ){
		HTMLRenderContext htmlContext = (HTMLRenderContext) context;
		String imageURL = htmlContext.getBaseImageURL( );
		String imageDir = htmlContext.getImageDirectory( );
		if ( imageURL == null || imageURL.length( ) == 0  ||
		imageDir == null || imageDir.length( ) == 0 ){
		log.log(Level.SEVERE, "imageURL or ImageDIR is not set!");
		return null;
		}
		String uniqueName = createUniqueFileName(imageDir, prefix, image.getExtension());
		File fileImage = new File( imageDir, uniqueName );
		try{
		image.writeImage(fileImage);
		fileName = "data:image/" + image.getExtension() + ";base64,"+ new String(Base64.encodeBase64(Files.readAllBytes(fileImage.toPath())));
		fileImage.delete();
		}catch (IOException ex){
		log.log(Level.SEVERE, ex.getMessage(), ex);
		}
		}else{
		fileName = super.handleTempImage(image, prefix, needMap);
		}
		return fileName;
		} } );
		if(dropdownPageNumber!=null){
			// Either kind of page selection turns the RtL flag off; with no selection the option
			// keeps its default.
			options.setHtmlRtLFlag(false);
			renderTask.setPageNumber(Long.parseLong(dropdownPageNumber)); 
		}
		if(dropdownPageRange!=null){
			options.setHtmlRtLFlag(false);
			renderTask.setPageRange(dropdownPageRange); 
		}
        renderTask.setRenderOption( options );
		renderTask.render(); 
		renderTask.close();
	}
	/**
	 * PDF uses the plain HTMLServerImageHandler, so its images get the superclass handling rather
	 * than the base64 conversion used for HTML.
	 */
	public void  renderPdf(IReportDocument doc,String output,OutputStream stream,String dropdownPageNumber,String dropdownPageRange)  throws  EngineException  {
		renderTask = engine.createRenderTask(doc); 
		renderOption = new RenderOption( ); 
		PDFRenderOption options = new PDFRenderOption(renderOption);
		options.setSupportedImageFormats("PNG;GIF;JPG;BMP");
		options.setOutputFormat("pdf");
		HTMLServerImageHandler imageHandler = new HTMLServerImageHandler();
		options.setImageHandler(imageHandler);
		if(output!=null)
		options.setOutputFileName(output);
		if(stream!=null)
		options.setOutputStream(stream);
		if(dropdownPageNumber!=null)
		renderTask.setPageNumber(Long.parseLong(dropdownPageNumber)); 
		if(dropdownPageRange!=null)
		renderTask.setPageRange(dropdownPageRange); 
		renderTask.setRenderOption(options);
		renderTask.render();
		renderTask.close();
	}
	/**
	 * DOCX uses a plain RenderOption with only the format, file and stream set, unlike the PDF and
	 * Excel variants.
	 */
	public void  renderDocx(IReportDocument doc,String output,OutputStream stream,String dropdownPageNumber,String dropdownPageRange)  throws  EngineException  {
		renderTask = engine.createRenderTask(doc); 
		renderOption = new RenderOption(); 
		renderOption.setOutputFormat("docx"); 
		if(output!=null)
		renderOption.setOutputFileName(output);
		if(stream!=null)
		renderOption.setOutputStream(stream);
		if(dropdownPageNumber!=null)
		renderTask.setPageNumber(Long.parseLong(dropdownPageNumber)); 
		if(dropdownPageRange!=null)
		renderTask.setPageRange(dropdownPageRange); 
		renderTask.setRenderOption(renderOption); 
		renderTask.render(); 
	    renderTask.close(); 
	}
	/**
	 * Excel output is requested as xlsx and sent to the emitter named by the emitterID option,
	 * with the StructuredHeader option enabled.
	 */
	public void renderExcel(IReportDocument doc,String output,OutputStream stream,String dropdownPageNumber,String dropdownPageRange)  throws  EngineException  {
		renderTask = engine.createRenderTask(doc); 
		renderOption = new RenderOption(); 
		EXCELRenderOption options = new EXCELRenderOption(renderOption);
		options.setOutputFormat( "xlsx" ); 
		if(output!=null)
		options.setOutputFileName(output ); 
		if(stream!=null)
		options.setOutputStream(stream);
		options.setOption("emitterID","uk.co.spudsoft.birt.emitters.excel.XlsxEmitter"); 
		options.setOption("ExcelEmitter.StructuredHeader",true);
		if(dropdownPageNumber!=null)
		renderTask.setPageNumber(Long.parseLong(dropdownPageNumber)); 
		if(dropdownPageRange!=null)
		renderTask.setPageRange(dropdownPageRange); 
		renderTask.setRenderOption(options); 
		renderTask.render(); 
	    renderTask.close(); 
	}
	/**
	 * The format string is passed through unchecked, so it must name an output format the engine
	 * can emit, for example "html" or "pdf".
	 */
	public void renderWithFormat(IReportDocument doc,String format,String output,OutputStream stream,String dropdownPageNumber,String dropdownPageRange)  throws  EngineException  {
		renderTask = engine.createRenderTask(doc); 
		renderOption = new RenderOption(); 
		renderOption.setOutputFormat(format ); 
		if(output!=null)
		renderOption.setOutputFileName(output ); 
		if(stream!=null)
		renderOption.setOutputStream(stream);  
		if(dropdownPageNumber!=null)
		renderTask.setPageNumber(Long.parseLong(dropdownPageNumber)); 
		if(dropdownPageRange!=null)
		renderTask.setPageRange(dropdownPageRange); 
		renderTask.setRenderOption(renderOption); 
		renderTask.render(); 
	    renderTask.close(); 
	}
	/**
	 * Only the first result set is examined: its name goes into ResultSetDiv, and its columns
	 * become options valued by zero-based index. For columns A and B, the output ends with <option
	 * value='0'>A</option><option value='1'>B</option></div>. With no result sets, only the empty
	 * ResultSetDiv is returned.
	 */
	public String getResultSetOptions(IReportDocument doc) throws BirtException 
	{ 
		 IDataExtractionTask extractTask = engine.createDataExtractionTask(doc);
		 StringBuilder sb=new StringBuilder();
			// get the list of result sets
		    List resultSetList = extractTask.getResultSetList();   
		    sb.append("<div style='display:none' id='ResultSetDiv'> ");
		    if(resultSetList!=null && !resultSetList.isEmpty()){
				// get the first result set
		    	IResultSetItem resultSetItem = (IResultSetItem) resultSetList.get( 0 );
				sb.append("<option value='default'>"+resultSetItem.getResultSetName()+"</option></div>");
				// get the current result set
				extractTask.selectResultSet( resultSetItem.getResultSetName( ) );
				// get all the data
				IExtractionResults results = extractTask.extract( );
				IDataIterator iterator = null;
				if(results!=null)
				{
					// move to the first result set
					iterator = results.nextResultIterator( );
					if(iterator!=null)
					{
						// get ResultMetaData
						IResultMetaData rsMeta = iterator.getResultMetaData( );
						int columnCount = rsMeta.getColumnCount( );
						sb.append("<div style='display:none' id='AvailableDiv'>");
						for(int x=0;x<columnCount;x++)
						{
							sb.append("<option value='"+x+"'>"+rsMeta.getColumnName( x )+"</option>");
						}
						iterator.close( );
					}
					results.close( );
				}
		    }  
		    sb.append("</div>");
		    extractTask.close( );
	  return sb.toString();
	}
	/**
	 * Walks the document like getResultSetOptions but returns maps. "resultset" maps the first
	 * set's name to "default", and "columns" maps each column name to its index, e.g. {A=0, B=1}.
	 * Duplicate column names keep the last index, and a document without result sets gives two
	 * empty maps.
	 */
	public Map<String,Object> getResultSetMap(IReportDocument doc) throws BirtException 
	{ 
		 IDataExtractionTask extractTask = engine.createDataExtractionTask(doc);
		 StringBuilder sb=new StringBuilder();
		 Map<String,Object> resultset=new HashMap<String,Object>();
		 Map<String,Object> available=new HashMap<String,Object>();
		 Map<String,Object> result=new HashMap<String,Object>();
			// get the list of result sets
		    List resultSetList = extractTask.getResultSetList();   
		    sb.append("<div style='display:none' id='ResultSetDiv'> ");
		    if(resultSetList!=null && !resultSetList.isEmpty()){
				// get the first result set
		    	IResultSetItem resultSetItem = (IResultSetItem) resultSetList.get( 0 );
				sb.append("<option value='default'>"+resultSetItem.getResultSetName()+"</option></div>");
				resultset.put(resultSetItem.getResultSetName(), "default");
				// get the current result set
				extractTask.selectResultSet( resultSetItem.getResultSetName( ) );
				// get all the data
				IExtractionResults results = extractTask.extract( );
				IDataIterator iterator = null;
				if(results!=null)
				{
					// move to the first result set
					iterator = results.nextResultIterator( );
					if(iterator!=null)
					{
						// get ResultMetaData
						IResultMetaData rsMeta = iterator.getResultMetaData( );
						int columnCount = rsMeta.getColumnCount( );
						sb.append("<div style='display:none' id='AvailableDiv'>");
						for(int x=0;x<columnCount;x++)
						{
							sb.append("<option value='"+x+"'>"+rsMeta.getColumnName( x )+"</option>");
							available.put(rsMeta.getColumnName( x ), x);
						}
						iterator.close( );
					}
					results.close( );
				}
		    }  
		    sb.append("</div>");
		    extractTask.close( );
		    result.put("resultset", resultset);
		    result.put("columns", available);
	  return result;
	} 
	/**
	 * Exports the first result set as delimited text, where columnName holds column indexes as
	 * strings that pick and order the columns. For columns A, B, C, the input {"2","0"} with ","
	 * gives the header "C,A", then one line per row. Null values become empty strings. A value
	 * that fails to read is printed and skipped along with its separator. No result sets makes
	 * get(0) throw, and the finally still closes the task.
	 */
	public String exportData(IReportDocument doc,String[] columnName,String seperator) throws BirtException
	{
		StringBuilder sb=new StringBuilder();
		String delimiter="";
		IDataExtractionTask extractTask = engine.createDataExtractionTask(doc);
		try {
	    List resultSetList = extractTask.getResultSetList( ); 
		// get the first result set
		IResultSetItem resultSetItem = (IResultSetItem) resultSetList.get( 0 );
		// get the current result set
		extractTask.selectResultSet( resultSetItem.getResultSetName( ) );
		// get all the data
		IExtractionResults results = extractTask.extract( );
		IDataIterator iterator = null;
		if(results!=null)
		{
			try {
			// move to the first result set
			iterator = results.nextResultIterator( );
			if(iterator!=null)
			{
				try {
				// getthe ResultMetaData
				IResultMetaData rsMeta = iterator.getResultMetaData( );
				int columnCount = rsMeta.getColumnCount( );
				// write the selected column names as header row
				for(int x=0;x<columnName.length;x++)
				{
					// The delimiter starts empty and becomes the separator after the first name,
					// so the header has no leading separator.
					sb.append(delimiter);
					delimiter=seperator;
					String col=rsMeta.getColumnName(Integer.parseInt(columnName[x]));
					sb.append(col);
				}
				sb.append("\n");
				delimiter="";
				while(iterator.next())
				{
					for(int x=0;x<columnName.length;x++)
					{
					try
					{
					   Object ob=iterator.getValue(Integer.parseInt(columnName[x])); 
					   if(ob==null)ob="";
					   // The last selected column gets no trailing separator, so a row for two
					   // columns reads like "3,1".
					   if(x==columnName.length-1)
						   sb.append(ob);
					   else
					   {
					    sb.append(ob+seperator);
					    }
					}
					catch (Exception e) {
					    e.printStackTrace();
					}
					}
					sb.append("\n");
				}
				} finally {
				// The nested finally blocks close the iterator, the results and the task in
				// reverse order of opening, even when reading throws.
				iterator.close( );
				}
			}
			} finally {
			results.close( );
			}
		}
		} finally {
		extractTask.close( );
		}
		return sb.toString();
	}
}
