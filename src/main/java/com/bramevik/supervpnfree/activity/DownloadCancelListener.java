/*
 * Cancels the current download when the progress dialog is canceled. With no task set, it does
 * nothing.
 */
package com.bramevik.supervpnfree.activity;

import android.content.DialogInterface;

class DownloadCancelListener implements DialogInterface.OnCancelListener {

	final DownloadHelper helper;

	DownloadCancelListener(DownloadHelper helper) {
		this.helper = helper;
	}

	@Override public void onCancel(DialogInterface dialog) {
		if (this.helper.downloadTask != null) {
			this.helper.downloadTask.cancel();
		}
	}
}
