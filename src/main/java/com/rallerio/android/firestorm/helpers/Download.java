/*
 * Fetches HTTP content, either streaming it into a local file or collecting it as a string. Both
 * methods read in capacity-sized chunks, report each chunk's byte count to an optional Counter,
 * and stop early when the shared static terminate flag is set, which another thread can do to
 * abort every running transfer. Failures are logged to logcat and ErrorLog and reported through
 * the return value rather than an exception.
 */
package com.rallerio.android.firestorm.helpers;

import android.util.Log;

import com.rallerio.android.firestorm.log.ErrorLog;
import com.rallerio.android.firestorm.misc.Counter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Download {
	/**
	 * volatile so a set from another thread is seen by the read loops before their next chunk;
	 * nothing here resets it, so while it stays true each call stops before reading anything.
	 */
	public static volatile boolean terminate = false;
	private static final int NO_MORE = -1;
	private static final String SLASH = "/";
	private static final String DOT = ".";
	private static final String TEMP_SUFFIX = ".temp";
	private static final String TAG = "ED.Firestorm";
	private static final String ANAME = "Download";
	
	/**
	 * Timeouts are milliseconds: 5 s to connect and 10, 20 or 30 s per read; capacities are bytes,
	 * from 1 KB to 64 KB, sizing both the stream buffer and the read buffer.
	 */
	public static final int CONNECT_TIMEOUT = 5000;
	public static final int READ_TIMEOUT_NORMAL = 1000*10;
	public static final int READ_TIMEOUT_MEDIUM = 1000*20;
	public static final int READ_TIMEOUT_LONG = 1000*30;
	public static final int CAPACITY_SMALL = 1024*1;
	public static final int CAPACITY_MEDIUM = 1024*4;
	public static final int CAPACITY_LARGE = 1024*8;
	public static final int CAPACITY_XLARGE = 1024*64;
	
	public final static boolean downloadFromUrl(String url, String localPath, Counter cnt, int timeout, int capacity) {
		File output = new File(localPath);
		// localPath must include a folder, since its parent path is what gets created.
		File parent = new File(output.getParent());
		
		// create download folder if doesn't exist
		if (!parent.isDirectory()) parent.mkdirs();
		
		HttpURLConnection con = null;
		InputStream in = null;
		FileOutputStream outputStream = null;
		try { 
	        URL fileUrl = new URL(url);
			con = (HttpURLConnection) fileUrl.openConnection();
			
			con.setConnectTimeout(CONNECT_TIMEOUT);
			con.setReadTimeout(timeout);
			
			in = con.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(in, capacity);
			
			// Data goes to localPath plus ".temp", so the final name only appears through the
			// rename after a complete read.
			String localPathTmp = localPath.concat(TEMP_SUFFIX); 
			File tmp = new File(localPathTmp);
			
			outputStream = new FileOutputStream(tmp);
        	byte buffer[] = new byte[capacity];
			
			int count;
			while (true && !terminate) {
				count = bis.read(buffer, 0, capacity);
				if (count == NO_MORE) break;
				
				outputStream.write(buffer, 0, count);
				if (cnt != null) cnt.add(count);
			}
			outputStream.close();
			
			// the temp file only replaces the target when the download wasn't aborted; an aborted one is removed
			if (terminate) {
				tmp.delete();
				return false;
			}
			tmp.renameTo(output);
		} catch (Exception e) {
			// The message carries url and timeout so the log shows which request failed.
			String errorMessage = ANAME + ".downloadFromUrl(" + url + ")[" + timeout + "].Error: " + Common.formatException(e);
			Log.e(TAG, errorMessage);
			ErrorLog.add(errorMessage);
			
			return false;
		} finally {
			if (con != null) con.disconnect();
			try {
				if (in != null) in.close();
				if (outputStream != null) outputStream.close();
			} catch (IOException e) {
			}
		}
		
		return true;
	}
	
	/**
	 * On error the result is "err: " plus the message, so callers must check for that prefix
	 * rather than null; when terminate stops the loop, the bytes read so far come back as an
	 * ordinary result.
	 */
	public final static String getUrlResponse(String url, Counter cnt, int timeout, int capacity) {
		// bytes are decoded once at the end, so a character split between two reads stays whole
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		
		HttpURLConnection con = null;
		InputStream in = null;
		try { 
	        URL fileUrl = new URL(url);
			con = (HttpURLConnection) fileUrl.openConnection();
			
			con.setConnectTimeout(CONNECT_TIMEOUT);
			con.setReadTimeout(timeout);
			
			in = con.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(in, capacity);
			
        	byte buffer[] = new byte[capacity];
			
			int count;
			while (true && !terminate) {
				count = bis.read(buffer, 0, capacity);
				if (count == NO_MORE) break;
				
				outBytes.write(buffer, 0, count);
				
				if (cnt != null) cnt.add(count);
			}
		} catch (Exception e) {
			String output = ANAME + ".getUrlResponse(" + url + ").Error: " + Common.formatException(e);
			Log.e(TAG, output);
			ErrorLog.add(output);
			
			return "err: " + e.getMessage();
		} finally {
			if (con != null) con.disconnect();
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
		}
		
		// Always decoded as UTF-8, whatever charset the response declares.
		return new String(outBytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
