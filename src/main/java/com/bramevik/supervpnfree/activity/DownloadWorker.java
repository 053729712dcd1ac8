/*
 * Runs the download off the UI thread and decides its outcome. A finished, uncanceled download
 * goes to helper.onDownloadComplete with the file. A failure deletes any partial file and posts an
 * error runnable to the UI thread. A cancellation deletes the file without an error message. The
 * task is read once at the start, so a later change of helper.downloadTask does not affect this
 * run.
 */
package com.bramevik.supervpnfree.activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Saves helper.url into the app's external files folder (or its files folder when there is none)
 * under the URL's last path segment. A cancelled download is stopped and its file deleted.
 */
class DownloadWorker implements Runnable {

	final DownloadHelper helper;

	DownloadWorker(DownloadHelper helper) {
		this.helper = helper;
	}

	@Override public void run() {
		DownloadHelper.DownloadTask task = this.helper.downloadTask;
		HttpURLConnection connection = null;
		InputStream input = null;
		OutputStream output = null;
		File file = null;
		boolean done = false;
		try {
			URL url = new URL(this.helper.url);
			connection = (HttpURLConnection) url.openConnection();
			// Any status other than 200 is thrown and ends in the error path.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			File dir = this.helper.activity.getExternalFilesDir(null);
			if (dir == null) {
				dir = this.helper.activity.getFilesDir();
			}
			file = new File(dir, new File(url.getPath()).getName());

			// getContentLength gives -1 when the length is unknown, and that -1 is passed on as
			// the total.
			int total = connection.getContentLength();
			int current = 0;
			input = connection.getInputStream();
			output = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			// Cancellation is checked before each read, so a cancel stops the loop after at most
			// one more 8192-byte buffer.
			while (!task.isCancelled() && (count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
				current += count;
				task.publishProgress(current, total);
			}
			// A cancel that lands after the last read still counts as not done.
			done = !task.isCancelled();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.helper.closeQuietly(input);
			this.helper.closeQuietly(output);
			if (connection != null) {
				connection.disconnect();
			}
		}

		// Completion is reported only after the streams are closed in finally, so the file is
		// fully written.
		if (done) {
			this.helper.onDownloadComplete(file);
			return;
		}
		if (file != null) {
			file.delete();
		}
		if (!task.isCancelled()) {
			this.helper.activity.runOnUiThread(new DownloadErrorRunnable(this));
		}
	}
}
