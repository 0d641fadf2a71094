/*
 * Appends timestamped, tab-separated lines to the app's error log file, whose path comes from
 * Storage.appErrorLogFile. Write failures are only reported to logcat and are never thrown to the
 * caller.
 */
package com.rallerio.android.firestorm.log;

import android.util.Log;

import com.rallerio.android.firestorm.helpers.Storage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ErrorLog {
	
	private static final String TAG = "ED.Firestorm";

	public static final void add(String message) {
		String path = Storage.appErrorLogFile();
		File file = new File(path);
		// Once the file exceeds 10000 bytes it is deleted, so the log restarts with just the new
		// line.
		if (file.length() > 10000) {  // >10KB
			file.delete();
		}
		FileWriter fstream = null;
		try	{
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");
			fstream = new FileWriter(path, true);
			String line = formatter.format(new Date()) + "\t" + message + "\n";
			fstream.write(line);
			fstream.close();
		}
		catch (IOException ioException){
			Log.e(TAG, "ErrorLog.Error: " + ioException.getMessage());
		}
		finally {
			// a failed write skips the close above
			try {
				if (fstream != null) fstream.close();
			} catch (IOException e) {
			}
		}
	}
	
}
