/*
 * Shows a non-cancelable progress dialog over Intro, then starts a thread that logs completion and
 * posts back to Intro's main-thread handler. There the dialog is closed and
 * onMandatoryInitCompleted is called. run creates and shows a dialog, so it has to be called on
 * the main thread.
 */
package com.rallerio.android.firestorm.activities;

import android.app.ProgressDialog;
import android.util.Log;

import com.rallerio.android.firestorm.helpers.Common;
import com.rallerio.android.firestorm.log.ErrorLog;

import ed.firestorm.lib.R;

class MandatoryInitTasks implements Runnable {
	final Intro intro;
	MandatoryInitTasks (Intro intro) { this.intro = intro; }

	public void run() {
		final ProgressDialog dialog = new ProgressDialog(intro, R.style.AlertDialog);
		dialog.setCancelable(false);
		dialog.setMessage(intro.getResString(R.string.app_post_upgrade_msg));

		try {
			if (!intro.isFinishing()) {
				dialog.dismiss();
				dialog.show();
			}
		} catch (Exception e) {
			// A failure to show the dialog is logged and added to ErrorLog, but the completion
			// callback below still runs.
			final String ERROR_MSG = "Intro.performMandatoryInitTasks.dialog.Error: " + Common.formatException(e);
			Log.e("ED.Firestorm", ERROR_MSG);
			ErrorLog.add(ERROR_MSG);
		}

		new Thread(new Runnable() {	//Mandatory Init Tasks Thread:
			public void run() {
				Log.d("ED.Firestorm", "Intro.performMandatoryInitTasks.done");

				intro.mainThreadHandler.post(new Runnable() {	//YES, this should return to the main thread again!!
					public void run() {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}

						intro.listenerOnMainEvents.onMandatoryInitCompleted();
					}
				});
			}
		}, "").start();
	}
}
