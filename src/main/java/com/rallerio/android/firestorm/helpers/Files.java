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
			inputStream.read(buffer);
			inputStream.close();
			output = new String(buffer);
		} catch (Exception e) {
			String error = "Files.readFileStart(" + file + ").Error: " + Common.formatException(e);
			Log.e(TAG, error);
			ErrorLog.add(error);
		}
		
		return output;
	}
}
