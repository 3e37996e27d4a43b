/*
 * Describes one file type as a mutable bean with setters for every field: a long description, an
 * output-type flag and an outputTypes string.
 */
package com.quasania;

public class FileTypeBean 
{
	 	private int id;
	 	
	    /**
	     * An int flag, not a boolean, so any integer a caller sets is kept.
	     */
	    private int isOutputType;
		private String fileType;
		private String longDescription;
		private String outputTypes;
		
		public FileTypeBean() 
		{
		}	
		
		/**
		 * Leaves id at 0 and outputTypes null until their setters run.
		 */
		public FileTypeBean(int isOutputType, String fileType, String longDescription) {
			super();
			this.isOutputType = isOutputType;
			this.fileType = fileType;
			this.longDescription = longDescription;
		}

		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public int getIsOutputType() {
			return isOutputType;
		}
		public void setIsOutputType(int isOutputType) {
			this.isOutputType = isOutputType;
		}
		public String getFileType() {
			return fileType;
		}
		public void setFileType(String fileType) {
			this.fileType = fileType;
		}
		public String getLongDescription() {
			return longDescription;
		}
		public void setLongDescription(String longDescription) {
			this.longDescription = longDescription;
		}
		public String getOutputTypes() {
			return outputTypes;
		}
		public void setOutputTypes(String outputTypes) {
			this.outputTypes = outputTypes;
		}
}
