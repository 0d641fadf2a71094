/*
 * Works out where the app keeps files and creates directories on demand. init must run first: it
 * stores the private root, which is internal storage, and the public root, which is external app
 * storage with internal storage as a fallback. Every path getter builds its path by concatenating
 * onto one of those roots, so calling one before init throws NullPointerException. The check
 * methods create a directory with mkdirs only when it does not exist yet.
 */
package com.rallerio.android.firestorm.helpers;

import android.content.Context;

import java.io.File;

public final class Storage {

    private static String rootDirectoryPrivate;
    private static String rootDirectoryPublic;

    /**
     * Subdirectory names under WebApp; edfonts, rq and offline match the paths built by the
     * getters below.
     */
    public static final String[] appAssetDirectories = {
            "edfonts",
            "rq",
            "data",
            "offline"
    };

    /**
     * Both roots end in "/" so the getters can append names directly. If external storage is
     * unavailable, the public root becomes the same directory as the private root.
     */
    public static void init(Context context) {
        File externalDir = context.getExternalFilesDir(null);
        rootDirectoryPublic = (externalDir == null) ? null : externalDir.getAbsolutePath().concat("/");
        if (rootDirectoryPublic == null) {
            rootDirectoryPublic = context.getFilesDir().getAbsolutePath().concat("/");
        }

        rootDirectoryPrivate = context.getFilesDir().getAbsolutePath().concat("/");
    }

    /**
     * True only after init has set both roots.
     */
    public static boolean initialized() {
        return (rootDirectoryPublic != null) && (rootDirectoryPrivate != null);
    }

    public static final String appRootDirectory() {
        return rootDirectoryPrivate;
    }

    public static final String appPublicDirectory() {
        return rootDirectoryPublic;
    }

    /**
     * Creates the private root and the log directory, which lives under the public root.
     */
    public static final void checkAppDirectories() {
        checkAppRootDirectory();
        checkDirectory(appLogDirectory());
    }

    public static final void checkAppRootDirectory() {
        File fileRoot = new File(appRootDirectory());
        if (!fileRoot.exists()) {
            fileRoot.mkdirs();
        }
    }

    /**
     * Passing null gives <root>WebApp/config.json, and passing "bak" gives
     * <root>WebApp/config.json.bak.
     */
    public static final String appConfigFileName(String _suffix) {
        return appRootDirectory().concat("WebApp").concat("/").concat("config.json").concat((_suffix == null) ? "" : ".".concat(_suffix));
    }

    public static final String appDownloadDirectory() {
        return appRootDirectory().concat("download");
    }

    public static final String appAssetsDirectory() {
        return appRootDirectory().concat("WebApp");
    }

    public static final String appOfflineIssuesRootDirectory() {
        return appAssetsDirectory().concat("/").concat("offline");
    }

    public static final String appCacheHtmlRootDirectory() {
        return appRootDirectory().concat("WebApp").concat("/").concat("rq");
    }

    public static final String appCacheFontsRootDirectory() {
        return appRootDirectory().concat("WebApp").concat("/").concat("edfonts");
    }

    public static final void checkAppDownloadDirectory() {
        File fileRoot = new File(appDownloadDirectory());
        if (!fileRoot.exists()) {
            fileRoot.mkdirs();
        }
    }

    public static final void checkDirectory(String _filePath) {
        File folder = new File(_filePath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    /**
     * Creates the parent directory of a file path, such as <root>download for
     * <root>download/x.zip, but not the file itself.
     */
    public static final void checkFileDirectory(String _filePath) {
        checkDirectory(new File(_filePath).getParent());
    }

    /**
     * Returns a relative path: "default" gives WebApp/config.json, and any other name, such as
     * staging, gives dev/staging/config.json.
     */
    public static final String appBundledConfig(String _configName) {
        String configFilename = ((_configName.equals("default")) ? "WebApp".concat("/") : "dev/".concat(_configName).concat("/")).concat("config.json");
        return configFilename;
    }

    /**
     * Built on the public root, so logs go to external storage when it is available.
     */
    public static final String appLogDirectory() {
        return appPublicDirectory().concat("log/");
    }

    public static final String appErrorLogFile() {
        return appLogDirectory().concat("errors.log");
    }

    public static final String appLogCatFile() {
        return appLogDirectory().concat("logcat");
    }

    public static final String appTracerouteFile() {
        return appLogDirectory().concat("traceroute");
    }

    /**
     * The name ends up inside the log directory, as <public>log/pivot or
     * <public>log/pivot.<suffix>.
     */
    public static final String appConfigFileNamePublic(String _suffix) {
        return appLogDirectory().concat("pivot").concat((_suffix == null) ? "" : ".".concat(_suffix));
    }
}
