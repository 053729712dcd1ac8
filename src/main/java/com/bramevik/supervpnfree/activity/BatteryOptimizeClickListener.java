/*
 * Dialog button handler in MainActivity that opens the system screen asking to exempt this app
 * from battery optimization. MainActivity receives the outcome under its REQUEST_CHECKING code. If
 * the screen cannot be launched, a toast reports it and appConfig records that the prompt was
 * shown.
 */
package com.bramevik.supervpnfree.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.ghpurefreepremiumvpn.ghbestfaster.R;

class BatteryOptimizeClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    BatteryOptimizeClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        try {
            // This constant was added in API 23, and the lint suppression allows its use with a
            // lower minimum API level. If no activity handles the intent, startActivityForResult
            // throws and the catch below handles it.
            @SuppressLint("InlinedApi") String action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;
            String packageName = activity.getPackageName();
            Intent intent = new Intent();
            intent.setAction(action);
            // The package URI tells the settings screen which app the request is for.
            intent.setData(Uri.parse("package:" + packageName));
            activity.startActivityForResult(intent, MainActivity.REQUEST_CHECKING);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.battery_save_error, Toast.LENGTH_LONG).show();
            activity.appConfig.setBatterySaveShown();
        }
    }
}
