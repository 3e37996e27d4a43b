/*
 * Unchecked exception whose message carries error details as JSON-style text.
 */
package com.quasania;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * JSON Format for Exception
 */
public class ServiceException extends RuntimeException{
	private static final long serialVersionUID = 1L;

	public ServiceException(int code,String type, String msg,String detailMsg) {
		// For example, code 500, type "DB", msg "fail" and detailMsg "timeout" give
		// {code:500,type:DB,msg:fail,detailMsg:timeout}.
		super("{code:"+code+",type:"+type+",msg:"+msg+",detailMsg:"+detailMsg+"}");
	}

	public ServiceException(JSONObject errObj) {
		super(errObj.toString());
	}
	
	public ServiceException(String errStr) {
		super(errStr);
	}
	
	public ServiceException(JSONObject errObj,String detailMsg) throws JSONException {
		// `put` adds detailMsg to the caller's own object, replacing any existing value, and
		// returns it for the message.
		super(errObj.put("detailMsg", detailMsg).toString());
	}
	
	@Override
	public synchronized Throwable fillInStackTrace() {
		// Returning `this` without calling super means no stack frames are captured when the
		// exception is built.
		return this;
	}
	
	@Override
	public String toString(){
		// Returns only the message text, without the class-name prefix that `Throwable` normally
		// adds.
		return getLocalizedMessage();
	}
	
	
}
