/*
 * Preference screen that shows the preferences XML in a fragment and reports which preference keys
 * changed when it closes. A listener registered in onCreate collects each changed key into a
 * comma-terminated list. finish appends "connectedAccount" when the ConnectedAccount screen
 * recorded a change, then returns the list as the "changes" extra. On opening, the screen also
 * shows the version name and build info from the launching Intent as coloured toasts.
 */
package com.rallerio.android.firestorm.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rallerio.android.firestorm.common.Const;

import ed.firestorm.lib.R;

public class Settings extends PreferenceActivity {

    private static final String ANAME = "Settings";
    private static final String TAG = "ED.Firestorm";

	/**
	 * Comma-terminated list of changed keys; after key "a" changes, then "b", then "a" again, it
	 * holds "a,b,".
	 */
	private StringBuilder changes;
	private int activityResult;

	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		activityResult = Const.ACTIVITY_RESULT_OK;
		changes = new StringBuilder();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(prefsChanged);

        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

		Intent initData = getIntent();

		String versionName = initData.getStringExtra("appVersionName");
		// For example, appBuild "42" with core version 7 gives "42 [7]"; the core version defaults
		// to 100000 when the extra is absent.
		String buildInfo = initData.getStringExtra("appBuild") + " [" + initData.getIntExtra("appCoreVersion", 100000) + "]";
		showColorfulToast(this, versionName, 0xFFFFFFFF, 0xFF33B5E5, Gravity.BOTTOM|Gravity.START, 24);

		if (buildInfo.length() > 0) {
			showColorfulToast(this, buildInfo, 0xFFFFFFFF, 0xFFFFBB33, Gravity.BOTTOM|Gravity.END, 24);
		}
    }

	protected void onStart() {
		Log.d(TAG, ANAME + ".Start");
		super.onStart();
	}

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }

	SharedPreferences.OnSharedPreferenceChangeListener prefsChanged = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			Log.d(TAG, ANAME + ".PreferenceChanged: " + key);
			// Each key is kept once by searching the collected text; a second change to "sound"
			// leaves "sound," unchanged.
			if (changes.indexOf(key) == -1) {
	     		changes.append(key.concat(","));
			}
		}
	};

    @Override
	public void finish() {
		Log.d(TAG, ANAME + ".finish");
	    Intent data = new Intent();

		String accountChanges = "";
		// If the listener already collected the key, the account check is skipped so the key is
		// not listed twice. Otherwise a stored value other than "0" (CONNECTED "1" or DISCONNECTED
		// "2") appends "connectedAccount" with no trailing comma.
		if (changes.indexOf("connectedAccount") == -1) {
			accountChanges = getActivityData("ConnectedAccount.Data", "changes").equals("0") ? "" : "connectedAccount";
		}

		data.putExtra("changes", changes.toString().concat(accountChanges));
		// activityResult stays at ACTIVITY_RESULT_OK as set in onCreate.
		setResult(activityResult, data);

	    super.finish();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, ANAME + ".ActivityResult: " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	private String getActivityData(String fileName, String key) {
		// A missing file or key yields "0", the same value as ConnectedAccount.NONE.
		return getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, "0");
	}

    private void showColorfulToast(Context context, String message, int fgColor, int bgColor, int whichCorner, int textsize) {
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		// Offsets the toast 20 pixels horizontally from the chosen bottom corner.
		toast.setGravity(whichCorner, 20, 0);

		View toastView = toast.getView();
		TextView toastMessage = toastView.findViewById(android.R.id.message);
		toastMessage.setTextSize(textsize);
		toastMessage.setTextColor(fgColor);

		toastView.setBackgroundColor(bgColor);
		toast.show();
	}
}
