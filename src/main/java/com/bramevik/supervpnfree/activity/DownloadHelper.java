/*
 * Runs a download from url on a new thread behind a cancelable progress dialog that starts out
 * indeterminate. startDownload replaces any earlier dialog, binds a fresh DownloadTask to the new
 * one and starts DownloadWorker with this helper. Progress reaches the dialog through
 * DownloadTask.publishProgress and the handler. onDownloadComplete moves completion onto the UI
 * thread.
 */
package com.bramevik.supervpnfree.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;

import com.ghpurefreepremiumvpn.ghbestfaster.R;

import java.io.Closeable;
import java.io.File;

public class DownloadHelper {

	Activity activity;
	String url;
	/**
	 * Bound to the looper of the thread that builds the helper, so progress posted from the worker
	 * thread runs on that thread.
	 */
	private Handler handler = new Handler();
	ProgressDialog progressDialog;
	DownloadTask downloadTask = null;

	public static interface CancelListener {

	}

	class DownloadTask implements CancelListener {

		private boolean cancelled = false;
		ProgressDialog dialog;

		private DownloadTask(ProgressDialog dialog) {
			this.dialog = dialog;
		}

		public void cancel() {
			this.cancelled = true;
		}

		public boolean isCancelled() {
			return this.cancelled;
		}

		public void publishProgress(int current, int total) {
			// No update is posted when the task was made without a dialog, whatever the counts.
			if (this.dialog != null) {
				handler.post(new ProgressUpdateRunnable(this, current, total));
			}
		}
	}

	final void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public DownloadHelper(Activity activity, String url) {
		this.activity = activity;
		this.url = url;
	}

	final void onDownloadComplete(File downloadFile) {
		this.activity.runOnUiThread(new DownloadCompleteRunnable(this, downloadFile));
	}

	public void startDownload() {
		// A repeated call closes the earlier dialog so only the newest one stays on screen, while
		// the earlier DownloadTask keeps its own reference.
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
		this.progressDialog = new ProgressDialog(this.activity);
		this.downloadTask = new DownloadTask(this.progressDialog);

		this.progressDialog.setMessage(this.activity.getString(R.string.downloading));
		this.progressDialog.setIndeterminate(true);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.progressDialog.setCanceledOnTouchOutside(false);
		this.progressDialog.setCancelable(true);
		this.progressDialog.setOnCancelListener(new DownloadCancelListener(this));
		this.progressDialog.show();

		Thread thread = new Thread(new DownloadWorker(this));
		thread.start();
	}

}
