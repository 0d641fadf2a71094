/*
 * Wraps the app's default SharedPreferences, giving one typed getter per key with a built-in
 * fallback, plus setters for a few of them. Every read and write reopens the default preferences
 * of the stored context, so values written through one instance are seen by any other instance for
 * the same app. Writes use commit, which stores synchronously before returning, and reset wipes
 * every key in that preferences file, after which each getter reports its fallback again.
 */
package com.rallerio.android.firestorm.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ed.firestorm.lib.R;

public class AppSettings {
	/**
	 * Return codes of webViewLayerType; only the stored texts "hw" and "sw" map to the two
	 * non-default codes.
	 */
	public static final int LAYER_TYPE_DEFAULT = 0;
	public static final int LAYER_TYPE_HARDWARE = 1;
	public static final int LAYER_TYPE_SOFTWARE = 2;
	
	private static final String DEFAULT = "default";
	private static final String UNDEFINED = "undefined";
	
	Context context;
	
	public AppSettings(Context context) {
		this.context = context;
	}
	
	public final boolean useExternalBrowser() {
		// True both when the key is absent and when it holds "default"; any other stored value
		// yields false.
		return getAppSettingString("browser", DEFAULT).equals(DEFAULT);
	}
	
	private String getAppSettingString(String key, String defVal) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defVal);
	}
	
	private void setAppSettingString(String key, String val) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(key, val);
		editor.commit();
	}
	
	private boolean getAppSettingBoolean(String key, boolean defVal) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defVal);
	}
	
	private void setAppSettingBool(String key, boolean val) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(key, val);
		editor.commit();
	}
	
	public final int webViewLayerType() {
		String layerType = getAppSettingString("webViewLayerType", DEFAULT);
		
		// Example: a stored "hw" returns 1 and "sw" returns 2, while "default", a missing key or
		// any other text returns 0.
		if (layerType.equals("hw")) {
			return LAYER_TYPE_HARDWARE;
		} else if (layerType.equals("sw")) {
			return LAYER_TYPE_SOFTWARE;
		}
		
		return LAYER_TYPE_DEFAULT;
	}
	
	public final boolean clearAllData() {
		return getAppSettingBoolean("clearAllData", false);
	}
	
	public final boolean debug() {
		// Until the user stores a value, the fallback comes from the boolean resource sandbox, so
		// the build's resources decide the initial setting.
		return getAppSettingBoolean("debug", context.getResources().getBoolean(R.bool.sandbox)); //sandbox
	}
	
	public final boolean disregardIssueGenVer() {
		return getAppSettingBoolean("disregardIssueGenVer", false);
	}
	
	public final boolean webViewOutlines() {
		return getAppSettingBoolean("webViewOutlines", false);
	}
	
	public final boolean consumeItemsOnStart() {
		return getAppSettingBoolean("consumeItemsOnStart", false);
	}
	
	public final String configProfile() {
		return getAppSettingString("configProfile", DEFAULT);
	}
	
	public final boolean alwaysDownloadScreens() {
		return getAppSettingBoolean("alwaysDownloadScreens", context.getResources().getBoolean(R.bool.sandbox)); //sandbox
	}
	
	public final boolean setTextZoom100() {
		return getAppSettingBoolean("setTextZoom100", true);
	}
	
	public final void setConfigProfile(String value) {
		setAppSettingString("configProfile", value);
	}
	
	public final void setClearAllData(boolean value) {
		setAppSettingBool("clearAllData", value);
	}
	
	public final void reset() {
		// Removes every key, not only those read here, and commits at once.
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit(); 
	}
	
	public final String language() {
		return getAppSettingString("language", UNDEFINED);
	}
	
	public final void setLanguage(String value) {
		setAppSettingString("language", value);
	}
	
	public final boolean notificationsEnabled() {
		return getAppSettingBoolean("notificationsEnabled", true);
	}
	
	public final void setNotificationsEnabled(boolean value) {
		setAppSettingBool("notificationsEnabled", value);
	}
}
