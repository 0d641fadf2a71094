/*
 * Reads the device's ANDROID_ID string from the secure system settings through the context's
 * content resolver.
 */
package com.rallerio.android.firestorm.helpers;

import android.content.Context;
import android.provider.Settings;

public class AndroidId {
	public static final String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
