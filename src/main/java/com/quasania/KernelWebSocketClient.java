/*
 * Receives kernel messages over a WebSocket and records execution results in the shared
 * `AppConfig.dsResult` map. Connection events and errors go to the system logger. Readers find
 * each result under the msg_id of the request it answers.
 */
package com.quasania;

import java.net.URI;
import java.util.Iterator;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web Socket Client for a kernel channel. Results of executed code are
 * stored in AppConfig.dsResult under the id of the request message.
 * 
 */
public class KernelWebSocketClient extends WebSocketClient {

	public KernelWebSocketClient(URI serverUri, Draft draft) {
		super(serverUri, draft);
	}

	public KernelWebSocketClient(URI serverUri) {
		super(serverUri);
	}

	/**
	 * `KernelClient.connectChannel` uses this constructor to send the Authorization token header
	 * with the handshake.
	 */
	public KernelWebSocketClient(URI serverUri, Map<String,String> httpHeaders ) {
		super(serverUri, httpHeaders );
	}

	
	
	@Override 
	public<T>  T getAttachment(){
		return null;
	
	}

	@Override
	public void onOpen(ServerHandshake handshakedata) {
		for (Iterator<String> it = handshakedata.iterateHttpFields(); it.hasNext();) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.INFO_LEVEL, KernelWebSocketClient.class,"onOpen:" + it.next(), null);
		}
		AppLogger.log(AppLogger.SYSTEM, AppLogger.INFO_LEVEL, KernelWebSocketClient.class,"opened connection", null);
	}

	@Override
	public void onMessage(String message) {
		JSONObject responseObj = null;
		JSONObject parentHeader=null;
			try {
				responseObj = new JSONObject(message);
				// parent_header carries the msg_id of the request this reply belongs to, which
				// becomes the result key.
				parentHeader=(JSONObject) responseObj.get("parent_header");
				
				// Both execute_result and display_data store the text/plain output. A later
				// message for the same id overwrites the earlier one, and other message types are
				// ignored.
				if ("execute_result".equalsIgnoreCase((String)responseObj.get("msg_type"))) {
					AppConfig.dsResult.put((String)parentHeader.get("msg_id"), responseObj.getJSONObject("content")
							.getJSONObject("data").get("text/plain"));
				}
				if ("display_data".equalsIgnoreCase((String)responseObj.get("msg_type"))) {
					AppConfig.dsResult.put((String)parentHeader.get("msg_id"), responseObj.getJSONObject("content")
							.getJSONObject("data").get("text/plain"));
				}
				if ("error".equalsIgnoreCase((String)responseObj.get("msg_type"))) {
					String errorWriter = responseObj.getJSONObject("content").getString("ename")
							+ "\n" + responseObj.getJSONObject("content").getString("evalue");
					// The result is replaced with a text that starts with "Error" followed by the
					// exception name and value, so readers can tell a failure from output.
					AppConfig.dsResult.remove((String)parentHeader.get("msg_id"));
					AppConfig.dsResult.put((String)parentHeader.get("msg_id"), "Error \n" + errorWriter);

					
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, KernelWebSocketClient.class,errorWriter, null);
				}
			} catch (Exception e) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, KernelWebSocketClient.class,e.getMessage(), e);
				// After a failed parse, the entry for the request is removed so that no partial
				// result stays under its id.
				try {
					AppConfig.dsResult.remove((String)parentHeader.get("msg_id"));
				} catch (JSONException e1) {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, KernelWebSocketClient.class,e.getMessage(), e);
				}
			}
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		// The codecodes are documented in class
		// org.java_websocket.framing.CloseFrame
		String msg ="Connection closed by " + (remote ? "remote peer" : "us") + " Code: " + code
				+ " Reason: " + reason;
		
		AppLogger.log(AppLogger.SYSTEM, AppLogger.INFO_LEVEL, KernelWebSocketClient.class,msg, null);
	}

	@Override
	public void onError(Exception ex) {
		AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, KernelWebSocketClient.class,ex.getMessage(), ex);
	}

}
