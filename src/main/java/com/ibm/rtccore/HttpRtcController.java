/*
 * Sends a client's space operations to a server over HTTP through the HttpClientManager, and turns
 * the responses into notifications and update deliveries. A join sends a PUT whose query string
 * carries the serialized user info. On a 200 response, JoinResponse marks the space joined,
 * unpauses the client and records the space. getUpdate then keeps at most one update GET in flight
 * while any space is joined. Each GetUpdateResponse decrements the outstanding-get counter, queues
 * non-empty bodies as an UpdateCommand on the CommandDispatcher, and issues the next poll; error
 * statuses become notifications or go to a retry path bounded by updateRetry. Channel, list and
 * map changes mostly go through postMethod and report back through UpdateResponse to a caller's
 * RequestHandler.
 */
package com.ibm.rtccore;

import com.ibm.json.java.JSONObject;
import com.ibm.rtccore.connection.HttpClientManager;
import com.ibm.rtccore.connection.ResponseHandler;
import com.ibm.rtccore.connection.httpclient.LoginResult;
import com.ibm.rtccore.event.RtcControllerEvent;
import com.ibm.rtccore.notificationcenter.NotificationCenter;
import com.ibm.rtccore.util.AbstractCommand;
import com.ibm.rtccore.util.CommandDispatcher;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;

/**
 * Defines the implementation behavior of an RtcController that wants to communicate
 * with an rtc4web server via the HTTP protocol
 */
public class HttpRtcController extends AbstractRtcController {
	private static final Logger logger = Logger.getLogger(HttpRtcController.class.getName());
        /**
         * Sent as the format query parameter on every update poll.
         */
        private static final String UPDATE_FORMAT = "json";
        /**
         * PUT_METHOD and DELETE_METHOD travel as a "method" parameter, so the intended operation
         * reaches the server even when the HTTP verb is POST; postMethod also compares against
         * PUT_METHOD to pick the verb when POST is off.
         */
        private static final String PUT_METHOD = "put";
        private static final String DELETE_METHOD = "delete";
        
	private final String loginUrlPrefix = "/j_security_check";
	/**
	 * Base path for join, leave and endUpdate requests; the URL-encoded space name follows it.
	 */
	private final String updateUrlPrefix = "/rtc/RTCServlet/";
	/**
	 * The list, channel and map prefixes are passed to postMethod, which appends "/<space>/<key or
	 * map name>".
	 */
	private final String listUrlPrefix = "/rtc/list/";
	private final String channelUrlPrefix = "/rtc/channel/";
	private final String mapUrlPrefix = "/rtc/map/";
	
	private HttpClientManager httpClientManager = null;
	/**
	 * Upper bound on consecutive retries in handleUnknownErrorOccurred; the constructors overwrite
	 * this default.
	 */
	private int updateRetry = 5; // try to reconnect to getUpdate 5 times
	/**
	 * Counts consecutive polls that fell into the retry path; only processUpdate resets it to
	 * zero, so a 200 poll with an empty body does not restore the retry budget.
	 */
	private int updateRetryCount = 0;
	
	/**
	 * Receives UpdateCommand objects, so update delivery is handed off rather than run inside the
	 * response handler.
	 */
	private CommandDispatcher commandDispatcher = null;
	
	/**
	 * When false, postMethod sends a real PUT or DELETE with every parameter in the query string
	 * instead of a POST body.
	 */
	private boolean postSupported = true;
	/**
	 * Number of update GETs in flight: getUpdate increments it and issues a request only when it
	 * is zero or below, GetUpdateResponse decrements it, and clearConnectionState zeroes it.
	 */
	private int numberOfOutstandingGets = 0;

	/**
	 * Constructs a new {@link HttpRtcController} objects
	 * @param updateRetry number of times to retry update polls before 
         * failing
	 * @param postSupported true to send requests as HTTP POST; otherwise
	 * the parameters are all passed in as query string params
	 * @param httpClientManager reference to instance of {@link HttpClientManager}
	 * object that is used to make all the request and update calls to
	 * an rtc4web server.
	 */
	public HttpRtcController(int updateRetry, boolean postSupported, HttpClientManager httpClientManager, NotificationCenter notificationCenter, CommandDispatcher commandDispatcher) {
		// Delegates all shared setup, then replaces the default of true for postSupported.
		this(updateRetry, httpClientManager, notificationCenter, commandDispatcher);
		this.postSupported = postSupported;
	}
	
	/**
	 * Constructs a new {@link HttpRtcController} objects
	 * @param updateRetry number of times to retry update polls before 
         * failing
	 * @param httpClientManager reference to instance of {@link HttpClientManager}
	 * object that is used to make all the request and update calls to
	 * an rtc4web server.
	 */
	public HttpRtcController(int updateRetry, HttpClientManager httpClientManager, NotificationCenter notificationCenter, CommandDispatcher commandDispatcher) {
		// Notifications raised anywhere in this class go through the notification center handed to
		// the superclass here.
		super(notificationCenter, new JsonUpdateEncoder());
		this.httpClientManager = httpClientManager;
		this.updateRetry = updateRetry;
		this.commandDispatcher = commandDispatcher;
	}
	
	/**
	 * Performs the login through the {@link HttpClientManager}
	 */
	public LoginResult login() {
		if(logger.isLoggable(Level.FINER)) {
			logger.entering(HttpRtcController.class.getName(), "login");
		}
		// Delegates entirely to the manager; the LoginResult is returned unchanged.
		LoginResult result = this.httpClientManager.login();
		if(logger.isLoggable(Level.FINER)) {
			logger.exiting(HttpRtcController.class.getName(), "login");
		}
		
		
		return result;
	}
	
	public void rejoin(String spaceName, String password, JSONObject userInfo){
		if(logger.isLoggable(Level.FINER)) {
			logger.entering(HttpRtcController.class.getName(), "rejoin");
		}
		// Base-class rejoin bookkeeping runs first; the request itself is the same one join sends.
		super.rejoin(spaceName, password);
		execJoinMethod(spaceName, password, userInfo);
		if(logger.isLoggable(Level.FINER)) {
			logger.exiting(HttpRtcController.class.getName(), "rejoin");
		}
	}
	
	public void rejoin(String spaceName, String password, String displayName){
		if(logger.isLoggable(Level.FINER)) {
			logger.entering(HttpRtcController.class.getName(), "rejoin");
		}
		super.rejoin(spaceName, password);
		// Builds the same user record as join(String, String, String): the manager's user name,
		// clientType "rich" and the given display name.
		JSONObject userData = new JSONObject();
		userData.put("userName", httpClientManager.getUserName());
		userData.put("clientType", "rich");
		userData.put("displayName", displayName);
		execJoinMethod(spaceName, password, userData);
		if(logger.isLoggable(Level.FINER)) {
			logger.exiting(HttpRtcController.class.getName(), "rejoin");
		}
	}
	
	
	/**
	 * Joins given space using an HTTP PUT
	 * @param spaceName name of room to join
	 * @param userInfo state of user that is send to the server as json
	 */
	public void join(String spaceName, String password, JSONObject userInfo) {
		if(logger.isLoggable(Level.FINER)) {
			logger.entering(HttpRtcController.class.getName(), "join", new Object[]{spaceName, userInfo});
		}
		// Base-class join bookkeeping runs before the PUT goes out; the space counts as joined
		// only after JoinResponse sees a 200.
		super.join(spaceName, password);
		execJoinMethod(spaceName, password, userInfo);
		if(logger.isLoggable(Level.FINER)) {
			logger.exiting(HttpRtcController.class.getName(), "join");
		}
	}
	
	/**
	 * Joins given space using an HTTP PUT
	 * @param spaceName name of room to join
	 * @param displayName display name of the user that is sent to the server
	 */
	public void join(String spaceName, String password, String displayName) {
		if(logger.isLoggable(Level.FINER)) {
			logger.entering(HttpRtcController.class.getName(), "join", new Object[]{spaceName, displayName});
		}
		super.join(spaceName, password);
		// The user record holds the manager's user name, the fixed clientType "rich" and the
		// caller's display name, serialized later into the userInfo query parameter.
		JSONObject userData = new JSONObject();
		userData.put("userName", httpClientManager.getUserName());
		userData.put("clientType", "rich");
		userData.put("displayName", displayName);
		execJoinMethod(spaceName, password, userData);
		if(logger.isLoggable(Level.FINER)) {
			logger.exiting(HttpRtcController.class.getName(), "join");
		}
	}
  
	/**
	 * Builds the URL "/rtc/RTCServlet/" + encoded space + "/user?userInfo=" + encoded JSON +
	 * "&method=put", adds the space password, executes it as a PUT with a JoinResponse handler,
	 * then ends any update poll for that space.
	 */
	private void execJoinMethod(String spaceName, String password, JSONObject userInfo) {
		if(logger.isLoggable(Level.FINER)) {
			logger.entering(HttpRtcController.class.getName(), "execJoinMethod");
		}
		
		String joinUrl =  "";
		try{
			// The proxy suffix path, when set, prefixes the URL; the two branches otherwise build
			// the same string.
			if (httpClientManager.getProxySuffixPath()!=null) {
				joinUrl = httpClientManager.getProxySuffixPath()+ updateUrlPrefix + urlEncode(spaceName) + "/user?userInfo=" + urlEncode(userInfo.serialize());
				joinUrl = joinUrl+"&method="+PUT_METHOD;
			} else {
				joinUrl = updateUrlPrefix + urlEncode(spaceName) + "/user?userInfo=" + urlEncode(userInfo.serialize());
				joinUrl = joinUrl+"&method="+PUT_METHOD;
			}
		}catch (IOException e) {
		}
		// Applied to the finished URL, after the method parameter has been added.
		joinUrl = appendSpacePasswordToUrl(joinUrl,spaceName);
			
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("JOIN " + joinUrl);
		}
		
		HttpMethod hm = new PutMethod(joinUrl);
		// Uses HttpClient's browser-compatible cookie handling for this request.
		hm.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		this.httpClientManager.execMethod(hm, new JoinResponse(spaceName));
		
		// Need to abort getUpdate currently going on for this user
		if(hm.getStatusLine() != null && hm.getStatusCode()==HttpStatus.SC_OK){
			abortUpdate(spaceName);
		}	
		
		if(logger.isLoggable(Level.FINER)) {
			logger.exiting(HttpRtcController.class.getName(), "execJoinMethod");
		}
	}	
	
	
	public void clearConnectionState() {
		clearJoinedSpaces();
		numberOfOutstandingGets = 0;
	}
	
	/**
	 * Aborts the getUpdate hanging on the server and ends the update
	 * thread for that user
	 * @param spaceName
	 */
	public void abortUpdate(String spaceName) {
		// Sends a PUT to ".../<space>/endUpdate". Its response handler only logs, so the
		// outstanding-get counter changes only when the GetUpdateResponse for the aborted poll
		// arrives.
		String endUpdateUrl = "";
		
		if (httpClientManager.getProxySuffixPath()!=null) {
			endUpdateUrl = httpClientManager.getProxySuffixPath() + updateUrlPrefix + urlEncode(spaceName) + "/endUpdate";
		} else {
			endUpdateUrl = updateUrlPrefix + urlEncode(spaceName) + "/endUpdate";
		}
		HttpMethod pm = new PutMethod(endUpdateUrl);
		
		if(logger.isLoggable(Level.FINE)) {
   			logger.fine("ABORT UPDT : " + pm.hashCode() + " " + endUpdateUrl);
   		}
   		
   		// The anonymous handler does nothing but FINEST logging of the current counter.
   		this.httpClientManager.execMethod(pm, new ResponseHandler(){

			public void processResponse(int status, HttpMethod pm) {
				if(logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "processResponse decrement outstanding gets: " + numberOfOutstandingGets);
				}
			}
			   
		});
	}
   
	/**
	 * Leaves the given room using an HTTP DELETE
	 * @param  spaceName name of space to leave
	 */
	@Override
	public void leave(String spaceName) {
		if(logger.isLoggable(Level.FINEST)) {
			logger.entering(HttpRtcController.class.getName(), "leave");
		}
		
		// A space that isn't joined produces no request at all.
		if(this.isJoined(spaceName)) {
			// pause the client so that it can't make any other calls until we get this one through
			this.httpClientManager.pauseClient();

			// first abort the current get
			abortUpdate(spaceName);
			// Base-class leave runs after the abort request and before the DELETE is built.
			super.leave(spaceName);
			
			if(logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "leave decrement outstanding gets: " + numberOfOutstandingGets);
			}
			
			// Example shape without a proxy path: "/rtc/RTCServlet/<space>/user?userName=<encoded
			// user>&method=delete".
			String leaveUrl = null;
			if ( httpClientManager.getProxySuffixPath()!=null ) {
				leaveUrl = httpClientManager.getProxySuffixPath()+ updateUrlPrefix + this.urlEncode(spaceName) + "/user" 
				   +  "?userName=" + this.urlEncode(this.httpClientManager.getUserName())+ "&method=" + DELETE_METHOD;	
			} else {
				leaveUrl = updateUrlPrefix + this.urlEncode(spaceName) + "/user" 
				   +  "?userName=" + this.urlEncode(this.httpClientManager.getUserName())+ "&method=" + DELETE_METHOD;
			}
			
			HttpMethod pm = new DeleteMethod(leaveUrl);
			
			if(logger.isLoggable(Level.FINE)) {
				logger.fine("LEAVE: " + pm.hashCode() + " " + leaveUrl);
			}
			
			// No response handler is given, so the outcome of the DELETE isn't examined here.
			this.httpClientManager.execMethod(pm);
			
			// Runs after execMethod returns, so the pause covers the abort and the DELETE.
			this.httpClientManager.unpauseClient();
		}
		if(logger.isLoggable(Level.FINER)) {
			logger.exiting(HttpRtcController.class.getName(), "leave");
		}
	}

	/**
	 * Sends a message over a channel using an HTTP POST.
	 * @param spaceName name of space the message should be sent from
	 * @param key name of the channel the message is sent to
	 * @param value the message to send
	 * @param handler the requestHandler that will be notified when this operation is complete
	 */
	public void sendMessage(String spaceName, String key, String value, RequestHandler handler) {
		if(logger.isLoggable(Level.FINE)) 
	   		logger.fine("CHANNEL UPDT " + spaceName + " , " + key + " , " + value);
		// The channel name becomes the last path segment and the message goes as "value"; the
		// final true routes it through httpClientManager.post.
		this.postMethod(channelUrlPrefix, PUT_METHOD, spaceName, key, new NameValuePair[]{new NameValuePair("method", PUT_METHOD), new NameValuePair("value", value)}, handler, true);
		
	}

	/**
	 * Adds an entry to a list post.
	* @param spaceName name of space that holds the list
	* @param key name of the list
	* @param value the entry to add
	* @param handler the requestHandler that will be notified when this operation is complete
	*/
	public void addListEntry(String spaceName, String key, String value, RequestHandler handler) {
		if(logger.isLoggable(Level.FINE)) 
			logger.fine("ADD LIST ENTRY " + spaceName + " , " + key + " , " + value);
			
		// Adding and removing a list entry differ only in sending put or delete as the method.
		this.postMethod(listUrlPrefix, PUT_METHOD, spaceName, key, new NameValuePair[]{new NameValuePair("method", PUT_METHOD), new NameValuePair("value", value)}, handler, true);
	}
	
	/**
	 * Removes an entry from a list post.
	* @param spaceName name of space that holds the list
	* @param key name of the list
	* @param value the entry to remove
	* @param handler the requestHandler that will be notified when this operation is complete
	*/
	public void removeListEntry(String spaceName, String key, String value, RequestHandler handler) {
		if(logger.isLoggable(Level.FINE)) 
			logger.fine("REMOVE LIST ENTRY " + spaceName + " , " + key + " , " + value);
				
		this.postMethod(listUrlPrefix, DELETE_METHOD, spaceName, key, new NameValuePair[]{new NameValuePair("method", DELETE_METHOD), new NameValuePair("value", value)}, handler, true);
	}

	/**
	 * The map name is the last path segment, while the entry key and value go as parameters.
	 */
	public void updateMapEntry(String spaceName,String mapName, String key, String value, RequestHandler handler) {
		if(logger.isLoggable(Level.FINE)) 
			logger.fine("UPDT MAP ENTRY " + spaceName + " , " + mapName + " , " + key + " , " + value);
		this.postMethod(mapUrlPrefix, PUT_METHOD, spaceName, mapName, new NameValuePair[]{new NameValuePair("method", PUT_METHOD), new NameValuePair("key", key), new NameValuePair("value", value)}, handler, true);
	}

	public void updateMapEntryByPrefix(String spaceName,String mapName, String keyPrefix, String key, String value, RequestHandler handler) {
		// For keyPrefix "user" and key "color", the stored key becomes "user.color".
		String convertedKey= keyPrefix + "." + key;
		if(logger.isLoggable(Level.FINE)) 
			logger.fine("UPDT MAP ENTRY PREFIX " + spaceName + " , " + mapName + " , " + convertedKey + " , " + value);
		this.postMethod(mapUrlPrefix, PUT_METHOD, spaceName, mapName, new NameValuePair[]{new NameValuePair("method", PUT_METHOD), new NameValuePair("key", convertedKey), new NameValuePair("value", value)}, handler, true);
	}

	public void updateMapEntriesByPrefix(String spaceName,String mapName, String keyPrefix, Map entries, RequestHandler handler) {
		// One slot for method plus two per entry; for 3 entries the array has 7 slots: method at
		// 0, then key/value pairs at 1-2, 3-4 and 5-6. Keys and values are cast to String.
		NameValuePair [] params = new NameValuePair[entries.size() * 2 + 1];
		params[0] = new NameValuePair("method", PUT_METHOD);
		Iterator keys = entries.keySet().iterator();
		int count = 1;
		while ( keys.hasNext()){
		        String key  = (String) keys.next();
		        String convertedKey= keyPrefix + "." + key;
		        String value = (String) entries.get(key);
		        if(logger.isLoggable(Level.FINE)) 
			        logger.fine("UPDT MAP ENTRY PREFIX " + spaceName + " , " + mapName + " , " + convertedKey + " , " + value);
		        params[count]=new NameValuePair("key", convertedKey);
		        count++;
		        params[count]=new NameValuePair("value", value);
		        count++;
		}
		// Always builds a PostMethod, whatever postSupported says, and appends no space password.
		HttpMethod hm = null;
		String postUrl = null;
		if (httpClientManager.getProxySuffixPath() != null) {
			postUrl = httpClientManager.getProxySuffixPath() + mapUrlPrefix + urlEncode(spaceName) + "/" + urlEncode(mapName);
		} else {
			postUrl = mapUrlPrefix + urlEncode(spaceName) + "/" + urlEncode(mapName);
		}
		hm = new PostMethod(postUrl);
		((PostMethod)hm).setRequestBody(params);
		this.httpClientManager.post(hm, new UpdateResponse(handler, spaceName));
	}
	
	/**
	 * Sends keyPrefix instead of key, so the server receives a prefix to match instead of a single
	 * entry.
	 */
	public void removeMapEntryByPrefix(String spaceName,String mapName, String keyPrefix, RequestHandler handler) {
		if(logger.isLoggable(Level.FINE)) 
			logger.fine("REMOVE MAP ENTRY PREFIX " + spaceName + " , " + mapName + " , " + keyPrefix);
		this.postMethod(mapUrlPrefix, DELETE_METHOD, spaceName, mapName, new NameValuePair[]{new NameValuePair("method", DELETE_METHOD), new NameValuePair("keyPrefix", keyPrefix)}, handler, true);
	}
	
	public void removeMapEntry(String spaceName,String mapName, String key, RequestHandler handler) {
		if(logger.isLoggable(Level.FINE)) 
			logger.fine("REMOVE MAP ENTRY " + spaceName + " , " + mapName + " , " + key);
		this.postMethod(mapUrlPrefix, DELETE_METHOD, spaceName, mapName, new NameValuePair[]{new NameValuePair("method", DELETE_METHOD), new NameValuePair("key", key)}, handler, true);
	}
	
	/**
	 * Passing false sends the request through execMethod instead of post; unlike removeMapEntry it
	 * writes no log line.
	 */
	public void removeMapEntrySync(String spaceName,String mapName, String key, RequestHandler handler) {
		this.postMethod(mapUrlPrefix, DELETE_METHOD, spaceName, mapName, new NameValuePair[]{new NameValuePair("method", DELETE_METHOD), new NameValuePair("key", key)}, handler, false);
	}
	
	public void removeMap(String spaceName,String mapName) {
		if(logger.isLoggable(Level.FINE)) 
			logger.fine("REMOVE MAP " + spaceName + " , " + mapName );
		// Null params means postMethod sets no extra body, and a null handler means UpdateResponse
		// calls nothing on success or error.
		this.postMethod(mapUrlPrefix, DELETE_METHOD, spaceName, mapName, null, null, true);
	}
	
	/**
	 * Builds urlPrefix + encoded space + "/" + encoded messageId, then sends either a POST with a
	 * form body or a PUT/DELETE with a query string. The last flag picks post or execMethod; both
	 * report to an UpdateResponse for the space and handler.
	 */
	protected void postMethod(String urlPrefix, String method, String spaceName, String messageId, NameValuePair [] params, RequestHandler handler, boolean postMethod) {
		if(logger.isLoggable(Level.FINEST)) {
			logger.entering(HttpRtcController.class.getName(), "postMethod", new Object[]{urlPrefix, method, spaceName, messageId});
		}
		
	    String postUrl = null;
		if (httpClientManager.getProxySuffixPath()!=null) {
			postUrl = httpClientManager.getProxySuffixPath() + urlPrefix + urlEncode(spaceName) +  "/" + urlEncode(messageId);
		} else {
			postUrl = urlPrefix + urlEncode(spaceName) +  "/" + urlEncode(messageId);
		}

		HttpMethod hm = null;

		if (this.postSupported) {
			hm = new PostMethod(postUrl);
			((PostMethod)hm).addParameter("method", method);
			if ( params != null) {
				((PostMethod)hm).setRequestBody(params);
			}
		} else {
			// Order matters: parameters first, then the password helper on the result, then the
			// verb. Example: sendMessage with POST off yields a PUT to
			// "/rtc/channel/<space>/<key>?method=put&value=<encoded value>" before the password
			// step.
			postUrl = this.appendQueryStringParameters(postUrl, params);
			postUrl = appendSpacePasswordToUrl(postUrl, spaceName);
			// Any method string other than PUT_METHOD becomes a DELETE; method must not be null.
			if ( method.equals(PUT_METHOD)){
				hm = new PutMethod(postUrl);
			} else {
			   hm = new DeleteMethod(postUrl);
			}
			
		}
	   
		if (postMethod) {
			this.httpClientManager.post(hm, new UpdateResponse(handler, spaceName));
		} else {
			this.httpClientManager.execMethod(hm, new UpdateResponse(handler, spaceName));
		}
		if(logger.isLoggable(Level.FINEST)) {
			logger.exiting(HttpRtcController.class.getName(), "postMethod", new Object[]{urlPrefix, method, spaceName, messageId});
		}
	}
	
	/**
	 * Adds "?" unless the URL already ends with one, then each name and value encoded and joined
	 * with "&". With null params the result is the URL plus a trailing "?".
	 */
	protected String appendQueryStringParameters(String url, NameValuePair [] params) {
		StringBuffer sb = new StringBuffer(url);
		if ( !url.endsWith("?") ) {
			sb.append("?");
		}
		if ( params != null) {
   		for ( int i = 0; i < params.length; i++){
   		    if ( i > 0 ) {
   			    sb.append("&");
   		    }
   			sb.append(this.urlEncode(params[i].getName()));
   			sb.append("=");
   			sb.append(this.urlEncode(params[i].getValue()));
   		}
		}
		return sb.toString();
	}
   
	@Override
	protected void getUpdate() {
		
		// Only logs when the counter is neither 0 nor 1; it does not block the checks below.
		if ( numberOfOutstandingGets !=0 && numberOfOutstandingGets != 1 ) {	
			if(logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Error, numberOfOutstandingGets: " + numberOfOutstandingGets);
			}
		}
		
		// Polls only when at least one space is joined and no GET is outstanding; a negative
		// counter also passes this check.
		if(this.getJoinedSpaceCount()>0 && numberOfOutstandingGets <= 0){
			
			String url = null; 
			
			if (httpClientManager.getProxySuffixPath()!=null) {
				// The poll URL names no space; only the proxy prefix and the format parameter
				// vary.
				url = httpClientManager.getProxySuffixPath()+ "/rtc/RTCServlet" + "?format=" + UPDATE_FORMAT;
			} else {
				url = "/rtc/RTCServlet" + "?format=" + UPDATE_FORMAT;
			}
			GetMethod gm = new GetMethod(url);
	
			// Incremented before get is called, so the matching decrement in GetUpdateResponse
			// balances it, and any getUpdate call made before that sees 1 and issues nothing.
			numberOfOutstandingGets++;
			if(logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "getUpdate increment outstanding gets: " + numberOfOutstandingGets);
			}
			
			if(logger.isLoggable(Level.FINE)) {
				logger.fine("GET UPDT " + url);
			}
			
			this.httpClientManager.get(gm, new GetUpdateResponse());
		}
	}
	
	/**
	 * Runs through UpdateCommand on the dispatcher. It resets the retry budget whenever an update
	 * arrives, and an IOException from deliverUpdate is logged and dropped, so the next update is
	 * still processed.
	 */
	protected void processUpdate(String update) {
		try {
			this.updateRetryCount = 0;
			
			if(logger.isLoggable(Level.FINER)) {
				logger.finer("Update size " + update.length());
				logger.finer("Update "+ update);
			}
			this.deliverUpdate(update);
		}catch(IOException e) {
		    logger.log(Level.SEVERE, "processUpdate", e);
		}
	}
	
	/**
	 * Handles the result of each update GET. 409 and 401 notify and issue no further poll, 400
	 * goes to handleBadRequest, other non-200 statuses go to the retry path, and 200 queues the
	 * body and polls again.
	 */
	class GetUpdateResponse implements ResponseHandler {
		public void processResponse(int status, HttpMethod pm) {
			if(logger.isLoggable(Level.FINEST)) {
				logger.entering(HttpRtcController.class.getName(), "processResponse", status);
			}
			
			if(logger.isLoggable(Level.FINE)) {
				logger.fine("GET " + pm.hashCode() + " response received.");
			}
			
			// The decrement comes before any branch, so every getUpdate reached from here,
			// directly or through a retry, sees zero and can issue a new GET.
			numberOfOutstandingGets--;
			
			if(logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "getUpdateResponse decrement outstanding gets: " + numberOfOutstandingGets);
			}
			
			if(status!=HttpStatus.SC_OK){
				
				if(status==HttpStatus.SC_CONFLICT){
					if(logger.isLoggable(Level.FINE)) {
						logger.fine("Conflict received on getUpdate.To get more details about this failure, please turn on FINEST in " + HttpClientManager.class.getName()+".");
					}
					getNotificationCenter().notify(this, "SessionPasswordInvalid", new RtcControllerEvent(status, pm));
				}else if(status==HttpStatus.SC_UNAUTHORIZED ){
					if(logger.isLoggable(Level.FINE)) {
						logger.fine("Received HttpStatus.SC_UNAUTHORIZED on getUpdate. To get more details about this failure, please turn on FINEST in " + HttpClientManager.class.getName()+".");
					}
					getNotificationCenter().notify(this, "SessionAccessUnauthorized", new RtcControllerEvent(status, pm));
				}else if(status==HttpStatus.SC_BAD_REQUEST){
					handleBadRequest(pm);
				}else{
					handleUnknownErrorOccurred(status, pm);
				}
			}else{
				String update = httpClientManager.getResponseAsString(pm);
			
				// Empty bodies and bodies starting with the checked marker string are not queued,
				// but the loop still polls again.
				if(!update.equals("") && !update.startsWith("rtc4web")) {
					// Queuing instead of processing inline lets the next poll go out without
					// waiting for delivery.
					commandDispatcher.postCommand(new UpdateCommand(update));
				}
				
				// this will cause another getUpdate to be issued
				getUpdate();
			}
			
			if(logger.isLoggable(Level.FINEST)) {
				logger.entering(HttpRtcController.class.getName(), "getUpdate processResponse", status);
			}
		}
	}
	
	/**
	 * Always notifies TryingReconnection first. With updateRetry 5, failures one to five each wait
	 * five seconds and poll again. On the sixth in a row, updateRetryCount is already 5, so the
	 * joined spaces are cleared and UpdateError is sent; getUpdate then issues nothing because no
	 * space is joined.
	 */
	private void handleUnknownErrorOccurred(int status, HttpMethod pm){
		getNotificationCenter().notify(this, "TryingReconnection", new RtcControllerEvent(status, pm));
		if(updateRetryCount < updateRetry) {
			updateRetryCount++;
	
			if(logger.isLoggable(Level.FINE)) {
				logger.fine("Retry Update " + updateRetryCount);
			}
			
			
			
			// sleep for a cycle
			try {
				// Blocks the thread that delivered the response for five seconds; an interruption
				// is logged and the retry still happens.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				if(logger.isLoggable(Level.WARNING)) {
					logger.log(Level.WARNING, e.getMessage(), e);
				}
			}
				
			// and retry the get
			this.getUpdate();
		}else{
			this.clearJoinedSpaces();
			getNotificationCenter().notify(this, "UpdateError", new RtcControllerEvent(status, pm));
		}
		
	}
	
	/**
	 * Parses the 400 body as JSON. Status 67 pauses the client and sends DuplicateUserJoin with
	 * the raw text, 69 pauses and sends UserEjected, and 70 pauses and sends MeetingEnded. None of
	 * these polls again. Any other status, or a parse failure, goes to the retry path.
	 */
	private void handleBadRequest(HttpMethod pm){
		String responseAsString = httpClientManager.getResponseAsString(pm);
		try{
			JSONObject bundle = JSONObject.parse(responseAsString);
			if(this.isDoubleJoinCondition(bundle)){
				if(logger.isLoggable(Level.FINER)){
					logger.finer("Received a duplicate user join error condition -- " + responseAsString);
				}
				this.httpClientManager.pauseClient();
				getNotificationCenter().notify(this, "DuplicateUserJoin", responseAsString);
			}else if(isEjectUserCondition(bundle)){
				this.httpClientManager.pauseClient();
				getNotificationCenter().notify(this, "UserEjected", bundle);
			}else if(isEndMeetingCondition(bundle)){
				this.httpClientManager.pauseClient();
				getNotificationCenter().notify(this, "MeetingEnded", bundle);
			}else{
				handleUnknownErrorOccurred(HttpStatus.SC_BAD_REQUEST,pm);
			}
		}catch(IOException e){
			handleUnknownErrorOccurred(HttpStatus.SC_BAD_REQUEST,pm);
		}
	}
	
	

	/**
	 * True only when a status key exists and its Long value is 69; the value must be a Long or the
	 * cast fails.
	 */
	private boolean isEjectUserCondition(JSONObject bundle) {
		boolean retval=false;
		if(bundle.containsKey("status")){
			Long status = (Long)bundle.get("status");
			if(status.longValue()==69){
				retval=true;
			}
		}
	
		return retval;
	}
	
	/**
	 * Same test as isEjectUserCondition, for the value 70.
	 */
	private boolean isEndMeetingCondition(JSONObject bundle) {
		boolean retval=false;
		if(bundle.containsKey("status")){
			Long status = (Long)bundle.get("status");
			if(status.longValue()==70){
				retval=true;
			}
		}
	
		return retval;
	}

	/**
	 * Same test for the value 67.
	 */
	private boolean isDoubleJoinCondition(JSONObject bundle) {
		boolean retval=false;
		if(bundle.containsKey("status")){
			Long status = (Long)bundle.get("status");
			if(status.longValue()==67){
				retval=true;
			}
		}
	
		return retval;
	}
	
	

	/**
	 * Keeps the space name because the response alone doesn't identify which join it answers.
	 */
	class JoinResponse implements ResponseHandler {
		private final String spaceName;
		public JoinResponse(String spaceName) {
			this.spaceName = spaceName;
		}
		
		public void processResponse(int status, HttpMethod pm) {
			if(logger.isLoggable(Level.FINE)) {
	   			logger.log(Level.FINE, "JOIN response received "+status);
	   		}
			
			String responseAsString = httpClientManager.getResponseAsString(pm);
			boolean joinError = false;
			if(status != HttpStatus.SC_OK && logger.isLoggable(Level.FINER)){
				logger.finer("Received "+status+" on join. To get more details about this failure, please turn on FINEST in " + HttpClientManager.class.getName()+".");
			}
			// On 200, an empty body leaves a fresh UserInfoObject, a parse failure passes null to
			// setJoined, and any nonce found is stored on the manager. This is the only branch
			// that unpauses the client and records the space as joined.
			if(status==HttpStatus.SC_OK){
				UserInfoObject userInfo = new UserInfoObject(spaceName);
				try{
					if(responseAsString != null && !responseAsString.equals("")){
						
						JSONObject bundle = JSONObject.parse(responseAsString);
						if(bundle != null){
														
							userInfo.parseUserInfo(bundle);

							if(userInfo.getRtc4webNonce() != null){
								// store the rtc4web nonce in the client
								httpClientManager.setRtc4webNonce(userInfo.getRtc4webNonce());
							}						
						}
					}
				}catch(IOException e){
					// parsing the response failed, null out the user info
					userInfo = null;
					if(logger.isLoggable(Level.FINEST)) {
						logger.log(Level.FINEST, "Join response exception.  This is a valid exception if the data is from an 8.0.x server: ", e);
					}
				}
				// unpause the client to allow all pending commands to go through
				httpClientManager.unpauseClient();
				setJoined(spaceName, true, userInfo);
				addJoinedSpace(spaceName);
			}else if(status==HttpStatus.SC_CONFLICT){
				getNotificationCenter().notify(this, "SessionPasswordInvalid", spaceName);
			}else if(status==HttpStatus.SC_FORBIDDEN){
				getNotificationCenter().notify(this, "SessionAccessForbidden", spaceName);
			}else if(status==HttpStatus.SC_UNAUTHORIZED){
				getNotificationCenter().notify(this, "SessionAccessUnauthorized", spaceName);
			}else if(status==HttpStatus.SC_BAD_REQUEST){
				if(responseAsString != null && !responseAsString.equals("")){
					try{
						JSONObject bundle = JSONObject.parse(responseAsString);
					
						if(bundle.containsKey("status")){
							Long status2 = (Long)bundle.get("status");
							if(status2.longValue()==68){
								if(logger.isLoggable(Level.FINE)){
									logger.fine("Room was locked when joining, sending failure notification");
								}
								getNotificationCenter().notify(this, "SessionManagedAccessForbidden", spaceName);
							}else if(status2.longValue()==69 || status2.longValue()==70 ){
								if(logger.isLoggable(Level.FINE)){
									logger.fine("User was recently ejected from this room and cannot rejoin");
								}
							getNotificationCenter().notify(this, "SessionRecentlyEjected", spaceName);
							}else{
								joinError=true;
							}
						}else{
							joinError=true;
						}
					}catch(Exception e){
						joinError=true;
					}
				}
			}else{
				// Every status not handled above, such as a 500, ends in JoinError.
				joinError =true;
			}
			
			
			// if there was any join error notify that join failed.
			if(joinError){
				getNotificationCenter().notify(this, "JoinError", spaceName);
			}
			
			if(logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "Join processResponse exit.");
			}
	   	}
	}
	
	/**
	 * For 409, 401 and 403 only a notification is sent and the handler is not called. Every other
	 * status calls the handler: success on 200, otherwise error(status, ""). Anything the handler
	 * throws is logged so it doesn't escape into the HTTP layer.
	 */
	class UpdateResponse implements ResponseHandler{
		private final RequestHandler handler;
		private final String spaceName;
		
		/*
		 * This class is used for handling generic responses from requests to make server side changes
		 * currently used in posting to a channel, map, or list.
		 * Allows for handling of responses for all of these in one generic class, and the notification of 
		 * a particular request for the ability to do further post processing after a given is complete.
		 */
		
		public UpdateResponse(RequestHandler handler, String spaceName ){
			this.handler = handler;
			this.spaceName = spaceName;
		}
		
		public void processResponse(int status, HttpMethod pm) {
			if(status != HttpStatus.SC_OK && logger.isLoggable(Level.FINE)){
				logger.fine("Error condition on posting an update to rtc4web." +
						" Status code -- " + status + ". Please turn on "+HttpClientManager.class.getName()+".level= FINEST for more details");
			}
			if(status==HttpStatus.SC_CONFLICT){
				getNotificationCenter().notify(this, "SessionPasswordInvalid", spaceName);
			}else if(status==HttpStatus.SC_UNAUTHORIZED){
				getNotificationCenter().notify(this, "SessionAccessUnauthorized", spaceName);
			}else if(status==HttpStatus.SC_FORBIDDEN){
				getNotificationCenter().notify(this, "SessionAccessForbidden", spaceName);	
			}else{
				if(handler != null){
					try{
						if(status==HttpStatus.SC_OK){
							handler.success();
						}else{
							handler.error(status,"");
						}
					}catch(Throwable t){
						logger.log(Level.SEVERE, "processResponse", t);
					}
				}
			}
		}
	}
	
	/**
	 * Carries one update body to the dispatcher; process runs processUpdate on whichever thread
	 * the dispatcher uses.
	 */
	class UpdateCommand extends AbstractCommand {
		private final String update;
		
		public UpdateCommand(String update) {
			this.update = update;
		}
		
		public void process() {
			processUpdate(this.update);
		}
	}
}
