/*
 * Reads up to a given number of bytes from the start of a file and returns them as text, logging
 * and returning null on any failure.
 */
package com.rallerio.android.firestorm.helpers;

import android.util.Log;

import com.rallerio.android.firestorm.log.ErrorLog;

import java.io.FileInputStream;
import java.io.InputStream;

public class Files {
	private static final String TAG = "ED.Firestorm";
	
	public static String readFileStart(String file, int outputLength) {
		String output = null;
		
		try {
			byte[] buffer = new byte[outputLength];
			InputStream inputStream = new FileInputStream(file);
			// A single read may return fewer bytes than requested, and -1 for an empty file, which
			// becomes an empty string below.
			int count = inputStream.read(buffer);
			inputStream.close();
			// only the bytes read: a shorter file leaves the rest of the buffer unfilled
			output = new String(buffer, 0, Math.max(count, 0));
		} catch (Exception e) {
			String error = "Files.readFileStart(" + file + ").Error: " + Common.formatException(e);
			Log.e(TAG, error);
			ErrorLog.add(error);
		}
		
		return output;
	}
}
