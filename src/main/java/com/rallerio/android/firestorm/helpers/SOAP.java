/*
 * Wraps one SOAP endpoint, with one method per remote operation, and records how the latest call
 * went in lastResult for the caller to check. The constructor fixes the endpoint URL, appending
 * client details as query parameters. requestSessionId fetches a session id and keeps it in this
 * object, and the other calls send that id. Every call builds a SoapObject, wraps it in a SOAP 1.1
 * envelope and posts it over HttpTransportSE. It sets lastResult to SUCCESS, to a value from
 * getSoapFault, or to ERROR, and returns the response text, a fault string or code, or null.
 * Callers such as LinkedAccount read getLastResult straight after a call to decide whether to
 * renew the session and retry.
 */
package com.rallerio.android.firestorm.helpers;

import android.util.Log;

import com.rallerio.android.firestorm.log.ErrorLog;

import java.net.URLEncoder;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SOAP {

    /**
     * Result codes exposed through getLastResult. UNDEFINED means no call has finished on this
     * instance yet, and INVALID_SESSION tells callers to request a new session id.
     */
    public static final int UNDEFINED = -999999;
    public static final int ERROR = 999999;
    public static final int INVALID_SESSION = 100000;
    public static final int GENERIC_SOAP_FAULT = 199999;

    private static final int SUCCESS = 1;

    private static final String TAG = "ED.Firestorm";

    private String nameSpace;
    private String url;
    private String action;

    private String username;
    private String password;
    /**
     * Overwritten by every remote call, so it only describes the latest one.
     */
    private int lastResult;
    private String apptype;
    private String app_core_version;
    private String appIdent;
    private String userAgent;
    /**
     * Set by requestSessionId or setSessionId and sent as session_id by every other call; it is
     * null until one of those succeeds.
     */
    private String sessionId;
    private String deviceUniqueId;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String value) {
        sessionId = value;
    }

    /**
     * _action becomes the SOAPAction header value and _nameSpace the namespace of each request
     * element; the caller in this code passes the same base string for both.
     */
    public SOAP(String _action, String _nameSpace, String _wsdlURL, String _username, String _password, String _hubType, int _appCoreVersion, String _appIdent, String _userAgentTrailer, String _deviceUniqueId) {
        nameSpace = _nameSpace;
        action = _action;

        username = _username;
        password = _password;
        apptype = _hubType;
        app_core_version = Integer.toString(_appCoreVersion);
        appIdent = _appIdent;
        lastResult = UNDEFINED;
        // Trimmed once here, then sent raw in the session request params and URL-encoded in the
        // query string.
        userAgent = _userAgentTrailer.trim();
        deviceUniqueId = _deviceUniqueId;
        String encodedUserAgent = "";
        // If encoding fails, the user_agent query parameter is left empty rather than the
        // constructor failing.
        try {
            encodedUserAgent = URLEncoder.encode(userAgent,"UTF-8");

        } catch (Exception ignored){}


        // The separator depends on whether the WSDL URL already has a query: a URL without one
        // gets ?rqver=2&app_ident=..., and a URL ending in ?x=1 gets ?x=1&rqver=2&app_ident=....
        url = _wsdlURL + (_wsdlURL.contains("?") ? "&" : "?") + "rqver=2" + "&app_ident=" + appIdent + "&edapp_type=" + apptype + "&app_os=Android" + "&app_core_version=" + app_core_version + "&client_uid=" + _deviceUniqueId + "&user_agent=" + encodedUserAgent;
    }
    

    /**
     * Returns the new session id, or null on any failure, and also stores it in this object so
     * later calls on the same instance use it.
     */
    public String requestSessionId() {
        Log.d(TAG, "SOAP.requestSessionId");

        // Clearing first means a failed request returns null and leaves no stale id behind.
        sessionId = null;
        try {
            SoapObject request = new SoapObject(nameSpace, "GetSessionId");
            request.addProperty("username", username);
            request.addProperty("password", password);
            request.addProperty("type", apptype);

            // Values are concatenated without escaping, giving
            // {"app_os":"Android","app_core_version":"<version>","user_agent":"<agent>","client_uid":"<id>"}.
            String tmpParams = "{";
            tmpParams = tmpParams.concat("\"app_os\"").concat(":").concat("\"").concat("Android").concat("\"").concat(",");
            tmpParams = tmpParams.concat("\"app_core_version\"").concat(":").concat("\"").concat(app_core_version).concat("\"").concat(",");
            tmpParams = tmpParams.concat("\"user_agent\"").concat(":").concat("\"").concat(userAgent).concat("\"").concat(",");
            tmpParams = tmpParams.concat("\"client_uid\"").concat(":").concat("\"").concat(deviceUniqueId).concat("\"");

            tmpParams = tmpParams.concat("}");

            request.addProperty("params", tmpParams);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = false;
            envelope.setOutputSoapObject(request);

            HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
            // Blocking network call; it must run off the main thread, which LinkedAccount does
            // through its AsyncTasks.
            androidHttpTransport.call(action, envelope);

            // A reply that is not a single primitive throws ClassCastException, which the generic
            // catch turns into ERROR and a null id.
            SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
            lastResult = SUCCESS;

            sessionId = result.toString();

        } catch (SoapFault fault) {
            String errorDesc = "SOAP.requestSessionId.SoapFault: "+ fault.faultstring + " (" + fault.faultcode + ")";
            Log.e(TAG, errorDesc);
            ErrorLog.add(errorDesc);
            lastResult = getSoapFault(fault);
        }
        catch (Exception e) {
            lastResult = ERROR;

            String errorDesc = "SOAP.requestSessionId.Error: "+ Common.formatException(e);
            Log.e(TAG, errorDesc);
            ErrorLog.add(errorDesc);
        }

        return sessionId;
    }

    /**
     * Returns the response text on success, the fault string on a SOAP fault, and null on any
     * other error, so callers must check getLastResult to tell a fault message from data.
     */
    public String getAppData(String _params) {
        Log.d(TAG, "SOAP.getAppData");

        try {
            SoapObject request = new SoapObject(nameSpace, "GetAppData");
            request.addProperty("session_id", getSessionId());
            request.addProperty("app_ident", appIdent);
            request.addProperty("params ", _params);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = false;
            envelope.setOutputSoapObject(request);

            HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
            androidHttpTransport.call(action, envelope);

            SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
            lastResult = SUCCESS;

            return result.toString();
        } catch (SoapFault fault) {
            String errorDesc = "SOAP.getAppData.SoapFault: "+ fault.faultstring + " (" + fault.faultcode + ")";
            Log.e(TAG, errorDesc);
            ErrorLog.add(errorDesc);
            lastResult = getSoapFault(fault);
            return fault.faultstring;
        } catch (Exception e) {
            String errorDesc = "SOAP.getAppData.Error: "+ Common.formatException(e);
            Log.e(TAG, errorDesc);
            ErrorLog.add(errorDesc);
            lastResult = ERROR;
            return null;
        }
    }

    /**
     * Builds params with JSONObject, so user values are escaped. The two store-id arguments must
     * be JSON array text; anything else throws JSONException, which the generic catch turns into
     * ERROR and null.
     */
    public String generateViewToken(String _folio_ident, String _digital_content_ident, String _username, String _password, String _digital_content_store_ids, String _subscription_store_ids) {
        Log.d(TAG, "SOAP.generateViewToken");

        try {
            SoapObject request = new SoapObject(nameSpace, "GenerateViewToken");
            request.addProperty("session_id", getSessionId());
            request.addProperty("folio_ident", _folio_ident);
            request.addProperty("digital_content_ident", _digital_content_ident);

            String paramsStr = "{";
            paramsStr = paramsStr.concat("\"item\":{");
            paramsStr = paramsStr.concat("\"key\":\"app_ident\",");
            paramsStr = paramsStr.concat("\"value\":\"").concat(appIdent).concat("\"");
            paramsStr = paramsStr.concat("}}");

            // This object, not the paramsStr built above, is what gets sent:
            // {"item":{"key":"app_ident","value":...},"authentication":{...},"digital_content_store_ids":[...],"subscription_store_ids":[...]}.
            JSONObject paramsObj = new JSONObject();
            JSONObject itemObj = new JSONObject();
            itemObj.put("key", "app_ident");
            itemObj.put("value", appIdent);
            paramsObj.put("item", itemObj);

            JSONObject authObj = new JSONObject();
            authObj.put("method", "users_user");
            authObj.put("username", _username);
            authObj.put("password", _password);
            paramsObj.put("authentication", authObj);

            paramsObj.putOpt("digital_content_store_ids", new JSONArray(_digital_content_store_ids));
            paramsObj.putOpt("subscription_store_ids", new JSONArray(_subscription_store_ids));

            request.addProperty("params", paramsObj.toString());

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = false;
            envelope.setOutputSoapObject(request);

            HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
            androidHttpTransport.call(action, envelope);

            SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
            lastResult = SUCCESS;

            return result.toString();
        } catch (SoapFault fault) {
            String errorDesc = "SOAP.generateViewToken.SoapFault: "+ fault.faultstring + " (" + fault.faultcode + ")";
            Log.e(TAG, errorDesc);
            ErrorLog.add(errorDesc);
            lastResult = getSoapFault(fault);
            return fault.faultstring;
        } catch (Exception e) {
            String errorDesc = "SOAP.generateViewToken.Error: "+ Common.formatException(e);
            Log.e(TAG, errorDesc);
            ErrorLog.add(errorDesc);
            lastResult = ERROR;
            return null;
        }
    }

    /**
     * _folio_ident travels only inside the params JSON; dc_id and dc_ident are separate request
     * properties.
     */
    public String generateNewVersion(String _folio_ident, String _dc_id, String _dc_ident, String _user_id) {
        Log.d(TAG, "SOAP.generateNewVersion");

        try {
            SoapObject request = new SoapObject(nameSpace, "GenerateNewVersion");
            request.addProperty("session_id", getSessionId());
            request.addProperty("dc_id", _dc_id);
            request.addProperty("dc_ident ", _dc_ident);

            // user_id is sent only when it is non-null and non-empty, so an empty string behaves
            // like an absent user.
            if (_user_id != null && _user_id.length() > 0) {
                request.addProperty("user_id ", _user_id);
            }

            String paramsStr = "{";
            paramsStr = paramsStr.concat("\"folio_ident\"").concat(":").concat("\"").concat(_folio_ident).concat("\"").concat(",");
            paramsStr = paramsStr.concat("\"app_ident\"").concat(":").concat("\"").concat(appIdent).concat("\"");
            paramsStr = paramsStr.concat("}");
            request.addProperty("params ", paramsStr);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = false;
            envelope.setOutputSoapObject(request);

            HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
            androidHttpTransport.call(action, envelope);

            SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
            lastResult = SUCCESS;

            return result.toString();
        } catch (SoapFault fault) {
            String errorDesc = "SOAP.generateNewVersion.SoapFault: "+ fault.faultstring + " (" + fault.faultcode + ")";
            Log.e(TAG, errorDesc);
            ErrorLog.add(errorDesc);
            lastResult = getSoapFault(fault);
            return fault.faultstring;
        } catch (Exception e) {
            String errorDesc = "SOAP.generateNewVersion.Error: "+ Common.formatException(e);
            Log.e(TAG, errorDesc);
            ErrorLog.add(errorDesc);
            lastResult = ERROR;
            return null;
        }
    }

    public int getLastResult() {
        return lastResult;
    }

    /**
     * The check is a case-sensitive substring test on the fault string, so any fault whose text
     * contains "Session" counts as an invalid session and leads callers to fetch a new id and
     * retry.
     */
    public int getSoapFault(SoapFault fault) {
        if (fault.faultstring.contains("Session")) {
            return INVALID_SESSION;
        } else {
            return GENERIC_SOAP_FAULT;
        }
    }

    /**
     * _access is a JSON credentials string built by the caller. On success this returns the access
     * key; on a SOAP fault it returns the fault code, not the fault string, so callers can compare
     * codes; on other errors it returns null.
     */
    public String login(String _access) {
        Log.d(TAG, "SOAP.login");

        try {
            SoapObject request = new SoapObject(nameSpace, "Login");
            request.addProperty("session_id", getSessionId());
            request.addProperty("access", _access);

            String str = "{";
            str = str.concat("\"app_ident\"").concat(":").concat("\"").concat(appIdent).concat("\"");
            str = str.concat("}");

            request.addProperty("params", str);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = false;
            envelope.setOutputSoapObject(request);

            HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
            androidHttpTransport.call(action, envelope);

            // the access key is the second element of the response
            Vector res = (Vector) envelope.getResponse();
            // If the response is not a Vector or has fewer than two elements, the exception falls
            // into the generic catch and the method returns null with ERROR.
            SoapPrimitive result = (SoapPrimitive)res.get(1);

            String access_key = result.toString();
            lastResult = SUCCESS;

            return access_key;
        } catch (SoapFault fault) {
            String errorDesc = "SOAP.login.SoapFault: "+ fault.faultstring + " (" + fault.faultcode + ")";
            Log.e(TAG, errorDesc);
            ErrorLog.add(errorDesc);
            lastResult = getSoapFault(fault);
            // LinkedAccount maps codes such as API_018-A from this value.
            return fault.faultcode;
        } catch (Exception e) {
            String errorDesc = "SOAP.login.Error: "+ Common.formatException(e);
            Log.e(TAG, errorDesc);
            ErrorLog.add(errorDesc);
            lastResult = ERROR;
            return null;
        }
    }

    /**
     * The one password fills both password_1 and password_2. Like login, this returns the fault
     * code on a SOAP fault, and LinkedAccount maps those codes, such as API_e006, to registration
     * statuses.
     */
    public String addNewsstandUser(String _email, String _password, String _authentication) {
        Log.d(TAG, "SOAP.addNewsstandUser");

        try {
            SoapObject request = new SoapObject(nameSpace, "AddNewsstandUser");
            request.addProperty("session_id", getSessionId());
            request.addProperty("app_ident", appIdent);

            // For email a@b, password p and authentication m this yields
            // {"new_user":{"email":"a@b","password_1":"p","password_2":"p"},"authentication":"m"},
            // with each value escaped by JSONObject.quote.
            String str = "{";
            str = str.concat("\"new_user\":{");
            str = str.concat("\"email\"").concat(":").concat(JSONObject.quote(_email)).concat(",");
            str = str.concat("\"password_1\"").concat(":").concat(JSONObject.quote(_password)).concat(",");
            str = str.concat("\"password_2\"").concat(":").concat(JSONObject.quote(_password));
            str = str.concat("},");
            str = str.concat("\"authentication\"").concat(":").concat(JSONObject.quote(_authentication));
            str = str.concat("}");

            request.addProperty("params", str);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = false;
            envelope.setOutputSoapObject(request);

            HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
            androidHttpTransport.call(action, envelope);

            SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
            lastResult = SUCCESS;

            return result.toString();
        } catch (SoapFault fault) {
            String errorDesc = "SOAP.addNewsstandUser.SoapFault: "+ fault.faultstring + " (" + fault.faultcode + ")";
            Log.e(TAG, errorDesc);
            ErrorLog.add(errorDesc);
            lastResult = getSoapFault(fault);
            return fault.faultcode;
        } catch (Exception e) {
            String errorDesc = "SOAP.addNewsstandUser.Error: "+ Common.formatException(e);
            Log.e(TAG, errorDesc);
            ErrorLog.add(errorDesc);
            lastResult = ERROR;
            return null;
        }
    }

    /**
     * _bookmarks is sent unchanged as player_params, and authentication always uses the users_user
     * method with the given credentials. Returns the response text, the fault string on a SOAP
     * fault, or null on other errors.
     */
    public String editionUserBookmarks(String _digitalContentIdent, String _username, String _password, String _bookmarks) {
        Log.d(TAG, "SOAP.editionUserBookmarks");

        try {
            SoapObject request = new SoapObject(nameSpace, "EditionUserBookmarks ");
            request.addProperty("session_id", getSessionId());
            request.addProperty("app_ident", appIdent);

            String tmpParams = "{";
            tmpParams = tmpParams.concat("\"authentication\"").concat(":{");
            tmpParams = tmpParams.concat("\"method\"").concat(":").concat("\"").concat("users_user").concat("\"").concat(",");
            tmpParams = tmpParams.concat("\"username\"").concat(":").concat(JSONObject.quote(_username)).concat(",");
            tmpParams = tmpParams.concat("\"password\"").concat(":").concat(JSONObject.quote(_password));
            tmpParams = tmpParams.concat("}");
            tmpParams = tmpParams.concat("}");

            request.addProperty("params", tmpParams);
            request.addProperty("player_params", _bookmarks);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = false;
            envelope.setOutputSoapObject(request);

            HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
            androidHttpTransport.call(action, envelope);

            SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
            lastResult = SUCCESS;

            return result.toString();
        } catch (SoapFault fault) {
            String errorDesc = "SOAP.editionUserBookmarks.SoapFault: "+ fault.faultstring + " (" + fault.faultcode + ")";
            Log.e(TAG, errorDesc);
            ErrorLog.add(errorDesc);
            lastResult = getSoapFault(fault);
            return fault.faultstring;
        } catch (Exception e) {
            String errorDesc = "SOAP.editionUserBookmarks.Error: "+ Common.formatException(e);
            Log.e(TAG, errorDesc);
            ErrorLog.add(errorDesc);
            lastResult = ERROR;
            return null;
        }
    }
}
