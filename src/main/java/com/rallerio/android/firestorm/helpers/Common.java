/*
 * Collects stateless static helpers used across the app: local file and folder handling (create,
 * copy, move, read, write, delete, list), reading bundled assets, small string conversions for
 * URLs, booleans, error codes and MD5 hex digests, dumping the system log to a file, and device
 * and thread checks. Each method works only on the paths, strings or Context it is given. Most
 * file helpers report failure through a false or null result instead of throwing, while
 * copyAssetToStorage and listAssetFiles declare IOException.
 */
package com.rallerio.android.firestorm.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.rallerio.android.firestorm.common.Const;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public final class Common {
	public static final String UTF8_BOM = "\uFEFF";
	private static final String TAG = "ED.Firestorm";
	
	public final static void nomedia(String path) {
		// The name is appended directly, so path must end with a separator: "/sdcard/app/" yields
		// "/sdcard/app/.nomedia", but "/sdcard/app" would yield "/sdcard/app.nomedia".
		String path2 = path.concat(".nomedia");
		File f2 = new File(path2);
		
		if (f2.exists()) return;
		
		try {
            f2.createNewFile();
        } catch (IOException ioe) {
           ioe.printStackTrace();
        }
	}
	
	public final static void makeSurePathExists(String path) {
		File f = new File(path);
		// path names a file, so only its parent folders are created: "/data/x/y.bin" ensures
		// "/data/x" exists.
		f = f.getParentFile();
		
		if (!f.exists()) {
			f.mkdirs();
			return;
		}
	}
	
	public final static void copyAssetToStorage(Context context, String str, String destinationPath) throws IOException {
		makeSurePathExists(destinationPath);
		
		int read;
		// str is a path inside the app's assets; the copy overwrites any existing file at
		// destinationPath.
		InputStream in = context.getAssets().open(str);
		OutputStream out = new FileOutputStream(destinationPath);
		
		// Copies in 5 KB chunks until read reports the end of the stream.
		byte[] buf = new byte[5*1024];
		read = in.read(buf);
        while(read>0){
                out.write(buf,0,read);
                read = in.read(buf);
        }
		
		out.flush();
		out.close();
		in.close();
	}
	
	public final static String fileToString(String file, Boolean newLine) {
		File f = new File(file);
		StringBuilder outString = new StringBuilder();
		
		try {
			FileInputStream fIn = new FileInputStream(f);
			// No charset is given, so bytes are decoded with the platform default.
			BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
			
			String aDataRow = "";
			while ((aDataRow = myReader.readLine()) != null) {
				// newLine must be non-null because it is unboxed; readLine strips line ends, so
				// false joins lines with nothing between them, while true ends every line,
				// including the last, with "\n".
				if (!newLine) outString.append(aDataRow); 
				else outString.append(aDataRow.concat("\n"));
			}

			myReader.close();
			fIn.close();
		} catch (IOException ex) {
			Log.e(TAG, "Common.fileToString.Error: " + ex.getMessage());
			// null, not partial text, tells callers the read failed, including when the file is
			// missing.
			return null;
		}
		
		// The mark is one char, so substring(1) removes exactly it.
		if (outString.toString().startsWith(UTF8_BOM)) {
			return outString.toString().substring(1);
		}
		
		return outString.toString();
	}
	
	public final static boolean stringToFile(String sfile, String sstring) {
		File file = new File(sfile);
		
		File parent =  file.getParentFile();
	    if (!parent.isDirectory()) {
	    	parent.mkdirs();
	    }
	    
	    try {
	        // Rebuilt from the parent and the text after the last "/", naming the same file as
	        // sfile; FileWriter replaces any existing content.
	        file = new File(parent, sfile.substring(sfile.lastIndexOf("/")+1));
	        BufferedWriter out = new BufferedWriter(new FileWriter(file));
	        
	        out.write(sstring);
	        out.close();
	    } catch (IOException e) {
	    	Log.e(TAG, "Common.stringToFile.Error: " + e.getMessage());
	    	return false;
	    }
	    
		return true;
	}
	
	public final static boolean renameFile(String oldFile, String newFile) {
		File f1 = new File(oldFile);
		File f2 = new File(newFile);
		
		// renameTo reports failure as false rather than throwing, for example when oldFile is
		// missing.
		return f1.renameTo(f2);
	}
	
	public final static int translateAppType(String raw) {
		// raw must be non-null; an unmatched type gives APP_TYPE_UNKNOWN.
		if (raw.equals("folio")) {
			return Const.APP_TYPE_FOLIO;
		} else if (raw.equals("newsstand")) {
			return Const.APP_TYPE_NEWSSTAND;
		} else if (raw.equals("multi_newsstand")) {
			return Const.APP_TYPE_MULTI_NEWSSTAND;
		} else if (raw.equals("preview")) {
			return Const.APP_TYPE_PREVIEW;
		}
		
		return Const.APP_TYPE_UNKNOWN;
	}
	
	public final static String[] listAssetFiles(Context context) throws IOException {
		AssetManager mgr = context.getAssets();
		int count = 0;
		String lv1 = "WebApp";
		String[] list = mgr.list(lv1.concat("rq"));
		for (String each: list) {
		    String lv2 = lv1.concat("/").concat(each);
		    count += mgr.list(lv2).length;
		}
		return null;
	}
	
	public final static String assetFileToString(Context context, String file) {
		StringBuilder buf = new StringBuilder();
		InputStream json = null;
		
		AssetManager am = context.getAssets();
		try {
			json = am.open(file);
			BufferedReader in = new BufferedReader(new InputStreamReader(json, "UTF-8"));
			String str;
			while ((str=in.readLine()) != null)  buf.append(str);
			
			in.close();
			json.close();
		} catch (IOException ex) {
			Log.e(TAG, "Common.assetFileToString.Error: " + ex.getMessage());
		} finally {
			try {
				// Also reached when open or reading throws, so the asset stream is released on
				// that path too.
				if (json != null) json.close();
			} catch (IOException e) {
			}
		}
		
		return buf.toString();
	}
	
	/**
	 * Recursively delete everything in {@code dirOrFile}, including
	 * {@code dirOrFile} itself.
	 */
	public static final void deleteFolderContent(File dirOrFile) {
	    // Children go first because File.delete does not remove a non-empty folder.
	    if (dirOrFile.isDirectory()) {
	        for (File child : dirOrFile.listFiles())
	        	deleteFolderContent(child);
	    }

	    dirOrFile.delete();
	}
	
	public final static boolean deleteFile(String path) {
		File f1 = new File(path);
		return f1.delete();
	}
	
	public final static boolean moveFile(String from, String to) {
		File f2 = new File(to);
		
		// renameTo does not create folders, so the target's parents are made first; it returns
		// false where the move cannot be done as a rename.
		if (!f2.getParentFile().exists()) {
			f2.getParentFile().mkdirs();
		}
		
		File f1 = new File(from);
		return f1.renameTo(f2);
	}
	
	public final static boolean fileExists(String file) {
		File f = new File(file);
		
		return f.exists();
	}
	
	public final static void getFolderContent(File srcFolder, List<String> destFolder) {
		// Depth-first, appends absolute paths of regular files only; folders are never added and
		// destFolder is not cleared first.
		if (!srcFolder.exists()) return;
		
		if (srcFolder.isDirectory()) {
			if (srcFolder.listFiles() != null) {
				for (File child: srcFolder.listFiles()) {
					getFolderContent(child, destFolder);
				}
			}
		} else {
			destFolder.add(srcFolder.getAbsolutePath());
		}
	}
	
	public final static boolean getBooleanValueIdiotProof(String value) {
    	// Only exactly "true" or "1" give true; "TRUE", "yes" or "0" give false, and value must be
    	// non-null.
    	boolean outVal = (value.equals("true") || value.equals("1"));
    	return outVal;
    }
	
	public final static String formatLastError(int error) {
		// Example: 255 becomes "\n\n[FF]"; negative ints show their two's-complement form, so -1
		// gives "[FFFFFFFF]".
		String buffer = Integer.toHexString(error);
		buffer = buffer.toUpperCase();
		buffer = "\n\n[" + buffer + "]";
		
		return buffer;
	}
	
	public final static String md5(String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance("MD5");
	        digest.reset();
	        // getBytes uses the platform default charset, so non-ASCII text hashes according to
	        // that charset.
	        digest.update(s.getBytes());
	        byte[] messageDigest = digest.digest();
	        // Create Hex String
	        int length = messageDigest.length;
	        // An MD5 digest is 16 bytes, so length << 1 reserves 32 hex characters.
	        StringBuilder hexString = new StringBuilder(length << 1);
	        int i;
	        for (i = 0; i < length; i++) {
	        	// Each byte is split into high and low nibble, each printed as a lower-case hex
	        	// digit; masking drops the sign of negative bytes, so 0xAB gives "ab".
	        	hexString.append(Character.forDigit((messageDigest[i] & 0xf0) >> 4, 16));
	        	hexString.append(Character.forDigit(messageDigest[i] & 0x0f, 16));
	        }
	            
	        return hexString.toString();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    
	    return null;
	}
	
	public static String saveLogCat() {
		FileWriter out = null;
		Process process = null;
		BufferedReader bufferedReader = null;
		try {
			String file = Storage.appLogCatFile();
			out = new FileWriter(file, false);
			
			// "-d" dumps the current log buffer and exits, so the read loop reaches the end
			// instead of following new output.
			process = Runtime.getRuntime().exec("logcat -d");
			bufferedReader = new BufferedReader(
			new InputStreamReader(process.getInputStream()));
			 
			String line = "";
			while ((line = bufferedReader.readLine()) != null) {
			    out.write(line.concat("\n"));
			}
			out.close();
			return "OK";
		} catch (Exception e) {
			// Any failure, including opening the target file, returns "ERROR: " plus the exception
			// text instead of throwing.
			return "ERROR: " + e.toString();
		} finally {
			try {
				if (out != null) out.close();
				if (bufferedReader != null) bufferedReader.close();
			} catch (IOException e) {
			}
			if (process != null) process.destroy();
		}
	}
	
	public static String formatException(Exception e) {
		String output = "[" + e.getMessage() + "]";
		output += "[" + e.toString() + "]";
		output += "[" + (e.getCause() != null ? e.getCause().getMessage() : "") + "]";
		// Yields four bracketed parts: message, toString, cause message (empty without a cause)
		// and the top stack frame (empty when there is none).
		output += "[" + ((e.getStackTrace() != null && e.getStackTrace().length > 0) ? e.getStackTrace()[0] : "") + "]";
		
		return output;
	}
	
	public final static boolean copyFile(String from, String to) {
		File f2 = new File(to);
		
		if (!f2.getParentFile().exists()) {
			f2.getParentFile().mkdirs();
		}
		
		try {	
			int read;
			InputStream in = new FileInputStream(from);
			OutputStream out = new FileOutputStream(to);
			
			// Copies in 1 KB chunks; an existing target is overwritten.
			byte[] buf = new byte[1024];
			read = in.read(buf);
	        while (read > 0) {
	                out.write(buf, 0, read);
	                read = in.read(buf);
	        }
			
			out.flush();
			out.close();
			in.close();
		} catch (Exception e) {
			Log.e(TAG, "Common.copyFile.Error: " + e.getMessage());
			
			return false;
		}
		
		return true;
	}
	
	public static String addUrlParam(String url, String param) {
	    String result;
	    
	    // A "?" already present means a query exists, so "a?b=1" plus "c=2" gives "a?b=1&c=2";
	    // param is appended as given, without encoding.
	    if (url.contains("?")) {
	        result = url.concat("&").concat(param);
	    } else {
	        result = url.concat("?").concat(param);
	    }
	    
	    return result;
	}
	
	public static boolean thisIsKindleFire() {
		// Both tests compare exact build strings; the model matches one fixed name or any model
		// beginning with "KF".
		return Build.MANUFACTURER.equals("Amazon") && 
				(Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF"));
	}
	
	
	public static boolean thisIsMainThread() {
		// A thread without a looper gets null from myLooper, so the result is false there.
		return Looper.getMainLooper().equals(Looper.myLooper());
	}
}
