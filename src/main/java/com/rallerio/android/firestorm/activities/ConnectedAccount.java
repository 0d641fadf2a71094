/*
 * Screen that links or unlinks a user account: it prefills the saved username, lets the user
 * verify new credentials against a SOAP hub, and lets them remove the stored account. A connect
 * starts in connectClickListener. When the typed username differs from the stored one it first
 * asks for confirmation, then goes to executeConnect, which hands the settings read by
 * loadConfiguration to a LinkedAccount task. The task's result comes back through
 * listenerOnMainEvents.onLoginResult. Each outcome is recorded twice: activityResult is returned
 * from finish, and NONE, CONNECTED or DISCONNECTED is written under "changes" in the
 * ConnectedAccount.Data preferences, which the Settings screen reads.
 */
package com.rallerio.android.firestorm.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.rallerio.android.firestorm.classes.AccountData;
import com.rallerio.android.firestorm.classes.AlertData;
import com.rallerio.android.firestorm.classes.AppAccount;
import com.rallerio.android.firestorm.common.Const;
import com.rallerio.android.firestorm.common.StatusCodes;
import com.rallerio.android.firestorm.helpers.AndroidId;
import com.rallerio.android.firestorm.helpers.Common;
import com.rallerio.android.firestorm.helpers.Connectivity;
import com.rallerio.android.firestorm.helpers.LinkedAccount;
import com.rallerio.android.firestorm.helpers.Storage;
import com.rallerio.android.firestorm.log.ErrorLog;

import ed.firestorm.lib.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectedAccount extends Activity {
	private static final int ERROR_200000 = -200000;
	private static final int ERROR_200001 = -200001;
	private static final int ERROR_200002 = -200002;
	private static final int ERROR_200003 = -200003;
	private static final int STATUS_UNDEFINED = 0;

    private static final String ANAME = "ConnectedAccount";
    private static final String TAG = "ED.Firestorm";
    /**
     * Result code passed to setResult in finish: 0 when the screen opens, 1 after a successful
     * login, 2 after a disconnect.
     */
    private int activityResult;
    /**
     * Values stored under the "changes" key; Settings treats any stored value other than "0" as an
     * account change.
     */
    public static final String NONE = "0";
	public static final String CONNECTED = "1";
	public static final String DISCONNECTED = "2";

	//Main:
	private ProgressBar mainProgressBar;
	private EditText editU, editP;
	private String uniqueDeviceId;
	private String userAgentTrailer;
	private Button bConnect, bDisconnect;
	/**
	 * Sampled once in onCreate; when it is false the connect button stays hidden for the life of
	 * the screen.
	 */
	private boolean deviceIsOnline;

	/**
	 * SOAP and hub settings filled by loadConfiguration; a non-null soapBase also marks the
	 * configuration as already loaded.
	 */
	private String currentSessionId, soapBase, soapWSDL;
	private String currentAppUser, currentAppPass, currentAppIdent, currentHubType, currentAuthMethod;
	private int appVersionCode, appCoreVersion;

	//Main Input Errors:
	private int lastError;

	//Local settings:
	private AppAccount appAccount;
	/**
	 * savedAccount is what AppAccount held when the screen opened; originalData tracks the
	 * credentials last known to be connected and is updated after a successful login, so username
	 * comparisons use the newest value.
	 */
	private AccountData savedAccount;
	private AccountData originalData;

	/**
	 * Removes the stored account after confirmation. It does nothing when the username field is
	 * empty, and it refuses with a toast when the typed username no longer matches the connected
	 * one, so only the connected account can be removed.
	 */
	OnClickListener disconnectClickListener = new OnClickListener() {
		public void onClick(View v) {

			hideKeyboard(editU);
			hideKeyboard(editP);

			if (editU.getText() != null && editU.getText().length() > 0) {

				if (originalUsernameChanged()) {
					Toast.makeText(ConnectedAccount.this, getResString(R.string.account_disconnect_invalid_user), Toast.LENGTH_SHORT).show();
				} else {

					AlertDialog alert = new AlertDialog.Builder(ConnectedAccount.this, R.style.AlertDialog).create();
					alert.setTitle(getResString(R.string.account_disconnect_title));
					alert.setMessage(getResString(R.string.account_disconnect_msg));
					alert.setCancelable(true);

					alert.setButton(DialogInterface.BUTTON_POSITIVE, getResString(R.string.Yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The fields and stored state are cleared only when
								// removeAppAccount reports success; otherwise nothing changes.
								if (appAccount.removeAppAccount()) {
									editU.setText(null);
									editP.setText(null);

									savedAccount.clear();
									originalData.clear();
									hideDisconnect(true);
									dialog.dismiss();

									// Result 2 tells the caller that the account was disconnected.
									activityResult = 2;
									saveActivityData("changes", DISCONNECTED);
								}
							}
					});
		
					alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResString(R.string.No),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
					});
		
					alert.setIcon(R.drawable.custom_app_icon_small);
					// Skips showing a dialog on an activity that is already finishing.
					if (!isFinishing()) {
						alert.show();
					}
				}
			}
		}
	};

	/**
	 * Starts verification only when both fields are non-empty. If a connected username exists and
	 * the typed one differs from it, ignoring case, the user must confirm the replacement, and the
	 * fields stay disabled until they answer. With no stored username, or the same one,
	 * executeConnect runs at once.
	 */
	OnClickListener connectClickListener = new OnClickListener() {
		public void onClick(View v) {
			hideKeyboard(editU);
			hideKeyboard(editP);

			if (editU.getText() != null && editU.getText().length() > 0 &&
				editP.getText() != null && editP.getText().length() > 0)
			{
				if (originalUsernameChanged()) {
					disableControls(true);

					AlertDialog alert = new AlertDialog.Builder(ConnectedAccount.this, R.style.AlertDialog).create();
					alert.setTitle(getResString(R.string.account_connect_title));
					alert.setMessage(getResString(R.string.account_connect_msg));
					alert.setCancelable(true);
		
					alert.setButton(DialogInterface.BUTTON_POSITIVE, getResString(R.string.Yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The fields stay disabled here; onLoginResult re-enables them
								// when verification ends.
								executeConnect();
							}
					});
		
					alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResString(R.string.No),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								disableControls(false);
								dialog.dismiss();
							}
					});
					alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							disableControls(false);
						}
					});
		
					alert.setIcon(R.drawable.custom_app_icon_small);
					if (!isFinishing()) {
						alert.show();
					}
				} else {
					executeConnect();
				}
			}
		}
	};

	/**
	 * The Alert Buttons Click Listener
	 */
	public OnMainEvents onMainEvents;
	/**
	 * Interface definition for a callback to be invoked by the Alert Dialog.
	 */
	public interface OnMainEvents {
		void onLoginResult(int result);
		void onAlertButtonClick(int button_id, DialogInterface dialog, int which);
	}

	/**
	 * The Login Listener
	 */
	private OnMainEvents listenerOnMainEvents = new OnMainEvents() {
		// Runs when the LinkedAccount task reports. It always hides the progress bar and
		// re-enables input, then shows one of four alerts. Only LOGIN_SUCCESS saves the
		// credentials, copies them into originalData, sets result 1 and clears the password field.
		// Any code other than the three known ones gets the generic processing-error message.
		public void onLoginResult(int result) {
			Log.d(TAG, ANAME + ".onLoginResult(" + result + ")");

			mainProgressBar.setVisibility(View.GONE);
			disableControls(false);
			switch (result) {
				case StatusCodes.LOGIN_SUCCESS: //"Success login"
					// The fields are read here, before editP is cleared a few lines below.
					appAccount.saveAppAccount(editU.getText().toString(), editP.getText().toString());
					originalData.u = editU.getText().toString();
					originalData.p = editP.getText().toString();
					activityResult = 1;
					saveActivityData("changes", CONNECTED);
					editP.setText(null);
					// Showing disconnect makes the newly connected account removable.
					hideDisconnect(false);
					alertTheMedia(ConnectedAccount.this,
						new AlertData(
							getResString(R.string.account_connect_title),
							getResString(R.string.account_connected_msg),
							new int[]{AlertDialog.BUTTON_NEUTRAL},
							new String[]{getResString(R.string.OK)},
							new int[]{Const.ALERT_BUTTON_CONTINUE}
						), false);
					break;

				case StatusCodes.LOGIN_FAILED: //"Invalid Credentials"
					alertTheMedia(ConnectedAccount.this,
						new AlertData(
							getResString(R.string.Login),
							getResString(R.string.invalid_credentials_msg),
							new int[]{AlertDialog.BUTTON_NEUTRAL},
							new String[]{getResString(R.string.Continue)},
							new int[]{Const.ALERT_BUTTON_CONTINUE}
						), false);
					break;

				case StatusCodes.LOGIN_NO_ACCESS: //"Access Forbidden"
					alertTheMedia(ConnectedAccount.this,
						new AlertData(
							getResString(R.string.Login),
							getResString(R.string.login_no_access),
							new int[]{AlertDialog.BUTTON_NEUTRAL},
							new String[]{getResString(R.string.Continue)},
							new int[]{Const.ALERT_BUTTON_CONTINUE}
							), false);
					break;

				default:
					alertTheMedia(ConnectedAccount.this,
						new AlertData(
							getResString(R.string.Login),
							getResString(R.string.login_processing_error),
							new int[]{AlertDialog.BUTTON_NEUTRAL},
							new String[]{getResString(R.string.Continue)},
							new int[]{Const.ALERT_BUTTON_CONTINUE}
							), false);
					break;
			}
		}
		// Only ALERT_BUTTON_FINISH closes the screen; the CONTINUE id used by every alert here
		// falls through, and the dialog simply closes.
		public void onAlertButtonClick(int buttonId, DialogInterface dialog, int which){
		switch (buttonId) {
				case Const.ALERT_BUTTON_FINISH:
					finish();
					break;
			}

		};
	};

	/**
	 * Called when the activity is first created. 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_account);
		ImageView back = findViewById(R.id.accountBack);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Each time the screen is created, the persisted "changes" value is reset to NONE, so
		// Settings sees a change only if this visit connects or disconnects.
		activityResult = 0;
		saveActivityData("changes", NONE);
		appAccount = new AppAccount(this);

		editU = findViewById(R.id.accountUsername);
		editP = findViewById(R.id.accountPass);
		savedAccount = appAccount.getAppAccount();
		originalData = new AccountData();
		// Only the username is shown; the password field always starts empty, even when a password
		// is stored.
		if (!savedAccount.empty()) {
			editU.setText(savedAccount.u);
			originalData.u = savedAccount.u;
			originalData.p = savedAccount.p;
		} else {
			editU.setText(null);
		}
		editP.setText(null);

		userAgentTrailer = getHttpUserAgentStringTrailer();
		uniqueDeviceId = AndroidId.getAndroidId(this);

		deviceIsOnline = Connectivity.deviceIsOnline(this);

		bDisconnect = findViewById(R.id.accountDisconnet);
		bDisconnect.setOnClickListener(disconnectClickListener);
		// Disconnect is offered only when an account is already saved.
		hideDisconnect(savedAccount.empty());

		bConnect = findViewById(R.id.accountConnect);
		bConnect.setOnClickListener(connectClickListener);

		bConnect.setVisibility(deviceIsOnline ? View.VISIBLE : View.GONE);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// executeConnect passes the fields set here to LinkedAccount; if parsing fails they stay
		// null.
		loadConfiguration();
		mainProgressBar = findViewById(R.id.accountProgress);
	}

	/**
	 * Called when the user(s) returns to this activity. 
	 */
	@Override
	protected void onResume() {
		// Clears the error code that alertTheMedia can append to alert messages.
		lastError = STATUS_UNDEFINED;


		super.onResume();
	}

	private boolean originalUsernameChanged() {
		// True only when a connected username exists and differs from the field ignoring case:
		// stored "Ann" against typed "ann" gives false, against "Bob" gives true, and a null
		// stored name gives false.
		return ((originalData.u != null) && !originalData.u.equalsIgnoreCase(editU.getText().toString()));
	}

	private String getResString(int resId) {
		return this.getResources().getString(resId);
	}

	private void showMainProgressBar(boolean yes) {
		mainProgressBar.setVisibility((yes) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the progress bar and starts a LinkedAccount verification with the configured SOAP
	 * parameters and the typed credentials; the finished callback is routed into
	 * listenerOnMainEvents.onLoginResult.
	 */
	private void executeConnect() {
		showMainProgressBar(true);

		LinkedAccount loginTask = new LinkedAccount(this);
		loginTask.setParamsSOAP(soapBase, soapWSDL, currentAppUser, currentAppPass, currentHubType, currentAuthMethod, appCoreVersion, currentAppIdent, userAgentTrailer, uniqueDeviceId);
		loginTask.setOnConnectFinishedListener(new LinkedAccount.VerifyFinishedListener() {
			public void onVerifyFinished(int result) {
				listenerOnMainEvents.onLoginResult(result);
			}
		});

		loginTask.verify(editU.getText().toString(), editP.getText().toString());
	}

	private boolean loadConfiguration() {
		// Parses only once: a non-null soapBase means an earlier call has already read the file.
		if (soapBase != null) { return true; }

		// Every value comes from config.content.app in the app configuration JSON: soap.url holds
		// base and wsdl, soap.hub holds username, password and type, and authentication holds
		// method.
		String json = Common.fileToString(Storage.appConfigFileName(null), false);
		try {
			JSONObject jsonObj = new JSONObject(json);
			soapBase				= jsonObj.getJSONObject("config").getJSONObject("content").getJSONObject("app").getJSONObject("soap").getJSONObject("url").getString("base");
			soapWSDL				= jsonObj.getJSONObject("config").getJSONObject("content").getJSONObject("app").getJSONObject("soap").getJSONObject("url").getString("wsdl");
			currentAppIdent			= jsonObj.getJSONObject("config").getJSONObject("content").getJSONObject("app").getString("ident");
			currentAppUser			= jsonObj.getJSONObject("config").getJSONObject("content").getJSONObject("app").getJSONObject("soap").getJSONObject("hub").getString("username");
			currentAppPass			= jsonObj.getJSONObject("config").getJSONObject("content").getJSONObject("app").getJSONObject("soap").getJSONObject("hub").getString("password");
			currentHubType			= jsonObj.getJSONObject("config").getJSONObject("content").getJSONObject("app").getJSONObject("soap").getJSONObject("hub").getString("type");

			currentAuthMethod		= jsonObj.getJSONObject("config").getJSONObject("content").getJSONObject("app").getJSONObject("authentication").getString("method");

		} catch (JSONException e) {
			// A missing key or malformed JSON is logged to both Logcat and ErrorLog, and the
			// method returns false before the version fields are set.
			final String ERROR_MSG = ANAME + ".loadConfiguration.parseJSON(1).Error: " + Common.formatException(e);
			Log.e(TAG, ERROR_MSG);
			ErrorLog.add(ERROR_MSG);
			return false;
		}

		try {
			appVersionCode = this.getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).versionCode;
		} catch (PackageManager.NameNotFoundException nnfe) {
			// Falls back to version code 1 if the package lookup fails.
			appVersionCode = 1;
		}
		appCoreVersion = getResInt(R.integer.core_version);
		return true;
	}

	private void alertTheMedia(Context context, final AlertData ad, boolean displayError) {
		// Does nothing off the main thread, because Android dialogs must be built on the UI
		// thread.
		if (!Common.thisIsMainThread()) {
			return;
		}

		AlertDialog alert = new AlertDialog.Builder(context, R.style.AlertDialog).create();

		alert.setIcon(R.drawable.custom_app_icon_small);
		alert.setTitle(ad.title);
		// The dialog cannot be cancelled, so the user has to press one of the configured buttons.
		alert.setCancelable(false);
		// When displayError is true, the text from Common.formatLastError(lastError) is appended
		// to the message.
		alert.setMessage(ad.msg.concat((displayError) ? Common.formatLastError(lastError) : ""));

		// Loops over buttonId, so buttonType and buttonCaption must be at least as long; each
		// button forwards its own id to onAlertButtonClick.
		for (int i=0; i < ad.buttonId.length; i++) {
			final int currButton = i;

			// currButton is a final copy of i, so the anonymous listener captures the index of its
			// own button.
			alert.setButton(ad.buttonType[i], ad.buttonCaption[i],
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listenerOnMainEvents.onAlertButtonClick(ad.buttonId[currButton], dialog, which);
					}
			});
		}

		if (!isFinishing()) {
			alert.show();
		}
	}

    /**
     * Sets the main events listener.
     */
	public void setOnMainEvents(OnMainEvents listener) {
		this.onMainEvents = listener;
	}

	/**
	 * Only the text fields are toggled; the buttons stay enabled.
	 */
	private void disableControls(boolean yes) {
		editU.setEnabled(!yes);
		editP.setEnabled(!yes);
	}


	private void hideDisconnect(boolean yes) {
		bDisconnect.setVisibility((yes) ? View.GONE : View.VISIBLE);
	}

    @Override
	public void finish() {
	    Log.d(TAG, ANAME + ".finish");
		Intent data = new Intent();
		// Returns activityResult (0 none, 1 connected, 2 disconnected) with an empty Intent; this
		// path runs for the back image and for the finish alert button alike.
		setResult(activityResult, data);
		super.finish();
	}

	protected void onStart() {
		Log.d(TAG, ANAME + ".Start");

		super.onStart();
	}

	private void saveActivityData(String key, String value) {
		// commit writes synchronously, so the value is stored before this method returns.
		SharedPreferences settings = getSharedPreferences(ANAME + ".Data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}

	private String getHttpUserAgentStringTrailer() {
		SharedPreferences sp = getSharedPreferences("General", Context.MODE_PRIVATE);
		// Uses the UAG value from the General preferences when present, otherwise the system
		// http.agent property; the result becomes the user-agent trailer sent with verification.
		return sp.getString("UAG", System.getProperty("http.agent"));
	}

	private void hideKeyboard(View o) {
		((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(o.getWindowToken(), 0);
	}

	private int getResInt(int resId) {
		return this.getResources().getInteger(resId);
	}
}
