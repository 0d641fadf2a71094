/*
 * Integer status codes for general, storage, init, download, login, register and auth results.
 * Each area has its own band: general codes sit near zero, storage at -200000, init at 100000,
 * login and register at 200000, download at 300000 and auth at 400000.
 */
package com.rallerio.android.firestorm.common;

public class StatusCodes
{
	// general
	public static final int SUCCESS = 0;
	public static final int ERROR = -1;
	public static final int SKIP = -9;

	// storage
	public static final int STORAGE_ERROR = -200000;

	// init status codes
	public static final int INIT_SUCCESS = 100000;
	public static final int INIT_ERROR = 100001;

	// download status codes
	public static final int DOWNLOAD_UNDEFINED = 300000;
	public static final int DOWNLOAD_SUCCESS = 300001;
	public static final int DOWNLOAD_NOT_NECESSARY = 300002;
	public static final int DOWNLOAD_NO_DATA = 300003;
	public static final int DOWNLOAD_ALREADY_STARTED = 300004;
	/**
	 * Download codes below 300100 are non-failure outcomes, 3001xx are failures and 300999 marks
	 * termination.
	 */
	public static final int DOWNLOAD_ERROR = 300101;
	public static final int DOWNLOAD_UNAVAILABLE = 300102;
	public static final int DOWNLOAD_INVALID_DATA = 300103;
	public static final int DOWNLOAD_NOT_COMPLETE = 300104;
	public static final int DOWNLOAD_INVALID_URL = 300105;
	public static final int DOWNLOAD_TERMINATED = 300999;

	// login status codes
	public static final int LOGIN_SUCCESS = 200001;
	/**
	 * Login failures are 2001xx; register success is 200500, with failures at 2006xx and 2007xx.
	 */
	public static final int LOGIN_FAILED = 200101;
	public static final int LOGIN_REQUEST_ERROR = 200102;
	public static final int LOGIN_NO_ACCESS = 200103;

	// register status codes
	public static final int REGISTER_SUCCESS = 200500;
	public static final int REGISTER_FAILED = 200601;
	public static final int REGISTER_DUPLICATE = 200602;
	public static final int REGISTER_REQUEST_ERROR = 200701;

	// auth status code
	public static final int AUTH_FAILED = 400001;
}
