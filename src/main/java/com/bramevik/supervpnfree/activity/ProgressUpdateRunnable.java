/*
 * Applies one progress report from the download to the dialog. With an unknown total of zero or
 * -1, the report is ignored and the dialog stays indeterminate. e.g. 4096 of 10000 sets max 10000
 * and progress 4096.
 */
package com.bramevik.supervpnfree.activity;

/**
 * Turns the dialog determinate once the total size is known.
 */
class ProgressUpdateRunnable implements Runnable {

	final DownloadHelper.DownloadTask task;
	final int current;
	final int total;

	ProgressUpdateRunnable(DownloadHelper.DownloadTask task, int current, int total) {
		this.task = task;
		this.current = current;
		this.total = total;
	}

	@Override public void run() {
		if (this.total > 0) {
			this.task.dialog.setIndeterminate(false);
			this.task.dialog.setMax(this.total);
			this.task.dialog.setProgress(this.current);
		}
	}
}
