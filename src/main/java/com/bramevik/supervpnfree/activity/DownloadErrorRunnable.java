/*
 * Dismisses and clears the DownloadHelper's progress dialog if one is open, then shows a long
 * download-error toast over the helper's activity.
 */
package com.bramevik.supervpnfree.activity;

import android.widget.Toast;

import com.ghpurefreepremiumvpn.ghbestfaster.R;

class DownloadErrorRunnable implements Runnable {

	final DownloadWorker task;

	DownloadErrorRunnable(DownloadWorker task) {
		this.task = task;
	}

	@Override public void run() {
		if (this.task.helper.progressDialog != null) {
			this.task.helper.progressDialog.dismiss();
			this.task.helper.progressDialog = null;
		}
		Toast.makeText(this.task.helper.activity, R.string.download_error, Toast.LENGTH_LONG).show();
	}
}
