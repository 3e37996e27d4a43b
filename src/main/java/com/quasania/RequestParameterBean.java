/*
 * Carries one request parameter as a mutable bean: the request's id, a name, and a value and data
 * type that are both kept as strings. The second constructor fills every field but id.
 */
package com.quasania;

/**
 * One parameter of a request, a row of ai_request_parameter.
 */
public class RequestParameterBean {

	private int id;
	/**
	 * Ties the parameter to its request by id only; as an int it reads 0 on a bean that was never
	 * filled.
	 */
	private int requestId;
	private String paramName;
	/**
	 * Held as text whatever paramDataType holds, so a reader has to convert it.
	 */
	private String paramValue;
	private String paramDataType;

	public RequestParameterBean() {
	}

	/**
	 * id stays 0.
	 */
	public RequestParameterBean(int requestId, String paramName, String paramValue,
			String paramDataType) {
		this.requestId = requestId;
		this.paramName = paramName;
		this.paramValue = paramValue;
		this.paramDataType = paramDataType;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getRequestId() {
		return requestId;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public String getParamValue() {
		return paramValue;
	}

	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}

	public String getParamDataType() {
		return paramDataType;
	}

	public void setParamDataType(String paramDataType) {
		this.paramDataType = paramDataType;
	}
}
