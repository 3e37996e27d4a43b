/*
 * Holds the settings of one parameter, such as its name, data type, display and default-value
 * settings, filter and linked-parameter settings and its dataset link, in mutable fields with a
 * getter and a setter for each. Objects are filled either through the seventeen-argument
 * constructor or through the no-argument constructor and then setters. No method checks or changes
 * a value; each accessor just reads or writes its field.
 */
package com.quasania;

import java.io.Serializable;

/**
 * With no transient fields, default Java serialization writes every field listed below.
 */
public class ParameterBean implements Serializable
{
	
	/**
	 * Fields are package-private, so classes in com.quasania can read and write them directly
	 * without the setters.
	 */
	int id;
	
	String name;
	
	String datatype;
	
	String displayName;
	
	String displayType;
	
	String defaultValue;
	
	String defaultValueType;
	
	String helpText;
	
	String format;
	 
	 /**
	  * Visibility and required flags are plain ints; nothing in this class limits them to any
	  * range or to a boolean meaning.
	  */
	 int isVisible;
	 
	 int isRequired;
	
	String filterBy;
	
	String filterCondition;
	
	String linkedParam;
	
	/**
	 * Left unset, this int reads as 0, so callers cannot tell "no dataset" apart from a dataset
	 * whose id is 0.
	 */
	int dataSetId;
	
	String dataSetColumnName;
	
	String userName;
	
	String datasetName;
	
	/**
	 * Neither constructor sets this field, so it stays null until setValue_displayText is called
	 * or the field is written directly.
	 */
	String value_displayText;
	
	
	/**
	 * Leaves every String field null and every int field 0, so the setters must supply all values
	 * afterwards.
	 */
	public ParameterBean() {
		
	}
	
	// datasetName is accepted and stored
	public ParameterBean(String name,String datatype,String displayName,String displayType,String defaultValue,String defaultValueType,String helpText,String format,int isVisible,int isRequired,String filterBy,String filterCondition,String linkedParam,int dataSetId,String dataSetColumnName,String userName,String datasetName) {
		
		 // Arguments are copied in the same order they are declared, so swapping two adjacent
		 // String arguments at a call site still compiles but fills the wrong fields; id and
		 // value_displayText are not parameters and stay 0 and null.
		 this.name=name;
		 this.datatype=datatype;
		 this.displayName=displayName;
		 this.displayType=displayType;
		 this.defaultValue=defaultValue;
		 this.defaultValueType=defaultValueType;
		 this.helpText=helpText;
		 this.format=format;
		 this.isVisible=isVisible;
		 this.isRequired=isRequired;
		 this.filterBy=filterBy;
		 this.filterCondition=filterCondition;
		 this.linkedParam=linkedParam;
		 this.dataSetId=dataSetId;
		 this.dataSetColumnName=dataSetColumnName;
		 this.userName=userName;
		 this.datasetName=datasetName;
		
	}

	/**
	 * Returns 0 for any object built by either constructor until setId or direct field access
	 * assigns an id.
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayType() {
		return displayType;
	}

	public void setDisplayType(String displayType) {
		this.displayType = displayType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getDefaultValueType() {
		return defaultValueType;
	}

	public void setDefaultValueType(String defaultValueType) {
		this.defaultValueType = defaultValueType;
	}

	public String getHelpText() {
		return helpText;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	public String getFormat() {
		return format;
	}

	
	public void setFormat(String format) {
		this.format = format;
	}

	public int getIsVisible() {
		return isVisible;
	}

	public void setIsVisible(int isVisible) {
		this.isVisible = isVisible;
	}
 	
 	public int getIsRequired() {
		return isRequired;
	}

	public void setIsRequired(int isRequired) {
		this.isRequired = isRequired;
	}

	public String getFilterBy() {
		return filterBy;
	}

	public void setFilterBy(String filterBy) {
		this.filterBy = filterBy;
	}

	public String getFilterCondition() {
		return filterCondition;
	}

	public void setFilterCondition(String filterCondition) {
		this.filterCondition = filterCondition;
	}

	public String getLinkedParam() {
		return linkedParam;
	}

	public void setLinkedParam(String linkedParam) {
		this.linkedParam = linkedParam;
	}

	public int getDataSetId() {
		return dataSetId;
	}

	public void setDataSetId(int dataSetId) {
		this.dataSetId = dataSetId;
	}

	public String getDataSetColumnName() {
		return dataSetColumnName;
	}

	public void setDataSetColumnName(String dataSetColumnName) {
		this.dataSetColumnName = dataSetColumnName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDatasetName() {
		return datasetName;
	}

	public void setDatasetName(String datasetName) {
		this.datasetName = datasetName;
	}

	/**
	 * The underscore is part of the accessor names, so bean introspection sees the property as
	 * value_displayText.
	 */
	public String getValue_displayText() {
		return value_displayText;
	}

	public void setValue_displayText(String value_displayText) {
		this.value_displayText = value_displayText;
	}
	
	
 
}
