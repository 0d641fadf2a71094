package com.rallerio.android.firestorm.helpers;

public class Codes {
	public final static int translateRawAction(String raw) {
		if (raw.equals("view")) {
			return 4;
		} else if (raw.equals("buy")) {
			return 11;
		} else if (raw.equals("buy_product")) {
			return 12;
		} else if (raw.equals("login")) {
			return 1;
		} else if (raw.equals("downloadFile")) {
			return 2;
		} else if (raw.equals("download")) {
			return 3;
		} else if (raw.equals("app.toggle_pause_download")) {
			return 5;
		} else if (raw.equals("app.cancel_download")) {
			return 6;
		} else if (raw.equals("app.remove_downloaded_versions")) {
			return 7;
		} else if (raw.equals("app.settings")) {
			return 8;
		} else if (raw.equals("linkPress")) {
			return 9;
		} else if (raw.equals("app.goBack")) {
			return 10;
		} else if (raw.equals("app.getData")) {
			return 0;
		} else if (raw.equals("add_to_lib")) {
			return 13;
		} else if (raw.equals("app.viewChangedNotification")) {
			return 14;
		} else if (raw.equals("app.view.requests_run")) {
			return 15;
		} else if (raw.equals("viewDebugIssue")) {
			return 16;
		} else if (raw.equals("app.itemsRevealed")) {
			return 17;
		} else if (raw.equals("app.logoutEdUser")) {
			return 18;
		} else if (raw.equals("app.getLastLoginCredentials")) {
			return 19;
		} else if (raw.equals("app.loginEdUser")) {
			return 20;
		} else if (raw.equals("app.registerEdUserAndLogin")) {
			return 21;
		} else if (raw.equals("app.open_external_url")) {
			return 22;
		} else if (raw.equals("app.isAppStoreEnabled")) {
			return 23;
		} else if (raw.equals("app.openProject")) {
			return 24;
		} else if (raw.equals("app.backToKiosk")) {
			return 25;
		} else if (raw.equals("app.storage_get")) {
			return 26;
		} else if (raw.equals("app.storage_set")) {
			return 27;
		} else if (raw.equals("app.edition_user_bookmarks")) {
			return 28;
		}
		
		return -1;
	}
}
