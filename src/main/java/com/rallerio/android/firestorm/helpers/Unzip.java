/*
 * Extracts every entry of a ZIP file into a destination directory and reports the outcome as one
 * of the four int codes below. Entries are read in order from a ZipInputStream. Directory entries
 * go to Storage.checkDirectory; file entries first get their parent directories through
 * Storage.checkFileDirectory and are then copied in 1024-byte chunks. When no entry was read, the
 * first two bytes of the file (via Files.readFileStart) tell an empty archive from a file that is
 * not a ZIP. Any exception is logged to logcat and to ErrorLog, and yields ERROR; the streams are
 * closed either way.
 */
package com.rallerio.android.firestorm.helpers;

import android.util.Log;

import com.rallerio.android.firestorm.log.ErrorLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip {
	
	private static final String TAG = "ED.Firestorm";
	
	// RETURNS:
	//   0 - EMPTY ZIP
	//   1 - SUCCESS
	//   2 - INVALID ZIP (is not really a ZIP)
	//  -1 - ERROR
	
	public static final int EMPTY = 0;
	public static final int SUCCESS = 1;
	public static final int INVALID = 2;
	public static final int ERROR = -1;

	/**
	 * Never throws: every exception ends in the catch below and becomes ERROR.
	 */
	public static int exec(String fileNameZip, String destination) {
		Log.d(TAG, "Unzip.exec(" + fileNameZip + ")");

		int returnValue;
		FileInputStream is;
		int totalEntries = 0;
		ZipInputStream zis = null;
		BufferedOutputStream bufferOut = null;
		try {
			is = new FileInputStream(fileNameZip);
			zis = new ZipInputStream(is);
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;
			String destinationPath = new File(destination.concat("/")).getCanonicalPath();
			// The trailing separator stops a sibling from passing the prefix test, e.g.
			// destination "/data/out" gives prefix "/data/out/", so "/data/outside/x" is rejected.
			String destinationPrefix = destinationPath.endsWith(File.separator)
					? destinationPath : destinationPath + File.separator;
			while ((ze = zis.getNextEntry()) != null) {
				totalEntries++;
				// The output path is built from the raw destination string, while only the
				// canonical forms are compared.
				String filename = destination.concat("/").concat(ze.getName());
				String entryPath = new File(filename).getCanonicalPath();
				// An entry such as "../x" canonicalizes outside the prefix; the exception is
				// caught below, so the result is ERROR and entries already written stay on disk.
				if (!entryPath.equals(destinationPath) && !entryPath.startsWith(destinationPrefix)) {
					zis.close();
					throw new IllegalStateException("Entry outside destination: " + ze.getName());
				}
				if (ze.isDirectory()) {
					Storage.checkDirectory(filename);
				} else {
					Storage.checkFileDirectory(filename);
					FileOutputStream fout = new FileOutputStream(filename);
					bufferOut = new BufferedOutputStream(fout);
					// read returns -1 at the end of the current entry, not at the end of the
					// archive.
					while ((count = zis.read(buffer)) != -1) {
			    		bufferOut.write(buffer, 0, count);
			    	}
			    	zis.closeEntry();
			    	bufferOut.close();
			    	fout.close();
				}
			}
			zis.close();
			// ZipInputStream yields no entries both for a zero-entry archive and for non-ZIP
			// bytes, so the file header decides between EMPTY and INVALID.
			if (totalEntries > 0) {
				returnValue = SUCCESS;
			} else {
				String header = Files.readFileStart(fileNameZip, 2);
				if (header.equals("PK")) {
					Log.w(TAG, "Unzip.exec(" + fileNameZip + ").Warning: Empty ZIP");
					returnValue = EMPTY;
				} else {
					Log.w(TAG, "Unzip.exec(" + fileNameZip + ").Warning: Invalid ZIP");
					returnValue = INVALID;
				}
			}
		} catch(Exception exception) {
			String errorMessage = "Unzip.exec(" + fileNameZip + ").Error: " + Common.formatException(exception);
			Log.e(TAG, errorMessage);
			ErrorLog.add(errorMessage);
			returnValue = ERROR;
		} finally {
			// on an error the archive and the entry being written are still open
			try {
				if (bufferOut != null) bufferOut.close();
				if (zis != null) zis.close();
			} catch (IOException e) {
			}
		}

		return returnValue;
	}

}
