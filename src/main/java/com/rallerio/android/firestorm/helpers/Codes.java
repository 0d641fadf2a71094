/*
 * Maps action names that arrive as raw strings onto the integer action codes of Const, comparing
 * the input against each known name in turn. An unmatched name yields ACTION_UNKNOWN, so callers
 * can dispatch on one integer rather than on the text.
 */
package com.rallerio.android.firestorm.helpers;

import com.rallerio.android.firestorm.common.Const;

public class Codes {
	/**
	 * raw must be non-null, since the first comparison calls equals on it; matching is exact and
	 * case-sensitive, so "View" or " view" ends in ACTION_UNKNOWN.
	 */
	public final static int translateRawAction(String raw) {
		// Names come in two styles: plain ones such as "view" or "buy", and ones prefixed "app."
		// such as "app.goBack"; the prefix is part of the key, so "goBack" alone is unknown.
		if (raw.equals("view")) {
			return Const.ACTION_VIEW;
		} else if (raw.equals("buy")) {
			return Const.ACTION_BUY;
		} else if (raw.equals("buy_product")) {
			return Const.ACTION_BUY_PRODUCT;
		} else if (raw.equals("login")) {
			return Const.ACTION_LOGIN;
		} else if (raw.equals("downloadFile")) {
			return Const.ACTION_DOWNLOAD_FILE;
		} else if (raw.equals("download")) {
			return Const.ACTION_DOWNLOAD;
		} else if (raw.equals("app.toggle_pause_download")) {
			return Const.ACTION_APP_TOGGLE_PAUSE_DOWNLOAD;
		} else if (raw.equals("app.cancel_download")) {
			return Const.ACTION_APP_CANCEL_DOWNLOAD;
		} else if (raw.equals("app.remove_downloaded_versions")) {
			return Const.ACTION_APP_REMOVE_DOWNLOADED_VERSIONS;
		} else if (raw.equals("app.settings")) {
			return Const.ACTION_APP_SETTINGS;
		} else if (raw.equals("linkPress")) {
			return Const.ACTION_LINK_PRESS;
		} else if (raw.equals("app.goBack")) {
			return Const.ACTION_APP_GO_BACK;
		} else if (raw.equals("app.getData")) {
			return Const.ACTION_APP_GET_DATA;
		} else if (raw.equals("add_to_lib")) {
			return Const.ACTION_ADD_TO_LIB;
		} else if (raw.equals("app.viewChangedNotification")) {
			return Const.ACTION_VIEW_CHANGED_NOTIFICATION;
		} else if (raw.equals("app.view.requests_run")) {
			return Const.ACTION_VIEW_REQUESTS_RUN;
		} else if (raw.equals("viewDebugIssue")) {
			return Const.ACTION_VIEW_DEBUG_ISSUE;
		} else if (raw.equals("app.itemsRevealed")) {
			return Const.ACTION_ITEMS_REVEALED;
		} else if (raw.equals("app.logoutEdUser")) {
			return Const.ACTION_LOGOUT_ED_USER;
		} else if (raw.equals("app.getLastLoginCredentials")) {
			return Const.ACTION_GET_LAST_LOGIN_CREDENTIALS;
		} else if (raw.equals("app.loginEdUser")) {
			return Const.ACTION_LOGIN_ED_USER;
		} else if (raw.equals("app.registerEdUserAndLogin")) {
			return Const.ACTION_REGISTER_ED_USER_AND_LOGIN;
		} else if (raw.equals("app.open_external_url")) {
			return Const.ACTION_OPEN_EXTERNAL_URL;
		} else if (raw.equals("app.isAppStoreEnabled")) {
			return Const.ACTION_IS_APP_STORE_ENABLED;
		} else if (raw.equals("app.openProject")) {
			return Const.ACTION_APP_OPEN_PROJECT;
		} else if (raw.equals("app.backToKiosk")) {
			return Const.ACTION_APP_BACK_TO_KIOSK;
		} else if (raw.equals("app.storage_get")) {
			return Const.ACTION_APP_STORAGE_GET;
		} else if (raw.equals("app.storage_set")) {
			return Const.ACTION_APP_STORAGE_SET;
		} else if (raw.equals("app.edition_user_bookmarks")) {
			return Const.ACTION_APP_EDITION_USER_BOOKMARKS;
		}
		
		// Reached for every name not listed above.
		return Const.ACTION_UNKNOWN;
	}
}
