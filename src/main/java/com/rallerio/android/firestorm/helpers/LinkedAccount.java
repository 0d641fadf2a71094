/*
 * Checks or creates an account on a remote SOAP service in the background and reports an integer
 * status code to a listener. The caller supplies the connection settings through setParamsSOAP,
 * registers a listener, and then calls verify or register. Each of those starts an AsyncTask that
 * runs accountAuthenticate or accountAdd off the main thread. Those methods build a fresh SOAP
 * client for each request, reuse a session id kept on this instance, and retry once with a new
 * session if the service reports an invalid session. The string result is then mapped to a
 * StatusCodes value, which onPostExecute passes to the listener.
 */
package com.rallerio.android.firestorm.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.rallerio.android.firestorm.common.StatusCodes;

import org.json.JSONObject;

public class LinkedAccount {

    private static final String ANAME = "LinkedAccount";
    private static final String TAG = "ED.Firestorm";

    /**
     * Used only to check whether the device is online before any request is made.
     */
    Context context;

    public LinkedAccount(Context _context) {
        context = _context;
    }

    public interface VerifyFinishedListener {
        public abstract void onVerifyFinished(int result);
    }

    public interface RegisterFinishedListener {
        public abstract void onRegisterFinished(int result);
    }

    /**
     * These settings are copied into every SOAP client that is built, so setParamsSOAP must run
     * before verify or register; until then they are null and 0.
     */
    private String soapBase;
    private String soapWSDL;
    private String currentAppUser;
    private String currentAppPass;
    private String currentHubType;
    private String currentAuthMethod;
    private int appCoreVersion;
    private String currentAppIdent;
    private String userAgentTrailer;
    private String uniqueDeviceId;
    /**
     * Session id shared by login and registration on this instance. It stays null until a session
     * request succeeds, and it is replaced whenever the service reports an invalid session.
     */
    private String currentSessionId;

    private static final int ERROR_200000 = -200000;
    private static final int ERROR_200001 = -200001;
    private static final int ERROR_200002 = -200002;
    private static final int ERROR_200003 = -200003;

    private static final int STATUS_UNDEFINED = 0;

    /**
     * soapBase is used later as both the SOAP action and the namespace, and currentAuthMethod goes
     * into the login and registration payloads rather than the client.
     */
    public void setParamsSOAP(String _soapBase, String _soapWSDL, String _currentAppUser, String _currentAppPass, String _currentHubType, String _currentAuthMethod, int _appCoreVersion, String _currentAppIdent, String _userAgentTrailer, String _uniqueDeviceId)  {
        this.soapBase = _soapBase;
        this.soapWSDL = _soapWSDL;
        this.currentAppUser = _currentAppUser;
        this.currentAppPass = _currentAppPass;
        this.currentHubType = _currentHubType;
        this.currentAuthMethod = _currentAuthMethod;
        this.appCoreVersion = _appCoreVersion;
        this.currentAppIdent = _currentAppIdent;
        this.userAgentTrailer = _userAgentTrailer;
        this.uniqueDeviceId = _uniqueDeviceId;
    }

    /**
     * onPostExecute calls this without a null check, so it must be set before verify is called.
     */
    public VerifyFinishedListener listenerTaskVerifyFinishedListener;

    public void setOnConnectFinishedListener(VerifyFinishedListener listener) {
        this.listenerTaskVerifyFinishedListener = listener;
    }

    /**
     * Returns at once; the result arrives later through onVerifyFinished on the main thread.
     */
    public void verify(final String username, final String password) {
        new TaskNewsstandAuthenticate().execute(username, password);
    }

    /**
     * doInBackground does the network work on a worker thread, and onPostExecute runs on the main
     * thread, so the listener may touch the UI.
     */
    private class TaskNewsstandAuthenticate extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... cmdArr) {
            return accountAuthenticate(cmdArr[0], cmdArr[1]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            listenerTaskVerifyFinishedListener.onVerifyFinished(result);
        }
    }

    /**
     * Like the verify listener, this must be set before register, because onPostExecute calls it
     * without a null check.
     */
    public RegisterFinishedListener listenerTaskRegisterFinishedListener;

    public void setOnRegisterFinishedListener(RegisterFinishedListener listener) {
        this.listenerTaskRegisterFinishedListener = listener;
    }

    public void register(final String username, final String password) {
        new TaskNewsstandRegister().execute(username, password);
    }

    private class TaskNewsstandRegister extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... cmdArr) {
            return accountAdd(cmdArr[0], cmdArr[1]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            listenerTaskRegisterFinishedListener.onRegisterFinished(result);
        }
    }

    /**
     * Returns a StatusCodes login value and never throws for network problems, because the SOAP
     * calls catch their own errors and report them through the returned string and getLastResult.
     */
    private int accountAuthenticate(String username, String password) {
        Log.d(TAG, ANAME + ".accountAuthenticate");

        boolean deviceOnline = Connectivity.deviceIsOnline(context);
        if (deviceOnline) {
            // LOGIN_FAILED is the default, so empty credentials and unrecognised replies both end
            // up as a failed login.
            int status = StatusCodes.LOGIN_FAILED;

            if ((username.length() != 0) && (password.length() != 0)) {
                SOAP soap = new SOAP(soapBase, soapBase, soapWSDL, currentAppUser, currentAppPass, currentHubType, appCoreVersion, currentAppIdent, userAgentTrailer, uniqueDeviceId);

                // Only the first call on this instance, or a call after a failed session request,
                // asks the service for a new session id; later calls reuse the cached one.
                if (currentSessionId == null) {
                    currentSessionId = soap.requestSessionId();
                } else {
                    soap.setSessionId(currentSessionId);
                }

                // Each value is escaped with JSONObject.quote, so method m, user a"b and password
                // p give {"method":"m","username":"a\"b","password":"p"}.
                String str = "{";
                str = str.concat("\"method\"").concat(":").concat(JSONObject.quote(currentAuthMethod)).concat(",");
                str = str.concat("\"username\"").concat(":").concat(JSONObject.quote(username)).concat(",");
                str = str.concat("\"password\"").concat(":").concat(JSONObject.quote(password));
                str = str.concat("}");

                String result = soap.login(str);
                // The retry happens only once. It depends on SOAP.getSoapFault mapping a fault
                // string containing "Session" to INVALID_SESSION, and requestSessionId stores the
                // new id inside the same client before login is called again.
                if (soap.getLastResult() == SOAP.INVALID_SESSION) {
                    currentSessionId = soap.requestSessionId();
                    result = soap.login(str);
                }

                // login returns null only when it hit a non-SOAP error such as a transport failure
                // or an unexpected response shape; on a SOAP fault it returns the fault code,
                // which is compared below.
                if (result == null) {
                    status = StatusCodes.LOGIN_REQUEST_ERROR;
                } else {
                    if ((result.equals("true")) || (result.equals("1"))) {
                        status = StatusCodes.LOGIN_SUCCESS;
                    } else if (result.equals("API_018")) {
                        // status stays unchanged
                    } else if (result.equals("API_018-A")) {
                        status = StatusCodes.LOGIN_NO_ACCESS;
                    }
                }

            }

            return status;
        } else {
            return StatusCodes.LOGIN_FAILED;
        }
    }

    /**
     * Returns a StatusCodes registration value, but offline devices and empty credentials get
     * LOGIN_FAILED instead.
     */
    private int accountAdd(String username, String password) {
        Log.d(TAG, ANAME + ".accountAdd");

        boolean deviceOnline = Connectivity.deviceIsOnline(context);
        if (deviceOnline) {
            // Every branch below sets status, so this initial value is never returned.
            int status = STATUS_UNDEFINED;

            if ((username.length() != 0) && (password.length() != 0)) {
                SOAP soap = new SOAP(soapBase, soapBase, soapWSDL, currentAppUser, currentAppPass, currentHubType, appCoreVersion, currentAppIdent, userAgentTrailer, uniqueDeviceId);

                if (currentSessionId == null) {
                    currentSessionId = soap.requestSessionId();
                } else {
                    soap.setSessionId(currentSessionId);
                }

                // The same session handling as accountAuthenticate applies: reuse the cached id,
                // and request a new one and retry once if the fault reports an invalid session.
                String result = soap.addNewsstandUser(username, password, currentAuthMethod);
                if (soap.getLastResult() == SOAP.INVALID_SESSION) {
                    currentSessionId = soap.requestSessionId();
                    result = soap.addNewsstandUser(username, password, currentAuthMethod);
                }

                // Fault codes come back as result strings. API_e006 maps to duplicate, API_e001 to
                // API_e005 map to failed, and any other string is treated as a request error.
                if (result == null) {
                    status = StatusCodes.REGISTER_REQUEST_ERROR;
                } else if ((result.equals("true")) || (result.equals("1"))) {
                    status = StatusCodes.REGISTER_SUCCESS;
                } else if (result.equals("API_e006")) {
                    status = StatusCodes.REGISTER_DUPLICATE;
                } else if (result.equals("API_e001") || result.equals("API_e002") || result.equals("API_e003") || result.equals("API_e004") || result.equals("API_e005")) {
                    status = StatusCodes.REGISTER_FAILED;
                } else {
                    status = StatusCodes.REGISTER_REQUEST_ERROR;
                }
            } else {
                status = StatusCodes.LOGIN_FAILED;
            }

            return status;
        } else {
            return StatusCodes.LOGIN_FAILED;
        }
    }
}
