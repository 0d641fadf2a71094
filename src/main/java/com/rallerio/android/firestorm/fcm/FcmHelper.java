/*
 * Registers this device's Firebase Cloud Messaging token with an app backend over HTTP and
 * unregisters it again, keeping the last token the backend accepted in private SharedPreferences.
 * register() checks Play Services and compares the stored token with the current one, then starts
 * an AsyncRegister task, either at once or after one delayed retry. unregister() reloads the
 * stored token into a shared field and starts an AsyncUnregister task. That task tells the backend
 * first and only then deletes the Firebase instance and the stored token. Both tasks write their
 * progress into lastStatus and report it to the OnFcmEvents listener from onPostExecute.
 */
package com.rallerio.android.firestorm.fcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import ed.firestorm.lib.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.TimeZone;

public class FcmHelper {

	/**
	 * Registration results 100 to 103 are reported through onRegister; REGISTERED_INIT is set just
	 * before a task starts and is replaced inside it.
	 */
	public static final int REGISTERED_INIT = -1;
	public static final int REGISTERED_NOT = 100;
	public static final int REGISTERED_FCM = 101;
	public static final int REGISTERED_BACKEND = 102;
	public static final int REGISTERED_OK = 103;

	/**
	 * Returned by register() once a background registration has been started, whether at once or
	 * through the delayed retry.
	 */
	public static final int REGISTRATION_INITIATED = 400;
	public static final int REGISTRATION_DELAYED = 600;

	public static final int UNREGISTERED_INIT = -1;
	public static final int UNREGISTERED_NOT = 200;
	public static final int UNREGISTERED_FCM = 201;
	public static final int UNREGISTERED_BACKEND = 202;
	public static final int UNREGISTERED_OK = 203;

	/**
	 * These two codes, like REGISTRATION_INITIATED, come back directly from register() and never
	 * through the listener.
	 */
	public static final int NO_GOOGLE_PLAY = 500;
	public static final int REGISTERED_ALREADY = 300;

	private static final String TAG = "ED.Firestorm";
	private static final String ANAME = "FcmHelper";

	/**
	 * The activity owns the SharedPreferences lookups and hosts the Play Services error dialog.
	 * The application context supplies resources and the main looper.
	 */
	private Activity activity;
	private Context context;
	/**
	 * Shared by both background tasks: each task resets it when it starts and overwrites it as it
	 * progresses, and onPostExecute reads it.
	 */
	private int lastStatus;

	public static final String STORED_REG_ID = "fcm_reg_id";	// the key of the data stored related to registration
	public static final String PREFS_ID = "FCM";    // the name of the "Preferences" where we store data
	/**
	 * Set by register(), unregister() and AsyncRegister; AsyncUnregister sends whatever value this
	 * field holds when it runs.
	 */
	private String fcmRegistrationId;    // holder of the registration ID

	/**
	 * Request code for the Play Services error dialog; the dialog's result comes back to the
	 * activity's onActivityResult with this code.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * onPostExecute calls this listener without a null check, so it has to be set before any task
	 * finishes.
	 */
	public OnFcmEvents onFcmEvents;

	public FcmHelper(Activity activity) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
	}

    /** Sends the registration ID to your server over HTTP. */
    private boolean sendRegistrationIdToBackend(String registrationID, String appIdentifier) {
	    Log.d(TAG, ANAME + ".sendRegistrationIdToBackend");

	    // The offset is the raw zone offset in whole hours, cut toward zero: +5:30 gives 19800000
	    // / 3600000 = 5, and -3:30 gives -3. Daylight saving is not included.
	    String urlStr = this.getResString( R.string.fcm_backend_register )
		    .replace("#REGID#", registrationID)
		    .replace("#APPID#", appIdentifier)
		    .replace("#TZ#", Integer.toString( TimeZone.getDefault().getRawOffset() / 3600000));

	    URL url = null;
	    try {
		    url = new URL(urlStr);
	    } catch (MalformedURLException e) {
		    Log.e(TAG, ANAME + ".MalformedURLException (" + urlStr + "): " + e.getMessage());
		    return false;
	    }

	    HttpURLConnection urlConnection = null;
	    BufferedReader result = null;
	    try {
		    urlConnection = (HttpURLConnection) url.openConnection();
		    // The request is a plain GET. For an HTTP error status, getInputStream throws, and the
		    // catch below turns that into false.
		    result = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"), 1024);

		    String line = "";
		    String response = "";
		    // Lines are joined with their line breaks dropped, so the marker check runs over one
		    // continuous string.
		    while (( line = result.readLine()) != null) {
			    response += line;
		    }

		    // Success needs the exact marker with both ampersands; a body ending in "&ok=true"
		    // with no trailing '&' counts as failure.
		    if (! response.contains(RESPONSE_OK)) {
			    Log.w(TAG, ANAME + ".sendRegistrationIdToBackend.Response: " + response);
			    return false;
		    }
	    } catch (Exception e) {
		    Log.e(TAG, ANAME + ".sendRegistrationIdToBackend.Error: " + e.getMessage());
		    return false;
	    } finally {
		    try {
			    if (result != null) result.close();
		    } catch (IOException e) {
		    }
		    if (urlConnection != null) urlConnection.disconnect();
	    }

	    return true;
    }

	/** Sends the un-registration ID to your server over HTTP. */
	private boolean sendUnregisterToBackend(String unregisterID, String appIdentifier) {
		Log.d(TAG, ANAME + ".sendUnregisterToBackend");

		// Builds the URL the same way as registration, but from the unregister template.
		String urlStr = this.getResString( R.string.fcm_backend_unregister )
				.replace("#REGID#", unregisterID)
				.replace("#APPID#", appIdentifier)
				.replace("#TZ#", Integer.toString( TimeZone.getDefault().getRawOffset() / 3600000));

		URL url = null;
		try {
			url = new URL(urlStr);
		} catch (MalformedURLException e) {
			Log.e(TAG, ANAME + ".MalformedURLException (" + urlStr + "): " + e.getMessage());
			return false;
		}

		HttpURLConnection urlConnection = null;
		BufferedReader result = null;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
			result = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"), 1024);

			String line = "";
			String response = "";
			while (( line = result.readLine()) != null) {
				response += line;
			}

			// Uses the same marker rule as registration.
			if (! response.contains(RESPONSE_OK)) {
				Log.w(TAG, ANAME + ".sendUnregisterToBackend.Response: " + response);
				return false;
			}
		} catch (Exception e) {
			Log.e(TAG, ANAME + ".sendUnregisterToBackend.Error: " + e.getMessage());
			return false;
		} finally {
			try {
				if (result != null) result.close();
			} catch (IOException e) {
			}
			if (urlConnection != null) urlConnection.disconnect();
		}

		return true;
	}

	/** Check the device to make sure it has the Google Play Services APK. */
	public boolean isGooglePlayAvailable() {
		return checkGooglePlayServices();
	}

	/** Check the device to make sure it has the Google Play Services APK. */
	private boolean checkGooglePlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this.context);

		if (resultCode != ConnectionResult.SUCCESS) {
			// A resolvable error shows the dialog, but the method still returns false. The caller
			// has to call register() again after the user fixes Play Services.
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();

			} else {
				Log.i(TAG, ANAME + ".checkGooglePlayServices: This device is not supported.");
			}
			return false;
		}
		return true;
	}

	public void setOnFcmEventsListener(OnFcmEvents fcmEvents) {
		onFcmEvents = fcmEvents;
	}

	/** Register with FCM opening dialogs to handle Google Play Services errors */
	public int register(String appIdent) {
		Log.d(TAG, ANAME + ".register");

		if (! checkGooglePlayServices() ) {
			return FcmHelper.NO_GOOGLE_PLAY;
		}

		// Check for stored registration id.
		this.fcmRegistrationId = this.getFcmRegistrationId();
		Log.i(TAG, ANAME + ".token.saved = " + this.fcmRegistrationId);

		// Proceed right away only if there is an actual token,
		// otherwise retry once after a delay
		String actualToken = getFcmToken();
		// The handler is bound to the main looper because AsyncTask.execute must be called from
		// the UI thread, and the retry ends in registerInBackground.
		Handler mHandler  = new Handler(this.context.getMainLooper());
		if (null != actualToken) {
			Log.i(TAG, ANAME + ".token.actual = " + actualToken);
			// If the stored token already matches the current one, the backend already has it, so
			// no task is started and no callback fires.
			if (null != this.fcmRegistrationId && this.fcmRegistrationId.equals(actualToken)) {
				return FcmHelper.REGISTERED_ALREADY;
			}
			registerInBackground(appIdent);

		} else {
			Log.i(TAG, ANAME + ".token.delayed");
			// Retries only once, after 2000 ms. If the token is still null, a warning is logged,
			// no task starts and the listener is never called, even though REGISTRATION_INITIATED
			// was returned.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					String actualToken = getFcmToken();
					if (null != actualToken) {
						Log.i(TAG, ANAME + ".token.actual = " + actualToken);
						registerInBackground(appIdent);
					} else {
						Log.w(TAG, ANAME + ".token.not-ready");
					}
				}
			}, 2000);
		}

		return FcmHelper.REGISTRATION_INITIATED;
	}

	/** Registers the application with FCM servers asynchronously. */
	private void registerInBackground(String appIdent) {
		Log.i(TAG, ANAME + ".registerInBackground");

		this.lastStatus = FcmHelper.REGISTERED_INIT;
		AsyncRegister ac = new AsyncRegister();
		// Only params[0], the app identifier, is read by the task.
		String[] params = {appIdent, null, null};
		ac.execute(params);
	}


	/** Un-Registers the application with FCM servers asynchronously. */
	public void unregister(String appIdent) {
		Log.d(TAG, ANAME + ".unregister");

		// If nothing is stored, no task starts and onUnregister is never called.
		this.fcmRegistrationId = this.getFcmRegistrationId();
		if (null != this.fcmRegistrationId) {
			unregisterInBackground(appIdent);
		}
	}

	/** Gets the current registration ID for application on FCM service, if there is one. */
	public String getFcmRegistrationId() {
		SharedPreferences prefs = this.activity.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		// Returns null when nothing was stored or after removeFcmRegistrationId.
		String registrationId = prefs.getString(STORED_REG_ID, null);
		return registrationId;
	}

	/** Stores the registration ID in the application's {@code SharedPreferences}. */
	public void storeFcmRegistrationId(String registrationId) {
		final SharedPreferences prefs = this.activity.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		// commit() writes synchronously; this method is called from AsyncRegister's worker thread.
		prefs.edit().putString(STORED_REG_ID, registrationId).commit();
	}

	/** Un-Registers the application with FCM servers asynchronously. */
	public void unregisterInBackground(String appIdent) {
		Log.i(TAG, ANAME + ".unregisterInBackground");

		this.lastStatus = FcmHelper.UNREGISTERED_INIT;
		AsyncUnregister ac = new AsyncUnregister();
		String[] params = {appIdent, null, null};
		ac.execute(params);
	}

	/** Deletes the Firebase instance ID and the stored registration ID. */
	public int deregisterFCM() {
		Log.d(TAG, ANAME + ".deregisterFCM");

		// If deleting fails, the current lastStatus is returned unchanged; when called from
		// AsyncUnregister that is UNREGISTERED_BACKEND.
		int fcmStatus = this.lastStatus;
		// The stored token is removed only after the instance is deleted, so a failed delete
		// leaves the stored token in place.
		if (this.deleteFcmInstanceId()) {
			this.removeFcmRegistrationId();
			fcmStatus = FcmHelper.UNREGISTERED_OK;
		}

		return fcmStatus;
	}

	public void removeFcmRegistrationId() {
		SharedPreferences prefs = this.activity.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		prefs.edit().remove(STORED_REG_ID).commit();
	}

	/** get the registration id from firebase SDK */
	private String getFcmToken() {
		Log.i(TAG, ANAME + ".getFcmToken");

		// Can return null while Firebase has not yet generated a token; register() handles that
		// with its single delayed retry.
		return FirebaseInstanceId.getInstance().getToken();
	}

	// SHORTHANDER - for calling the string resources
	private String getResString(int resId) { return context.getResources().getString(resId); }

	// deletes the (device) Firebase Instance
	private boolean deleteFcmInstanceId(){
		try {
			// A blocking network call, so it must run off the main thread, as it does inside
			// AsyncUnregister.
			FirebaseInstanceId.getInstance().deleteInstanceId();
		} catch ( IOException e) {
			Log.e(TAG, ANAME + ".deleteFcmInstanceId.Error: " + e.getMessage());
			return false;
		}
		return true;
	}

	public void enableFcmAutoInit() {
		Log.i(TAG, ANAME + ".enableFcmAutoInit");

		try {
			// Sets the persisted setting that controls whether the messaging SDK creates a token
			// automatically.
			FirebaseMessaging.getInstance().setAutoInitEnabled(true);
		} catch (Exception e) {
			Log.e(TAG, ANAME + ".enableFcmAutoInit.Error: " + e.getMessage());
		}
	}

	public void disableFcmAutoInit() {
		Log.i(TAG, ANAME + ".disableFcmAutoInit");

		try {
			FirebaseMessaging.getInstance().setAutoInitEnabled(false);
		} catch (Exception e) {
			Log.e(TAG, ANAME + ".enableFcmAutoInit.Error: " + e.getMessage());
		}
	}

	/* *********************************************************************************************** */
	public interface OnFcmEvents {
		/**
		 * Both callbacks run on the main thread and receive one of the status codes above.
		 */
		void onRegister(int status);
		void onUnregister(int status);
	}

	/** The actual async registration with FCM into backend. */
	private class AsyncRegister extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			try {

				String appIdent = params[0];
				// Stays at REGISTERED_NOT when the stored token equals the current one at the time
				// the task runs.
				lastStatus = FcmHelper.REGISTERED_NOT;

				fcmRegistrationId = getFcmRegistrationId();
				String actual = getFcmToken();
				// Example: stored "A" and current "B" means the backend is called with "B". A
				// stored null also takes this branch.
				if (null == fcmRegistrationId || ! fcmRegistrationId.equals(actual)) {
					fcmRegistrationId = actual;
					// Remains REGISTERED_FCM if the backend call fails; nothing is stored then, so
					// a later register() tries again.
					lastStatus = REGISTERED_FCM;
					if (sendRegistrationIdToBackend(fcmRegistrationId, appIdent)) {
						// The token is stored only after the backend confirms it, so a stored
						// token always means the backend accepted it.
						storeFcmRegistrationId(fcmRegistrationId);
						lastStatus = FcmHelper.REGISTERED_BACKEND;
						lastStatus = FcmHelper.REGISTERED_OK;
					}
				}

			} catch (Exception e) {
				Log.e(TAG, ANAME + ".AsyncRegister.Error: " + e.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(String msg) {
			onFcmEvents.onRegister(lastStatus);
		}
	}

	/** The actual async un-registration FROM FCM. */
	private class AsyncUnregister extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// Notify the backend first, then delete the FCM instance
			String appIdent = params[0];
			lastStatus = FcmHelper.UNREGISTERED_NOT;
			// The backend is told first. On failure the status is UNREGISTERED_NOT and neither the
			// Firebase instance nor the stored token is touched.
			if (sendUnregisterToBackend(fcmRegistrationId, appIdent)) {
				lastStatus = FcmHelper.UNREGISTERED_BACKEND;
				lastStatus = deregisterFCM();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String msg) {
			onFcmEvents.onUnregister(lastStatus);
		}
	}

	/* GLOBALS */
	private static final String RESPONSE_OK = "&ok=true&";
}
