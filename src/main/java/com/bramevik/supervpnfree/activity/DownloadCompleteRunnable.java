/*
 * Runs after a download finishes. It first closes the dialog and clears the field so later code
 * sees no open dialog. It then offers the saved file through a FileProvider content URI in a view
 * intent for the package-archive type.
 */
package com.bramevik.supervpnfree.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ghpurefreepremiumvpn.ghbestfaster.R;

import java.io.File;

/**
 * Closes the progress dialog and hands the saved package to the installer.
 */
class DownloadCompleteRunnable implements Runnable {

	final DownloadHelper helper;
	final File file;

	DownloadCompleteRunnable(DownloadHelper helper, File file) {
		this.helper = helper;
		this.file = file;
	}

	@Override public void run() {
		if (this.helper.progressDialog != null) {
			this.helper.progressDialog.dismiss();
			this.helper.progressDialog = null;
		}
		Uri uri = FileProvider.getUriForFile(this.helper.activity,
				"com.ghpurefreepremiumvpn.ghbestfaster.fileprovider", this.file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// The read grant lets the app that handles the intent open the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			this.helper.activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this.helper.activity, R.string.download_error, Toast.LENGTH_LONG).show();
		}
	}
}
