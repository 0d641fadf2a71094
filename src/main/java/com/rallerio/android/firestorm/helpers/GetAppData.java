/*
 * Builds the JSON argument for the SOAP getAppData call by string concatenation, from a versions
 * fragment, optional login credentials, store ids and flags, then sends it with bounded retries.
 * The session comes first, either from the given id or from a new request to SOAP; a rejected
 * session triggers one fresh session and resend, followed by up to MAX_REPEAT_SOAP further
 * attempts while the reply does not start like a JSON object. The result is that reply text or
 * null.
 */
package com.rallerio.android.firestorm.helpers;

import android.util.Log;

import org.json.JSONObject;

public class GetAppData {
	private final static int MAX_REPEAT_SOAP = 2;
	private SOAP soap;
	
	private final static String TAG = "ED.Firestorm";
	private final static String ANAME = "GetAppData";
	
	public GetAppData(SOAP soap) {
		this.soap = soap;
	}
	
	public String execute(String sessionId, String authMethod, String versions, String username, String password, String purchasedProductsSku, String subscriptions, String useAccSwitcher, boolean listIssues, String filterProject, boolean emptyResponse) {
		String args = "";
		
		String params = "";
		// versions is inserted as raw JSON members, so it must already be one or more "key":value
		// pairs; purchasedProductsSku and subscriptions must likewise be JSON values such as
		// arrays.
		params = params.concat(versions);
		
		//authentication
		
		String auth = "";
		String switcher = "";
		
		if (username != null) {
			auth = auth.concat("\"authentication\":{");
			
			auth = auth.concat("\"method\":\"").concat(authMethod).concat("\",");
			// username and password pass through JSONObject.quote, which escapes quotes inside
			// them; authMethod and useAccSwitcher are placed between quotes as they are.
			auth = auth.concat("\"username\":").concat(JSONObject.quote(username)).concat(",");
			auth = auth.concat("\"password\":").concat(JSONObject.quote(password));
			
			auth = auth.concat("}");
			
			auth = auth.concat(",");
			
			switcher = switcher.concat(",").concat("\"account_switcher\":\"").concat(useAccSwitcher).concat("\"");
		}
		
		Log.d(TAG, ANAME + ".execute(login=" + (username != null) + ")" + (username != null ? " [".concat(username).concat("]") : ""));
		
		// A null sessionId starts a new session through getSessionId; otherwise the given id is
		// reused.
		if (sessionId == null) {
			getSessionId();
		} else {
			soap.setSessionId(sessionId);
		}
		
		//complete
		args = "{" + params + "," + auth;
		args = args.concat("\"digital_content_store_ids\":").concat(purchasedProductsSku);
		args = args.concat(",");
		args = args.concat("\"subscription_store_ids\":").concat(subscriptions);
		
		//account switcher
		args = args.concat(switcher);
		
		args = args.concat(",").concat("\"title_browser\":").concat(listIssues ? "true" : "false");
		
		//filterProject
		if (filterProject != null && filterProject.length() > 0) {
			args = args.concat(",");
			args = args.concat("\"project_id\":\"").concat(filterProject).concat("\"");
		}
		
		//emptyResponse
		args = args.concat(",");
		args = args.concat("\"empty_response\":").concat((emptyResponse ? "true" : "false"));
		
		args = args.concat("}");
		
		String results = soap.getAppData(args);
		
		int i = 1;
		// 100000: the session id was rejected, request a new one and retry once
		if (soap.getLastResult() == SOAP.INVALID_SESSION) {
			getSessionId();
			
			//retry call
			Log.d(TAG, ANAME + ".execute.#" + (i+1));
			results = soap.getAppData(args);
			
			i = i + 1;
		}
		
		int retry = 1;
		// With MAX_REPEAT_SOAP at 2, a reply that never starts with "{" leads to at most four
		// calls in all: the first, one after a session reset and two repeats.
		while (retry <= MAX_REPEAT_SOAP) {
			//repeat if failed
			if (results != null && results.startsWith("{")) {
				break;
			}

			Log.d(TAG, ANAME + ".execute.#" + (i+1));
			results = soap.getAppData(args);
			
			i++;
			retry++;
		}
		
		// Anything not starting with "{", such as an error text, becomes null.
		if (results == null || !results.startsWith("{")) {
			results = null;
		}
		
		return results;
	}
	
	private String getSessionId() {
		String session_id = soap.requestSessionId();
		
    	int i = 1;
    	// requestSessionId is tried at most three times in total, stopping at the first non-null
    	// id.
    	while (i <= MAX_REPEAT_SOAP) {
    		//repeat if failed
    		if (session_id != null) {
    			break;
    		}
    		
    		session_id = soap.requestSessionId();
    		i++;
    	}
    	
    	return session_id;
	}
}
