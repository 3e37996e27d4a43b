package com.quasania;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.HttpClients;
import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONObject;

public class KernelClient {
	/**
	 * These are read once at class load. Call reloadConfig() after the configuration changes.
	 * general-kernel_ip must be present, or class initialisation fails.
	 */
	private static String kernelIp = AppConfig.allConfiguration.get("general-kernel_ip").toString();
	
	/**
	 * A fixed default token is sent when general-auth_token is not configured.
	 */
	private static String authToken = AppConfig.allConfiguration.get("general-auth_token")==null?"auth-token-placeholder":AppConfig.allConfiguration.get("general-auth_token").toString();

	/**
	 * reload the kernel address and auth token from the configuration
	 */
	public static void reloadConfig(){
		kernelIp= AppConfig.allConfiguration.get("general-kernel_ip").toString();
		authToken= AppConfig.allConfiguration.get("general-auth_token")==null?"auth-token-placeholder":AppConfig.allConfiguration.get("general-auth_token").toString();
	}
	
	/**
	 * Get the id of an idle or starting kernel with the given name
	 * 
	 * @return Kernel Id, or null if none matches
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static String findKernelId(String kernelNameGiven) throws ClientProtocolException, IOException{
		try{
		// kernelIp is joined directly between the scheme and "kernels", so it must hold everything
		// between them.
		String urlString = "http" + kernelIp + "kernels?1558181580566";
		HttpClient hc = HttpClients.createDefault();
		HttpGet httpget = new HttpGet(urlString);
		httpget.setHeader("Authorization", "Token "+authToken);
		ResponseHandler<String> res = new BasicResponseHandler();
		// BasicResponseHandler throws on a status of 300 or above. The catch below then returns
		// null.
		String json = hc.execute(httpget, res);
		JSONArray jArr = new JSONArray(json);
		int length = jArr.length();
		
			for (int i = 0; i < length; ++i) { // match string
				final JSONObject jsonObject = jArr.getJSONObject(i);
			
				// The first kernel with a matching name (case-insensitive) that is idle or
				// starting wins. A missing field throws, and the method then returns null.
				if(kernelNameGiven.equalsIgnoreCase((String) jsonObject.get("name"))
						&&( "idle".equalsIgnoreCase((String) jsonObject.get("execution_state")) || "starting".equalsIgnoreCase((String) jsonObject.get("execution_state")) ) ){
					return jsonObject.get("id").toString();
				}
			}
			return null;
		}catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, KernelClient.class,e.getMessage(), e);
		}
		return null;
	}
	

	/**
	 * Build the execute_request message for the kernel
	 * 
	 * @param msgId
	 *            is the id of the message
	 * @param codes
	 *            is the code to execute
	 * 
	 * @return the message as JSON text
	 */
	public static String buildExecuteRequest(String msgId,String codes){
		// This is an execute_request on the shell channel, message protocol 5.1. msgId is the key
		// under which the reply is later stored in AppConfig.dsResult.
		try{
		JSONObject msgJson = new JSONObject();
		msgJson.put("channel", "shell");
		JSONObject headerJson = new JSONObject();
		headerJson.put("username", "");
		headerJson.put("version", "5.1");
		headerJson.put("session", "");
		headerJson.put("msg_id", msgId);
		headerJson.put("msg_type", "execute_request");
		msgJson.put("header", headerJson);
		msgJson.put("parent_header", new JSONObject());
		JSONObject contentJson = new JSONObject();
		contentJson.put("code", codes);
		contentJson.put("silent", false);
		contentJson.put("store_history", false);
		contentJson.put("user_expressions", "");
		contentJson.put("allow_stdin", false);
		msgJson.put("content", contentJson);
		msgJson.put("metadata", new JSONObject());
		msgJson.put("buffers", new JSONObject());
		
		return msgJson.toString();
		}catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, KernelClient.class,e.getMessage(), e);
			// Drops the pending entry for msgId, so nothing waits on a request that was never
			// built.
			AppConfig.dsResult.remove(msgId);
			return null;
		}
	}
	
	/**
	 * Connect to the websocket channel of the kernel and wait briefly for it to open
	 * 
	 * @param kernelId
	 *            is the id of the kernel
	 * @param chartId
	 *            is not used
	 * 
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws URISyntaxException 
	 * @throws InterruptedException 
	 */
	public static  KernelWebSocketClient connectChannel(String kernelId, String chartId) throws ClientProtocolException, IOException, URISyntaxException, InterruptedException {
		if (null != kernelId) {
			// The kernel id also serves as the session id.
			String uri = "ws" + kernelIp + "kernels/" + kernelId + "/channels"+"?session_id="+kernelId;
			AppLogger.log(AppLogger.SYSTEM, AppLogger.INFO_LEVEL, KernelWebSocketClient.class,uri, null);
			Map<String, String> headers = new HashMap<>();
			headers.put("Authorization", "Token "+authToken);
			KernelWebSocketClient client = new KernelWebSocketClient(new URI(uri), headers);
			client.connect();
			
			WebSocket.READYSTATE state= client.getReadyState();
			
			// This polls up to 21 times at 100 ms, about 2.1 s in total. It returns the client
			// whether or not it opened, so callers must check its state.
			for(int i=0;WebSocket.READYSTATE.OPEN != state && i<=20;i++,state= client.getReadyState()){
				Thread.sleep(100);
			}
		
			
			return client;
		}else{
			// A null kernel id clears every pending result, not only one request's entry.
			AppConfig.dsResult.clear();
		}
		return null;
	}

	/**
	 * start a kernel with the given name
	 * 
	 * @return the id of the started kernel
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static String startKernel(String kernelName) throws ClientProtocolException, IOException {
		try{
		HttpClient client = HttpClients.createDefault();
		HttpPost post = new HttpPost("http" + kernelIp + "kernels?1558181580566");
		post.setHeader("Authorization", "Token "+authToken);
		String kernelNameInRequest = new JSONObject().put("name", kernelName).toString();

		post.setEntity(new StringEntity(kernelNameInRequest));
		ResponseHandler<String> res = new BasicResponseHandler();
		String kernelResponse = client.execute(post, res);
		// Returns the "id" of the started kernel, or null on any failure, including a non-2xx
		// status.
		return (String) (new JSONObject(kernelResponse)).get("id");
		}catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, KernelClient.class,e.getMessage(), e);
			return null;
		}
	}
}
