/*
 * Drives the main screen of a VPN client: a splash, then a timed checking screen, then the connect
 * panel, whose button and status text mirror the state reported by a bound VpnStateService.
 * Account data held in AppSettings decides which ads load, which VIP countdown runs and how the
 * drawer header looks. That data is refreshed by server calls that load locations, complete Google
 * sign-in, and apply or recover Play purchases. One main-thread Handler runs the splash, checking
 * and VIP timers and the deferred connect. Connecting goes through VpnService.prepare, so a system
 * consent screen may come before CharonVpnService receives the chosen location id.
 */
package com.bramevik.supervpnfree.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.ghpurefreepremiumvpn.ghbestfaster.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.bramevik.supervpnfree.activity.ads.InterstitialAdManager;
import com.bramevik.supervpnfree.activity.ads.NativeAdController;
import com.bramevik.supervpnfree.activity.billing.BillingManager;
import com.bramevik.supervpnfree.activity.adapter.DrawerMenuAdapter;
import com.bramevik.supervpnfree.activity.drawer.DrawerMenuListener;
import com.bramevik.supervpnfree.activity.ui.ConnectButton;
import com.bramevik.supervpnfree.logic.CharonVpnService;
import com.bramevik.supervpnfree.logic.VpnStateService;
import core.vpn.common.api.ApiCallback;
import core.vpn.common.api.ApiClient;
import core.vpn.common.api.ApiRequest;
import core.vpn.common.api.ApiResult;
import core.vpn.common.model.AppSettings;
import core.vpn.common.model.ConfigResponse;
import core.vpn.common.model.LocationInfo;
import core.vpn.common.model.UpdateInfo;
import core.vpn.common.model.UserAccount;
import core.vpn.common.util.AppInfoUtil;
import core.vpn.common.util.DebugLog;
import core.vpn.common.util.DeviceInfoUtil;
import core.vpn.common.util.FlagUtil;
import core.vpn.common.util.StringUtil;
import core.vpn.common.util.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class MainActivity extends BaseActivity implements DrawerMenuListener{

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; each
     * launched screen needs its own value so that its result reaches the right branch there.
     */
    private static final int REQUEST_VPN = 103;
    private static final int REQUEST_UPDATE = 104;
    private static final int REQUEST_AUTH = 105;
    private static final int REQUEST_PRODUCT = 106;
    private static final int REQUEST_ABOUT = 107;
    private static final int REQUEST_SMART_RETURN = 108;
    static final int REQUEST_LOCATION = 109;
    static final int REQUEST_CHECKING = 110;
    private static final int REQ_GOOGLE_SIGN_IN = 111;
    private static final int REQ_GOOGLE_PURCHASE_SIGNIN = 112;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView drawerList;
    private Animation connectAnimation;
    /**
     * The three wrappers are shown one at a time: showLoadingWrapper, showRetryWrapper and
     * showMainWrapper each make one visible and hide the other two.
     */
    private LinearLayout loadingWrapper, mainWrapper, retryWrapper;
    private View connectWrapper;
    AppSettings appConfig;
    /**
     * Working copy of the server locations. updateLocations empties and refills this same list,
     * and lookups on it (indexOf, contains) match entries through LocationInfo.equals.
     */
    private List<LocationInfo> locations = Collections.synchronizedList(new ArrayList<LocationInfo>());
    /**
     * Id used by the latest connect attempt; prepareVpn sets it, and the runnable posted by
     * connectVpnSelected sets it again.
     */
    private String selectedLocation;

    private ImageView countryFlag;
    private TextView countryText;
    private TextView smartRouteText;
    private ViewGroup topAdWrapper;
    private ViewGroup adWrapper;
    private View smartRouteWrapper;
    private LinearLayout selectLocationView;
    private View shareView;
    private ConnectButton connectButton;
    private TextView adText;
    DrawerMenuAdapter drawerAdapter;

    /**
     * Becomes true once the continue step of the checking flow has been offered by this activity
     * instance; onCreate resets it, and while it is true showHomeAfterCheck goes straight to the
     * connect panel.
     */
    private boolean checkingShown = false;
    /**
     * Filled by updateSaveLimits from the account type; free accounts use server values and every
     * other type gets fixed values.
     */
    int pingMs = 0;
    int pingLimit = 0;
    /**
     * True from onCreate until the end of the first onStart, so that first onStart skips the
     * re-check screen; only later starts after a stop can show it again.
     */
    private boolean resumedFromStop = false;
    private View splashView;
    private View checkingView;
    private View checkingContinueView;
    private Button checkingContinueButton;
    private int sessionCounter = -1;
    private TextView statusText;
    private TextView vipStatusText;
    TextView vipTimerText;
    private TextView noticeText;
    private View noticeWrapper;
    /**
     * Status text colours read once in onCreate; only the connected state uses connectedColor, and
     * every other state uses disconnectedColor.
     */
    private int connectedColor, disconnectedColor;
    private AlertDialog shareDialog;
    private AlertDialog rateDialog;
    private AlertDialog updateDialog;
    private int screenHeight;
    private AlertDialog smartRouteDialog;
    private Button purchaseButton;
    private AlertDialog purchaseDialog;
    private ProgressDialog progressDialog;
    AlertDialog batteryTipDialog;
    AlertDialog batterySaveDialog;
    /**
     * Set at the very end of onDestroy; dialog builders and network or billing callbacks check it
     * so that late results do not show UI on a finished activity.
     */
    private boolean destroyed;
    private AdView bannerAd;
    private NativeAdController nativeAdPanel;
    /**
     * Interstitial shown around connect and disconnect; initAdsAndPanel replaces it unless the
     * current one is still loading or already loaded.
     */
    InterstitialAdManager connectAdPanel;
    private SignInButton signInButton;
    private View loginWrapper;
    private GoogleSignInClient googleSignInClient;
    private View logoutWrapper;
    private TextView signOutText;
    private TextView headerUsername;
    private TextView headerVipStatus;
    private TextView headerVipTime;
    private TextView headerRecoverText;
    private ImageView headerIcon;

    /**
     * Null until the binding made in onCreate completes, and null again after
     * onServiceDisconnected; the listener registered on it triggers refreshVpnState.
     */
    VpnStateService vpnService;
    /**
     * Created last in onCreate by initAccountSync; reloadConfig does nothing while this is still
     * null.
     */
    BillingManager payment;

    /**
     * Looks up the main-panel views and wires their clicks. It reads appConfig, so it must run
     * after onCreate has loaded the settings. The location row starts hidden.
     */
    private void initViews() {

        loadingWrapper = findViewById(R.id.loading_wrapper);
        mainWrapper = findViewById(R.id.main_wrapper);
        retryWrapper = findViewById(R.id.retry_wrapper);
        connectWrapper = findViewById(R.id.connectWrapper);

        countryFlag = findViewById(R.id.imgActionFlag);
        countryText = findViewById(R.id.textCountry);
        statusText = findViewById(R.id.textStatus);
        smartRouteText = findViewById(R.id.smartRouteStatus);
        vipStatusText = findViewById(R.id.vipStatusTxt);
        vipTimerText = findViewById(R.id.vipTimerTxt);
        connectButton = findViewById(R.id.btnConnectCommon);

        selectLocationView = findViewById(R.id.selectLocation);
        selectLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking a location requires a signed-in account; otherwise Google sign-in starts
                // in its plain mode, which does not open the product screen afterwards.
                if (appConfig.getUserAccount().isSignedIn()) {
                    Intent intent = new Intent(MainActivity.this, LocationActivity.class);
                    startActivityForResult(intent, REQUEST_LOCATION);
                } else {
                    startSignIn(false);
                }
            }
        });
        selectLocationView.setVisibility(View.GONE);

        purchaseButton = findViewById(R.id.btnPurchase);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPurchaseDialog();
            }
        });
        noticeText = findViewById(R.id.txtNotice);
        noticeWrapper = findViewById(R.id.txtNoticeWrapper);

        // The purchase button is hidden while the server has purchasing turned off;
        // hideRecoverViews repeats the same check later in onCreate.
        if (!appConfig.isPurchaseEnabled()) {
            purchaseButton.setVisibility(View.GONE);
        }

        smartRouteWrapper = findViewById(R.id.smartRouteWrapper);
        smartRouteWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SmartRouteActivity.class);
                startActivityForResult(intent, REQUEST_SMART_RETURN);
            }
        });
    }

    /**
     * Starts CharonVpnService with only the start-only flag and no location; the auto-connect path
     * uses this before its delayed prepareVpn.
     */
    private void startVpnService() {
        Intent intent = new Intent(this, CharonVpnService.class);
        intent.putExtra(CharonVpnService.KEY_START_ONLY, true);

        startService(intent);
    }

    /**
     * Starts CharonVpnService with the fake-mode flag instead of a location.
     */
    final void startFakeVpnService() {
        Intent intent = new Intent(this, CharonVpnService.class);
        intent.putExtra(CharonVpnService.KEY_FAKE_MODE, true);

        startService(intent);
    }

    /**
     * Shows the interstitial only when one is loaded and the account is free (VIP type 0). It also
     * stamps connectStartTime, which onStart compares against so that coming back within 120000 ms
     * of an ad does not bring up the checking screen again.
     */
    final void showConnectAd() {
        if (connectAdPanel != null && connectAdPanel.isLoaded()
                && appConfig.getUserAccount().getVipType() == 0) {
            connectStartTime = Calendar.getInstance().getTimeInMillis();
            connectAdPanel.showAd();
        }
    }

    /**
     * Replaces any showing progress dialog with a new indeterminate, non-cancelable one, so
     * progressDialog tracks at most one; dismissProgress closes it. After destroy, only the old
     * dialog is closed and no new one is created.
     */
    private void showLoadingDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (destroyed) return;

        progressDialog = ProgressDialog.show(MainActivity.this, getString(R.string.loading), getString(R.string.loading), true, false);
    }


    private void showRetryWrapper() {
        loadingWrapper.setVisibility(View.GONE);
        retryWrapper.setVisibility(View.VISIBLE);
        mainWrapper.setVisibility(View.GONE);
    }

    private void showMainWrapper() {
        loadingWrapper.setVisibility(View.GONE);
        retryWrapper.setVisibility(View.GONE);
        mainWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * The native ad controller is created in every case so onDestroy can release it, but ads are
     * loaded only when native ads are enabled and the account is free.
     */
    private void initAdWidgets() {
        nativeAdPanel = new NativeAdController(this, adWrapper);
        UserAccount account = appConfig.getUserAccount();
        if (appConfig.isNativeEnabled() && account.getVipType() == 0) {
            nativeAdPanel.load();
        }
    }

    /**
     * The banner is created only for free accounts with banners enabled, so otherwise bannerAd
     * stays null, which onDestroy checks before destroying it.
     */
    private void initTopAd() {
        UserAccount account = appConfig.getUserAccount();
        if (appConfig.isBannerEnabled() && account.getVipType() == 0) {
            bannerAd = new AdView(this, getResources().getString(R.string.facebook_top_1), AdSize.BANNER_HEIGHT_50);
            topAdWrapper.addView(bannerAd);
            bannerAd.loadAd();
        }
    }

    /**
     * Called from onCreate and again from onStart when the checking screen returns after a stop.
     */
    final void initAdsAndPanel() {
        // an interstitial that is still loading or already loaded is kept
        if (connectAdPanel != null && (connectAdPanel.isLoading() || connectAdPanel.isLoaded())) {
            return;
        }

        UserAccount account = appConfig.getUserAccount();

        // The manager is created even when loading is switched off, so prepareVpn and
        // disconnectVpn can call isLoaded on it without a null check.
        connectAdPanel = new InterstitialAdManager(this);

        if (appConfig.isInterstitialEnabled() && account.getVipType() == 0) {
            connectAdPanel.loadFirstAd();
        }
    }

    /**
     * Puts the UI into the connecting state first, then posts the start request for
     * selectedLocation.
     */
    private void connectVpn() {
        showConnecting();
        connectVpnSelected(selectedLocation);
    }

    /**
     * A purchase dialog already on screen is left as it is; a stale, hidden one is dismissed and
     * dropped before a new one is built. Confirming leads to the product screen or to sign-in in
     * purchase mode.
     */
    private void showPurchaseDialog() {
        if (purchaseDialog != null && purchaseDialog.isShowing()) {
            return;
        }

        if (purchaseDialog != null) {
            purchaseDialog.dismiss();
            purchaseDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.buy)
                .setMessage(R.string.vip_timer_free);
        builder.setPositiveButton(R.string.buy_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                openProductOrSignIn(true);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        purchaseDialog = builder.show();
    }

    /**
     * Hides the share view and the purchase button when purchasing is off; each is null-checked
     * because this can run before the view is assigned.
     */
    private void hideRecoverViews() {
        if (!appConfig.isPurchaseEnabled()) {
            if (shareView != null) {
                shareView.setVisibility(View.GONE);
            }
            if (purchaseButton != null) {
                purchaseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The dialog is not cancelable. Only the rate button marks the app as rated, so cancelling
     * leaves the prompt eligible on a later qualifying launch.
     */
    private void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.rate_title)
                .setMessage(R.string.rate_msg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.menu_rate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                appConfig.setRated();
                openMarket();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        rateDialog = builder.show();
    }

    /**
     * Same reuse rule as showPurchaseDialog: a visible dialog is kept, and a hidden stale one is
     * replaced. Its positive button opens the smart route settings screen.
     */
    private void showSmartRouteDialog() {
        if (smartRouteDialog != null && smartRouteDialog.isShowing()) {
            return;
        }

        if (smartRouteDialog != null) {
            smartRouteDialog.dismiss();
            smartRouteDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.smart_route)
                .setMessage(R.string.smart_route_message);
        builder.setPositiveButton(R.string.smart_route_set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(MainActivity.this, SmartRouteActivity.class);
                startActivityForResult(intent, REQUEST_SMART_RETURN);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        smartRouteDialog = builder.show();
    }

    /**
     * Returns true unless the system reports the app as exempt from battery optimization. Below
     * Android M, or if the query throws, the result stays true.
     */
    private boolean isBatteryOptimized() {
        boolean optimized = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                boolean isIgnoring = powerManager.isIgnoringBatteryOptimizations(getPackageName());
                optimized = !isIgnoring;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return optimized;
    }

    /**
     * The click listener is cleared so the button does nothing while the tunnel comes up; the
     * connected, error and idle states each install their own listener.
     */
    private void showConnecting() {
        statusText.setText(R.string.vpn_connecting);
        statusText.setTextColor(disconnectedColor);

        connectButton.setConnectingState();
        startConnectAnimation();

        connectButton.setOnClickListener(null);
    }

    /**
     * In the connected state a tap on the button disconnects.
     */
    private void showConnected(boolean usingSmartRoute) {
        statusText.setText(R.string.vpn_connected);
        statusText.setTextColor(connectedColor);

        stopConnectAnimation();
        connectButton.setConnectedState();

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnectVpn();
            }
        });
    }

    private void showDisconnecting() {
        statusText.setText(R.string.vpn_disconnecting);
        statusText.setTextColor(disconnectedColor);

        connectButton.setDisconnectingState();
        startConnectAnimation();

        connectButton.setOnClickListener(null);
    }

    /**
     * Asks the service to disconnect before showing the error state. A tap only resets the UI to
     * idle and does not reconnect.
     */
    private void showError() {
        if (vpnService != null) {
            vpnService.disconnect();
        }

        statusText.setText(R.string.vpn_error);
        statusText.setTextColor(disconnectedColor);

        stopConnectAnimation();
        connectButton.setErrorState();

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIdle();
            }
        });
    }

    /**
     * The idle state is the only one whose button starts a connection, through onConnectRequested.
     */
    private void showIdle() {
        statusText.setText(R.string.vpn_idle);
        statusText.setTextColor(disconnectedColor);

        stopConnectAnimation();
        connectButton.setIdleState();

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConnectRequested();
            }
        });
    }


    /**
     * The dialog is marked as shown as soon as it appears, whichever button is pressed. The share
     * sheet is launched with REQUEST_ABOUT, whose handler in onActivityResult restarts this
     * activity on RESULT_OK.
     */
    private void showShareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.share_to_friend)
                .setMessage(R.string.share_msg);
        builder.setCancelable(false);
        final String shareText = getString(R.string.share_content);
        builder.setPositiveButton(R.string.menu_share, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent().setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText);
                startActivityForResult(intent, REQUEST_ABOUT);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        shareDialog = builder.show();
        appConfig.setShareShown();
    }

    /**
     * Picks the location, then asks the system for VPN consent. A non-null prepare intent means
     * consent is missing: the consent screen opens, and on RESULT_OK onActivityResult calls this
     * again, when prepare returns null and the connect goes ahead. With no locations at all, only
     * a toast is shown.
     */
    private void prepareVpn() {
        selectedLocation = getSelectedLocation();
        if (selectedLocation != null) {
            Intent prepareIntent;
            try {
                prepareIntent = VpnService.prepare(this);
            } catch (Exception e) {
                Toast.makeText(this, R.string.error_vpn_support, Toast.LENGTH_LONG).show();
                return;
            }
            if (prepareIntent != null) {
                try {
                    startActivityForResult(prepareIntent, REQUEST_VPN);
                } catch (Exception e) {
                    Toast.makeText(this, R.string.error_vpn_support, Toast.LENGTH_LONG).show();
                }
            } else {
                // The interstitial is shown just before connecting, in the same step, so the ad
                // and the connect request start together.
                if (connectAdPanel.isLoaded()) {
                    showConnectAd();
                }
                connectVpn();
            }
            return;
        }
        Toast.makeText(this, R.string.select_location_first, Toast.LENGTH_SHORT).show();
    }

    private void showLoadingWrapper() {
        loadingWrapper.setVisibility(View.VISIBLE);
        retryWrapper.setVisibility(View.GONE);
        mainWrapper.setVisibility(View.GONE);
    }

    /**
     * When the manufacturer string contains one of five known names, the dialog points to that
     * vendor's own startup or power manager screen with a matching message; other devices get the
     * general settings screen. The opt-out is saved only when the box is ticked, and the dialog
     * cannot be cancelled.
     */
    private void showBatteryTipDialog() {
        if (batteryTipDialog != null) {
            batteryTipDialog.dismiss();
            batteryTipDialog = null;
        }

        if (appConfig.isBatteryAlertShown()) {
            return;
        }

        // Matching uses substrings of the lowercased manufacturer name, so the order of the
        // branches decides which entry wins if several match.
        String phoneType = DeviceInfoUtil.getManufacturer().toLowerCase();
        String pkg = null;
        final String activity;
        int msg = R.string.battery_save_msg;

        if (phoneType.contains("huawei")) {
            pkg = "com.huawei.systemmanager";
            // On Android O and later, a different startup-management screen in the same package is
            // targeted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity = "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity";
            } else {
                activity = "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity";
            }
            msg = R.string.hua_wei_alert_msg;
        } else if (phoneType.contains("xiaomi")) {
            pkg = "com.miui.powerkeeper";
            activity = "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity";
            msg = R.string.xiaomi_alert_msg;
        } else if (phoneType.contains("vivo")) {
            pkg = "com.iqoo.secure";
            activity = "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity";
            msg = R.string.vivo_alert_msg;
        } else if (phoneType.contains("oppo")) {
            pkg = "com.coloros.oppoguardelf";
            activity = "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity";
            msg = R.string.oppo_alert_msg;
        } else if (phoneType.contains("samsung")) {
            pkg = "com.samsung.android.sm_cn";
            activity = "com.samsung.android.sm.ui.ram.AutoRunActivity";
            msg = R.string.samsung_alert_msg;
        } else {
            activity = null;
        }

        // An explicit component is used when a vendor matched; otherwise the generic settings
        // action is used.
        Intent intent = new Intent();
        if (pkg != null) {
            intent.setClassName(pkg, activity);
        } else {
            intent.setAction("android.settings.SETTINGS");
        }

        CheckBox checkBox = new AppCompatCheckBox(this);
        checkBox.setText(R.string.battery_alert_dont_show_again);
        checkBox.setLeft(20);
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    appConfig.setBatteryAlertShown();
                }
            }

        });

        RelativeLayout wrapLayout = new RelativeLayout(this);
        // The padding offsets the checkbox within the dialog's custom view area.
        wrapLayout.setPadding(50, 50, 0, 0);
        wrapLayout.addView(checkBox);

        batteryTipDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.hua_wei_alert_title)
                .setMessage(String.format(getString(msg), getString(R.string.app_name)))
                .setView(wrapLayout)
                .setPositiveButton(R.string.hua_wei_go_set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startIntentSafely(intent);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Vendor screens may be missing on a given build, so any failure to start one becomes a toast
     * instead of a crash. NEW_TASK is added to the caller's intent object itself.
     */
    private void startIntentSafely(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.battery_save_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shown only while the app is still battery-optimized and the user has not opted out; the
     * positive button is handled by BatteryOptimizeClickListener.
     */
    private void showBatterySaveDialog() {
        if (!isBatteryOptimized()) {
            return;
        }

        if (appConfig.isBatterySaveShown()) {
            return;
        }

        if (batterySaveDialog != null) {
            batterySaveDialog.dismiss();
            batterySaveDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.battery_save_title);
        builder.setMessage(R.string.battery_save_msg);
        CheckBox checkBox = new AppCompatCheckBox(this);
        checkBox.setText(R.string.battery_save_dont_show_again);
        checkBox.setLeft(20);
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    appConfig.setBatterySaveShown();
                }
            }
        });
        RelativeLayout wrapLayout = new RelativeLayout(this);
        wrapLayout.setPadding(50, 50, 0, 0);
        wrapLayout.addView(checkBox);
        builder.setView(wrapLayout);
        builder.setPositiveButton(R.string.battery_save_go, new BatteryOptimizeClickListener(this));
        builder.setCancelable(false);

        batterySaveDialog = builder.show();
    }

    private void showToast(int msgId) {
        showToast(msgId, Toast.LENGTH_LONG);
    }

    private void showToast(int msgId, int duration) {
        Toast.makeText(this, msgId, duration).show();
    }

    /**
     * Matches entries by the saved location name, not by id, and shows the first match's name and
     * flag. When no entry matches, the previous text and flag stay.
     */
    private void refreshCountryView() {
        if (getSelectedLocation() == null) {
            return;
        }

        String name = appConfig.getSelectedLocationName();

        for (LocationInfo item : locations) {
            String alias = item.getName();
            if (alias.equals(name)) {
                countryText.setText(alias);
                countryFlag.setImageDrawable(FlagUtil.getFlagDrawable(item.getCountryCode()));
                return;
            }
        }
    }

    /**
     * Switches from the checking views to the connect panel and hides the top ad area.
     */
    final void showConnectWrapper() {
        topAdWrapper.setVisibility(View.GONE);
        checkingView.setVisibility(View.GONE);
        checkingContinueView.setVisibility(View.GONE);
        connectWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * Ends the timed screens and removes both pollers. A VIP type 1 account, or a continue step
     * already offered, goes straight to the connect panel. Otherwise the continue view appears
     * once; its button reopens the checking view and restarts the timer, which comes back here
     * with checkingShown true.
     */
    final void showHomeAfterCheck() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }

        splashView.setVisibility(View.GONE);
        drawerLayout.setVisibility(View.VISIBLE);

        handler.removeCallbacks(splashPoller);
        handler.removeCallbacks(checkPoller);

        if (appConfig.getUserAccount().getVipType() == 1
                || (checkingShown)) {
            showConnectWrapper();
            return;
        }

        checkingView.setVisibility(View.GONE);
        checkingContinueView.setVisibility(View.VISIBLE);
        connectWrapper.setVisibility(View.GONE);

        checkingShown = true;

        checkingContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkingView.setVisibility(View.VISIBLE);
                checkingContinueView.setVisibility(View.GONE);
                selectLocationView.setVisibility(View.GONE);

                startCheckTimer();
            }
        });
    }

    /**
     * Reached from the splash poller after about 3 s and from onStart after a stop; it starts
     * checkPoller, which calls showHomeAfterCheck about 3 s later.
     */
    final void showCheckingScreen() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.show();
        }

        splashView.setVisibility(View.GONE);
        drawerLayout.setVisibility(View.VISIBLE);

        handler.removeCallbacks(splashPoller);

        checkingView.setVisibility(View.VISIBLE);
        connectWrapper.setVisibility(View.GONE);

        // About 50 ms later the button is reset to idle, unless a bound service reports a state
        // other than disabled.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (vpnService == null || vpnService.getState() == VpnStateService.State.DISABLED) {
                    connectButton.setIdleState();
                }
            }
        }, 50L);
        startCheckTimer();
    }

    /**
     * Type 0 is free: fixed texts are shown and the VIP countdown is stopped. Type 2 is labelled
     * as a trial, and any other non-zero type as plain VIP; both start the countdown to
     * getVipExpireTime.
     */
    private void applyAccount(UserAccount account) {
        updateSaveLimits(account);
        updateHeader(account);
        if (account.getVipType() == 0) {
            vipStatusText.setText(R.string.vip_status_free);
            vipTimerText.setText(R.string.vip_timer_free);
            cancelTimers();
        } else {
            if (account.getVipType() == 2) {
                vipStatusText.setText(R.string.vip_status_vip_trial);
            } else {
                vipStatusText.setText(R.string.vip_status_vip);
            }

            startVipTimer(account.getVipExpireTime());
        }
    }

    /**
     * Start times read by the two pollers below; both use wall-clock Calendar time.
     */
    long splashStartTime = 0;
    long checkStartTime = 0;

    /**
     * Re-posts itself every 1000 ms while less than 3000 ms have passed since startSplashTimer.
     * For example, the runs at about 150, 1150 and 2150 ms re-post, and the run at about 3150 ms
     * shows the checking screen.
     */
    Runnable splashPoller = new Runnable() {
        @Override
        public void run() {
            long elapsed = Calendar.getInstance().getTimeInMillis() - splashStartTime;
            boolean pass = elapsed < 3000;
            if (!pass) {
                showCheckingScreen();
            } else {
                handler.postDelayed(splashPoller, 1000);
            }
        }
    };
    /**
     * The first run comes 50 ms after startCheckTimer, then one every 1000 ms; the first run past
     * 3000 ms (about 3050 ms) calls showHomeAfterCheck, which also removes both pollers.
     */
    Runnable checkPoller = new Runnable() {
        @Override
        public void run() {
            long elapsed = Calendar.getInstance().getTimeInMillis() - checkStartTime;
            boolean pass = elapsed > 3000;
            if (pass) {
                showHomeAfterCheck();
                handler.removeCallbacks(checkPoller);
            } else {
                handler.postDelayed(checkPoller, 1000);
            }
        }
    };

    private void startSplashTimer() {
        splashStartTime = Calendar.getInstance().getTimeInMillis();
        handler.postDelayed(splashPoller, 150L);
    }

    private void startCheckTimer() {
        checkStartTime = Calendar.getInstance().getTimeInMillis();
        handler.postDelayed(checkPoller, 50L);
    }

    /**
     * Free accounts take the server's ping values; every other type gets 1500 and 10.
     */
    private void updateSaveLimits(UserAccount account) {
        pingMs = account.getVipType() == 0 ? appConfig.getFreePingMs() : 1500;
        pingLimit = account.getVipType() == 0 ? appConfig.getFreePingLimit() : 10;
    }

    /**
     * Creates the billing manager with a BillingRecoveryCallback bound to this activity;
     * reloadConfig then uses this manager to query purchases the account already owns.
     */
    private void initAccountSync() {
        BillingManager.BillingCallback listener = new BillingRecoveryCallback(this);
        payment = new BillingManager(this, listener);
    }

    /**
     * The drawer toggle links the action bar home button to the drawer, and rows are routed to the
     * adapter by their Integer tags.
     */
    private void initDrawer() {
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.app_name, R.string.app_name) {
        };

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        drawerLayout.setDrawerListener(drawerToggle);
        drawerList = findViewById(R.id.left_drawer);
        addDrawerHeader();

        drawerAdapter = new DrawerMenuAdapter(this);
        drawerAdapter.setListener(this);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(drawerList);
                // The header row has no Integer tag; menu rows carry their string id.
                if (view.getTag() instanceof Integer) {
                    drawerAdapter.onMenuItemClick((Integer) view.getTag());
                }
            }
        });
    }

    /**
     * The header is added before initDrawer sets the adapter; on older platform versions ListView
     * accepts header views only before an adapter is set.
     */
    private void addDrawerHeader() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.drawer_header, null);

        headerIcon = view.findViewById(R.id.header_icon2);
        headerRecoverText = view.findViewById(R.id.headerRecoverTxt);
        headerRecoverText.setVisibility(View.VISIBLE);
        // The recover text triggers reloadConfig, which queries existing purchases so they can be
        // restored through the recover request.
        headerRecoverText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                reloadConfig();
            }
        });

        drawerList.addHeaderView(view);
    }

    /**
     * Sign-in asks for an ID token for the server client id, plus email and profile;
     * signInWithGoogle later sends that token to the server. updateHeader at the end needs
     * headerIcon, so initDrawer must have run first.
     */
    private void initSignInViews() {
        signInButton = findViewById(R.id.signInBtn);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSignIn(false);
            }
        });
        signOutText = findViewById(R.id.signOutTxt);
        signOutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signOutGoogle();
            }
        });

        loginWrapper = findViewById(R.id.header_login_wrapper);
        logoutWrapper = findViewById(R.id.header_logout_wrapper);
        headerUsername = findViewById(R.id.headerUsernameTxt);
        headerVipStatus = findViewById(R.id.headerVipStatusTxt);
        headerVipTime = findViewById(R.id.headerVipTimeTxt);

        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .requestProfile()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions);

        UserAccount account = appConfig.getUserAccount();
        updateHeader(account);
    }

    /**
     * Merges the new list into the existing objects. An entry equal to an old one keeps the old
     * object with its fields overwritten, new entries are added unchanged, and old entries missing
     * from the new list are dropped. The order follows the new list, and the result is saved to
     * appConfig.
     */
    private void updateLocations(List<LocationInfo> configLocations) {
        List<LocationInfo> tempLocations = new ArrayList<>();
        for (LocationInfo configLocation : configLocations) {
            LocationInfo old = findLocation(configLocation);
            if (old != null) {
                old.setId(configLocation.getId());
                old.setCountryCode(configLocation.getCountryCode());
                old.setName(configLocation.getName());
                old.setHost(configLocation.getHost());
                old.setLevel(configLocation.getLevel());
                tempLocations.add(old);
            } else {
                tempLocations.add(configLocation);
            }
        }

        // The list is emptied only after the merged list is complete, because findLocation reads
        // the old contents during the loop.
        locations.clear();
        locations.addAll(tempLocations);

        appConfig.setLocations(locations);
    }

    /**
     * Returns the stored object equal to the given one, or null when there is none.
     */
    private LocationInfo findLocation(LocationInfo configLocation) {
        final int id = locations.indexOf(configLocation);
        if (id != -1) {
            return locations.get(id);
        }
        return null;
    }

    /**
     * Prefers the saved last id when an equal entry exists, probing with a LocationInfo that has
     * only its id set. Otherwise it falls back to the first entry, or null when the list is empty.
     * For example, saved id x with list [a, b] gives a.
     */
    private String getSelectedLocation() {
        String lastId = appConfig.getLastLocation();

        LocationInfo lastInfo = new LocationInfo();
        lastInfo.setId(lastId);

        boolean contains = locations.contains(lastInfo);
        if (contains) {
            return lastId;
        }
        if (locations.size() > 0) {
            LocationInfo locationInfo = locations.get(0);
            return locationInfo.getId();
        }

        return null;
    }

    /**
     * The ad link is shown only when both its text and its URL are non-empty; either one missing
     * hides it.
     */
    private void refreshAdText() {
        String name = appConfig.getAdText();
        final String url = appConfig.getAdUrl();

        if (!StringUtil.isNotEmpty(name) || !StringUtil.isNotEmpty(url)) {
            adText.setVisibility(View.GONE);
        } else {
            adText.setVisibility(View.VISIBLE);
            adText.setText(name);
            adText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleUrl(url);
                }
            });
        }
    }

    /**
     * An empty URL is ignored. A URL containing ".apk" anywhere goes to DownloadHelper; any other
     * URL opens in a view intent.
     */
    private void handleUrl(String url) {
        if (StringUtil.isEmpty(url)) return;

        if (url.contains(".apk")) {
            DownloadHelper helper = new DownloadHelper(this, url);
            helper.startDownload();
        } else {
            openUrl(url);
        }
    }

    /**
     * Signed-in users go straight to the product screen; others sign in first, and the flag makes
     * SignInCallback open the product screen after a successful sign-in.
     */
    private void openProductOrSignIn(boolean purchaseSign) {
        if (appConfig.getUserAccount().isSignedIn()) {
            startActivityForResult(new Intent(this, ProductActivity.class), REQUEST_PRODUCT);
        } else {
            startSignIn(purchaseSign);
        }
    }

    /**
     * Shown at most once per activity instance through updateShown, and only when checkNewVersion
     * finds a higher server version. Forced updates make the dialog non-cancelable.
     */
    private void showUpdateDialog() {
        if (updateShown) return;

        if (checkNewVersion()) {
            if (updateDialog != null) {
                updateDialog.dismiss();
                updateDialog = null;
            }

            final UpdateInfo appVersion = appConfig.getUpdateInfo();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.new_version_title) + " " + appVersion.getVersionName())
                    .setMessage(appVersion.getDescription());

            builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    openUrl(appVersion.getDownloadUrl());
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            if (appVersion.isForceUpdate()) {
                builder.setCancelable(false);
            }
            updateDialog = builder.show();
            updateShown = true;
        }
    }

    /**
     * Stops only the VIP countdown; onPause calls this, and onResume restarts the countdown
     * through applyAccount.
     */
    private void cancelTimers() {
        handler.removeCallbacks(vipTimer);
    }

    /**
     * Reports a purchase to the server with the device account credentials, the sign-in
     * credentials, and the purchase token, product id and order id. PaymentCallback consumes the
     * purchase only after the server accepts it.
     */
    final void handlePurchase(Purchase purchase) {
        final UserAccount account = appConfig.getUserAccount();

        ApiRequest request = new ApiRequest();
        request.setBaseUrl(appConfig.getBaseUrl());
        request.setPath("/api/payment/applyGooglePayment.json");
        request.addParam("username", account.getUsername());
        request.addParam("password", account.getPassword());
        request.addParam("signInUsername", account.getSignInUsername());
        request.addParam("signInPassword", account.getSignInPassword());

        request.addParam("token", purchase.getPurchaseToken());
        request.addParam("productId", purchase.getSku());
        request.addParam("orderId", purchase.getOrderId());

        ApiClient.send(request, new PaymentCallback(purchase));
    }

    /**
     * Sends the encoded list of owned purchases for recovery; RecoverCallback keeps the list so
     * that each purchase can be consumed once the server succeeds.
     */
    final void showPurchaseRecord(List<Purchase> list, final String purchaseList) {
        showLoadingDialog();

        final UserAccount account = appConfig.getUserAccount();

        ApiRequest request = new ApiRequest();
        request.setBaseUrl(appConfig.getBaseUrl());
        request.setPath("/api/payment/applyRecoverPayment.json");
        request.addParam("username", account.getUsername());
        request.addParam("password", account.getPassword());
        request.addParam("signInUsername", account.getSignInUsername());
        request.addParam("signInPassword", account.getSignInPassword());
        request.addParam("purchaseList", purchaseList);

        ApiClient.send(request, new RecoverCallback(list));
    }

    /**
     * Routes a consumed payment to handlePurchase and fetched purchases to the recover request;
     * both ignore results that arrive after destroy.
     */
    private BillingManager.BillingCallback billingListener = new BillingManager.BillingCallback() {

        @Override
        public void onPaymentConsumed(Purchase purchase) {
            if (!destroyed) handlePurchase(purchase);
        }

        @Override
        public void onPurchaseFetched(final List<Purchase> list) {
            if (destroyed) return;

            // encodePurchaseInfo packs the whole list into the single purchaseList parameter.
            String purchaseList = payment.encodePurchaseInfo(list);
            showPurchaseRecord(list, purchaseList);
        }
    };

    /**
     * Time the last interstitial was shown from showConnectAd; 0 until then, so the first check in
     * onStart treats it as long ago.
     */
    private long connectStartTime = 0;
    long vipExpireTime = 0;
    long nowMs = 0;

    /**
     * Formats the remaining VIP time as days:hh:mm:ss, clamped at zero, and re-posts every 1000
     * ms. For example, 93784000 ms left is 93784 s, which is 1 day, 2 h, 3 min and 4 s, shown as
     * 1:02:03:04.
     */
    private Runnable vipTimer = new Runnable() {
        @Override
        public void run() {
            long remainMs = Math.max(0, vipExpireTime - TimeUtil.currentTimeMillis());
            long remainSeconds = remainMs / 1000;
            long days = remainSeconds / 86400;
            long hours = (remainSeconds % 86400) / 3600;
            long minutes = (remainSeconds % 3600) / 60;
            long seconds = remainSeconds % 60;
            vipTimerText.setText(String.format("%d:%02d:%02d:%02d", days, hours, minutes, seconds));

            handler.postDelayed(vipTimer, 1000);
        }
    };

    /**
     * Removing pending callbacks before posting keeps a single countdown chain when the account is
     * applied repeatedly.
     */
    private void startVipTimer(long time) {
        vipExpireTime = time;
        nowMs = TimeUtil.currentTimeMillis();

        handler.removeCallbacks(vipTimer);
        handler.post(vipTimer);
    }

    /**
     * Every state change reported by the service redraws the connect panel through
     * refreshVpnState.
     */
    VpnStateService.VpnStateListener vpnStateListener = new VpnStateService.VpnStateListener() {

        @Override
        public void onStateChanged() {
            refreshVpnState();
        }
    };

    /**
     * The animating flag keeps repeated connecting or disconnecting states from restarting the
     * animation; stopConnectAnimation clears the flag.
     */
    private void startConnectAnimation() {
        if (animating) return;

        animating = true;
        connectButton.startAnimation(connectAnimation);
    }

    private void stopConnectAnimation() {
        animating = false;
        connectButton.clearAnimation();
    }

    /**
     * Exchanges the Google ID token for a server account, sending the device account credentials
     * as well. If the saved account is null, it returns before any loading dialog is shown.
     */
    private void signInWithGoogle(GoogleSignInAccount googleAccount, boolean purchaseSign) {
        UserAccount account = appConfig.getUserAccount();
        if (account == null) {
            return;
        }

        showLoadingDialog();

        ApiRequest request = new ApiRequest();
        request.setBaseUrl(appConfig.getBaseUrl());
        request.setPath("/api/googleSignIn.json");

        request.addParam("username", account.getUsername());
        request.addParam("password", account.getPassword());

        request.addParam("idToken", googleAccount.getIdToken());

        request.addParam("platform", "a");
        request.addParam("channel", AppInfoUtil.getChannel(this));
        request.addParam("alias", AppInfoUtil.getAlias(this));
        request.addParam("appVersionCode", String.valueOf(DeviceInfoUtil.getVersionCode(this)));

        ApiClient.send(request, new SignInCallback(purchaseSign));
    }

    /**
     * The loading dialog covers the sign-in screen, and handleSignInResult dismisses it. The
     * request code records whether a purchase should follow.
     */
    private void startSignIn(boolean gpay) {
        showLoadingDialog();
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, gpay ? REQ_GOOGLE_PURCHASE_SIGNIN : REQ_GOOGLE_SIGN_IN);
    }

    /**
     * The progress dialog is dismissed first, and signInWithGoogle shows a new one for its server
     * call. The photo URL is saved for updateHeader to load into the header icon. On failure, a
     * toast appears and the header is redrawn from the saved account.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask, boolean purchaseSign) {
        try {
            dismissProgress();
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                signInWithGoogle(account, purchaseSign);

                if (account.getPhotoUrl() != null) {
                    String photoUrl = account.getPhotoUrl().toString();
                    appConfig.setPhotoUrl(photoUrl);
                }
            } else {
                UserAccount savedAccount = appConfig.getUserAccount();
                updateHeader(savedAccount);
            }

        } catch (ApiException e) {
            DebugLog.log("signInResult:failed code=" + e.getStatusCode());
            Toast.makeText(this, R.string.google_sign_in_fail, Toast.LENGTH_LONG).show();

            UserAccount savedAccount = appConfig.getUserAccount();
            updateHeader(savedAccount);
        }
    }

    /**
     * The local account is replaced by its signed-out copy when the Google sign-out task
     * completes, whatever its outcome.
     */
    final void signOutGoogle() {
        googleSignInClient.signOut()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        appConfig.setUserAccount(appConfig.getUserAccount().signOut());
                        updateHeader(appConfig.getUserAccount());
                    }
                });
    }

    /**
     * A null or signed-out account shows the sign-in button. A signed-in account shows its name,
     * the free, trial or VIP label and, for non-free types, the expiry text.
     */
    private void updateHeader(UserAccount account) {
        if (account == null || !account.isSignedIn()) {
            loginWrapper.setVisibility(View.VISIBLE);
            logoutWrapper.setVisibility(View.GONE);
        } else {
            loginWrapper.setVisibility(View.GONE);
            logoutWrapper.setVisibility(View.VISIBLE);

            String photoUrl = appConfig.getPhotoUrl();
            // headerIcon stays null until addDrawerHeader runs.
            if (StringUtil.isNotEmpty(photoUrl) && headerIcon != null) {
                Glide.with(this)
                        .load(photoUrl)
                        .into(headerIcon);
            }

            if (account.getVipType() == 0) {
                String showName = account.getDisplayName();
                headerUsername.setText(showName);
                headerVipStatus.setText(R.string.vip_status_free);
                headerVipTime.setVisibility(View.GONE);

            } else if (account.getVipType() == 2) {
                headerUsername.setText(account.getDisplayName());
                headerVipStatus.setText(R.string.vip_status_vip_trial);

                headerVipTime.setVisibility(View.VISIBLE);
                headerVipTime.setText(account.getVipExpireText());
            } else {
                headerUsername.setText(account.getDisplayName());
                headerVipStatus.setText(R.string.vip_status_vip);

                headerVipTime.setVisibility(View.VISIBLE);
                headerVipTime.setText(account.getVipExpireText());
            }
        }
    }

    /**
     * Opens any URI in a view intent; when no app can handle it, a toast is shown instead.
     */
    private void openUrl(String target) {
        final Uri uri = Uri.parse(target);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.can_not_launch_market, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tries the store app through the market scheme first, then the store web page, and shows a
     * toast only if neither can be opened.
     */
    final void openMarket() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (android.content.ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            } catch (android.content.ActivityNotFoundException anfe2) {
                Toast.makeText(getApplicationContext(), R.string.can_not_launch_market, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Simple OK-only message dialog, skipped once the activity is destroyed.
     */
    final void showErrorDialog(int messageId) {
        if (destroyed) return;
        new AlertDialog.Builder(this).setMessage(messageId).setPositiveButton(android.R.string.ok, null).show();
    }

    final void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Compares the server's update versionCode with the installed one and toggles the drawer's
     * about badge as a side effect. For example, installed 12 and server 13 gives true; a missing
     * update info or any exception gives false.
     */
    private boolean checkNewVersion() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = pi.versionCode;
            UpdateInfo appVersion = appConfig.getUpdateInfo();
            if (appVersion != null && appVersion.getVersionCode() > versionCode) {
                drawerAdapter.setAboutBadgeVisible(true);
                return true;
            } else {
                drawerAdapter.setAboutBadgeVisible(false);
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false, so the title highlight in updateTitle depends only on checkNewVersion.
     */
    private boolean isAccountMissing() {
        return false;
    }

    /**
     * Uses the same five manufacturer substrings as showBatteryTipDialog, and decides in onCreate
     * which battery dialog appears.
     */
    private boolean isVendorRestrictive() {
        String phoneType = DeviceInfoUtil.getManufacturer().toLowerCase();
        if (phoneType.contains("huawei") || phoneType.contains("xiaomi") ||
                phoneType.contains("vivo") || phoneType.contains("oppo")
                || phoneType.contains("samsung")) {
            return true;
        }

        return false;
    }

    /**
     * Shows the loading dialog and asks billing for existing purchases; the recover request
     * follows from the billing callback.
     */
    final void reloadConfig() {
        if (payment != null) {
            showLoadingDialog();
            payment.queryPurchases();
        }
    }

    /**
     * Holds the purchase so that its token is consumed only after the server has credited it; the
     * returned account replaces the saved one, and refreshAccount reloads with the loading panel.
     */
    private class PaymentCallback implements ApiCallback<UserAccount> {
        private Purchase purchase;

        public PaymentCallback(Purchase purchase) {
            this.purchase = purchase;
        }

        @Override
        public void onNetworkError() {
            Toast.makeText(MainActivity.this, R.string.payment_apply_error, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onResponse(ApiResult<UserAccount> result) {
            dismissProgress();
            if (!result.isSuccess()) {
                Toast.makeText(MainActivity.this, R.string.payment_apply_error, Toast.LENGTH_LONG).show();
                return;
            }
            payment.consumePurchase(purchase.getPurchaseToken());

            appConfig.setUserAccount(result.getData());

            Toast.makeText(MainActivity.this, R.string.payment_success, Toast.LENGTH_LONG).show();

            refreshAccount(true);
        }
    }

    /**
     * On success, consumes every recovered purchase, stores the returned account and recreates the
     * activity so that all views rebuild from the new account.
     */
    class RecoverCallback implements ApiCallback<UserAccount> {

        private List<Purchase> list;

        public RecoverCallback(List<Purchase> list) {
            this.list = list;
        }

        @Override
        public void onNetworkError() {
            Toast.makeText(MainActivity.this, R.string.recover_apply_error, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onResponse(ApiResult<UserAccount> result) {
            dismissProgress();
            if (!result.isSuccess()) {
                showToast(R.string.recover_apply_error);
            } else {
                for (Purchase purchase : list) {
                    payment.consumePurchase(purchase.getPurchaseToken());
                }

                appConfig.setUserAccount(result.getData());

                showToast(R.string.recover_success);

                // recreate is posted so that it runs after this callback has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        recreate();
                    }
                });
            }
        }
    }

    /**
     * Carries the purchase flag from startSignIn through to the response, where it decides whether
     * the product screen opens.
     */
    private class SignInCallback implements ApiCallback<UserAccount> {

        private boolean purchaseSign;

        public SignInCallback(boolean purchaseSign) {
            this.purchaseSign = purchaseSign;
        }

        @Override
        public void onNetworkError() {
            Toast.makeText(MainActivity.this, R.string.network_error_retry, Toast.LENGTH_LONG).show();
            dismissProgress();
        }

        @Override
        public void onResponse(ApiResult<UserAccount> result) {
            if (result.isSuccess()) {
                appConfig.setUserAccount(result.getData());
                // The server can flag that earlier purchases need restoring, which starts the
                // purchase query.
                if (result.getData().isRecoverRequired()) {
                    reloadConfig();
                }
                refreshAccount(true);

                if (purchaseSign) {
                    Intent intent = new Intent(MainActivity.this, ProductActivity.class);
                    startActivityForResult(intent, REQUEST_PRODUCT);
                }
            } else {
                // A failed sign-in shows the server's own message text.
                Toast.makeText(MainActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
            }
            dismissProgress();
        }
    }

    /**
     * Shows a loaded interstitial first, then asks a bound service to disconnect; with no service
     * bound, only the ad step runs.
     */
    final void disconnectVpn() {
        if (connectAdPanel.isLoaded()) {
            showConnectAd();
        }
        if (vpnService != null) {
            vpnService.disconnect();
        }
    }

    @Override
    public void onShareRequested() {
        showShareDialog();
    }

    @Override
    public void onRateRequested() {
        showRateDialog();
    }

    /**
     * A binding that completes after onDestroy is released at once. Otherwise the listener is
     * registered and the UI is synced to the current state.
     */
    private class VpnServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            if (destroyed) {
                getApplicationContext().unbindService(this);
                return;
            }
            vpnService = ((VpnStateService.LocalBinder) iBinder).getService();
            vpnService.registerListener(vpnStateListener);

            refreshVpnState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }
    }

    /**
     * Redraws the smart-route label, then maps the service state onto the button, and any error
     * overrides with showError. VIP_EXPIRED and PURCHASE_REQUIRED are cleared on the service so
     * they are not shown again, and the second one also opens the purchase dialog. The method
     * reads vpnService directly, so it expects a bound service.
     */
    final void refreshVpnState() {
        int smartColor;
        if (appConfig.isSmartRouteOn()) {
            smartRouteText.setText(R.string.smart_route_on);
            smartColor = getResources().getColor(R.color.main_smart_proxy_on);
        } else {
            smartRouteText.setText(R.string.smart_route_off);
            smartColor = getResources().getColor(R.color.main_smart_proxy_off);
        }
        smartRouteText.setTextColor(smartColor);

        VpnStateService.State state = vpnService.getState();
        VpnStateService.ErrorState errorState = vpnService.getErrorState();

        switch (state) {
            case DISABLED:
                showIdle();
                break;
            case CONNECTING:
                showConnecting();
                break;
            case CONNECTED:
                showConnected(vpnService.isUsingSmartRoute());
                break;
            case DISCONNECTING:
                showDisconnecting();
                break;
            default:
                break;
        }
        if (errorState != VpnStateService.ErrorState.NO_ERROR) {
            showError();

            if (errorState == VpnStateService.ErrorState.VIP_EXPIRED) {
                if (vpnService != null) {
                    vpnService.clearErrorState();
                }
            } else if (errorState == VpnStateService.ErrorState.PURCHASE_REQUIRED) {
                if (vpnService != null) {
                    vpnService.clearErrorState();
                }
                showPurchaseDialog();
            } else if (errorState == VpnStateService.ErrorState.GENERIC_ERROR) {
                String msg = AppInfoUtil.getLastError(this);
                if (msg != null) {
                    // Only a last error containing the TUN build failure text gets its own toast;
                    // other generic errors show just the error state.
                    if (msg.contains("failed to build TUN device")) {
                        Toast.makeText(MainActivity.this, R.string.tun_error, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * The start request is posted to the handler, so it runs after the current UI update; the id
     * is captured as a final parameter.
     */
    private void connectVpnSelected(final String id) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                selectedLocation = id;
                Intent intent = new Intent(MainActivity.this, CharonVpnService.class);
                intent.putExtra(CharonVpnService.KEY_LOCATION, id);
                startService(intent);
            }
        });
    }

    private boolean updateShown = false;
    private boolean animating = false;

    /**
     * Deferred step of auto-connect; connectDelayRunnable runs prepareVpn after the start-only
     * service launch.
     */
    private Runnable connectDelayRunnable = new Runnable() {
        @Override
        public void run() {
            prepareVpn();
        }
    };

    /**
     * With auto-connect on, the service is started in start-only mode, the UI shows connecting,
     * and prepareVpn runs 2500 ms later. Otherwise prepareVpn runs at once, but only when an
     * account exists.
     */
    final void onConnectRequested() {
        if (appConfig.isAutoConnect()) {
            startVpnService();

            showConnecting();

            handler.postDelayed(connectDelayRunnable, 2500L);
        } else {
            if (appConfig.getUserAccount() == null) {
                return;
            }
            prepareVpn();
        }
    }

    /**
     * Returns an empty string when nothing is selected; if several entries share the id, the last
     * match wins.
     */
    private String getFlagIconCode() {
        String code = "";
        String id = getSelectedLocation();
        if (id == null) return code;
        for (LocationInfo item : locations) {
            if (item.getId().equals(id)) {
                code = item.getCountryCode();
            }
        }
        return code;
    }

    private int getFlagIconRes() {
        return FlagUtil.getFlagResId(getFlagIconCode());
    }

    /**
     * The flag icon follows the selected location; invalidateOptionsMenu after a location change
     * rebuilds the menu and its icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem location = menu.findItem(R.id.menu_flag);
        if (location != null) {
            location.setIcon(getFlagIconRes());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The drawer toggle must follow configuration changes and be synced after restore, or the home
     * icon shows the wrong state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (requestCode == REQUEST_VPN) {
            if (resultCode == RESULT_OK) {
                // Consent was granted: prepare now returns null and the connect proceeds. A
                // refusal does nothing.
                prepareVpn();
            }
        } else if (requestCode == REQUEST_UPDATE) {
            updateTitle();
        } else if (requestCode == REQUEST_SMART_RETURN) {
            Toast.makeText(this, R.string.smart_return_msg, Toast.LENGTH_SHORT).show();
        } else if (requestCode == REQUEST_AUTH) {
            updateTitle();

            refreshAccount(true);
        } else if (requestCode == REQUEST_PRODUCT) {
            if (resultCode == Activity.RESULT_OK) {
                refreshAccount(true);
                // ProductActivity hands back the purchases it got; they are applied and consumed here.
                for (String purchase : result.getStringArrayListExtra(ProductActivity.EXTRA_PURCHASES)) {
                    handlePurchase(new Purchase(purchase));
                }
            }
        } else if (requestCode == REQUEST_ABOUT) {
            // A successful share result restarts this screen with CLEAR_TOP and finishes the
            // current instance.
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        } else if (requestCode == REQUEST_LOCATION) {
            invalidateOptionsMenu();
        } else if (requestCode == REQ_GOOGLE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result);
            handleSignInResult(task, false);
        } else if (requestCode == REQ_GOOGLE_PURCHASE_SIGNIN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result);
            handleSignInResult(task, true);
        }
    }

    /**
     * The flag chooses between the loading and main panels during the fetch, and loadLocations
     * gets the same flag, so only the loading path offers retry on failure. A null account does
     * nothing.
     */
    private void refreshAccount(final boolean showLoading) {
        final UserAccount account = appConfig.getUserAccount();
        if (account != null) {
            applyAccount(account);
            if (showLoading) {
                showLoadingWrapper();
            } else {
                showMainWrapper();
            }
            loadLocations(showLoading);
        }
    }

    /**
     * Retry returns to the loading panel and requests again with retry enabled, so a second
     * failure shows the retry panel again.
     */
    private class RetryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showLoadingWrapper();
            loadLocations(true);
        }
    }

    /**
     * On success it merges the locations, stores the server settings, refreshes the title and
     * update dialog, shows the main panel, and handles the notice and ad text. When showRetry is
     * false, a failure leaves the current panel with the cached data.
     */
    class LocationRequestCallback implements ApiCallback<ConfigResponse> {

        private boolean showRetry;

        public LocationRequestCallback(boolean showRetry) {
            this.showRetry = showRetry;
        }

        private void showRetry() {
            MainActivity.this.showRetryWrapper();
            Button retry = findViewById(R.id.btn_retry);
            retry.setOnClickListener(new RetryClickListener());
        }

        @Override
        public void onNetworkError() {
            if (showRetry) {
                showRetry();
            }
        }

        @Override
        public void onResponse(ApiResult<ConfigResponse> result) {
            if (appConfig.getUserAccount() == null) {
                return;
            }

            if (!result.isSuccess()) {
                if (showRetry) {
                    showRetry();
                }
            } else {
                ConfigResponse response = result.getData();

                updateLocations(response.getLocations());

                appConfig.setLocations(locations);

                refreshCountryView();

                invalidateOptionsMenu();

                // These settings apply to later calls that read them, such as initAdsAndPanel on a
                // later onStart and the next prepareVpn or connect request.
                appConfig.setBannerEnabled(response.isBannerEnabled());
                appConfig.setBaseUrl(response.getBaseUrl());
                appConfig.setNativeEnabled(response.isNativeEnabled());
                appConfig.setInterstitialEnabled(response.isInterstitialEnabled());
                appConfig.setAdUrl(response.getAdUrl());
                appConfig.setAdText(response.getAdText());
                appConfig.setPurchaseEnabled(response.isPurchaseEnabled());
                appConfig.setFreePingMs(response.getFreePingMs());
                appConfig.setUpdateInfo(response.getUpdateInfo());
                appConfig.setAutoConnect(response.isAutoConnect());
                appConfig.setFreePingLimit(response.getFreePingLimit());
                appConfig.setRouteConfig(response.getRouteConfig());
                appConfig.setServerConfig(response.getServerConfig());

                updateTitle();
                showUpdateDialog();

                showMainWrapper();

                String content = response.getNotice();
                // A notice slides down only when the server sends non-empty text; otherwise the
                // notice area is hidden.
                if (content != null && content.length() > 0) {
                    noticeText.setText(content);
                    noticeWrapper.setVisibility(View.VISIBLE);
                    Animation slide = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_down);
                    noticeWrapper.startAnimation(slide);
                } else {
                    noticeWrapper.setVisibility(View.GONE);
                }

                refreshAdText();
            }
        }

    }

    /**
     * Requests locations and settings with both credential sets, the platform marker, the channel,
     * alias, version code, signature and local geo value; a null account sends nothing.
     */
    private void loadLocations(boolean showRetry) {
        final UserAccount account = appConfig.getUserAccount();

        if (account == null) {
            return;
        }

        ApiRequest request = new ApiRequest();

        request.setBaseUrl(appConfig.getBaseUrl());
        request.setPath("/api/location.json");

        request.addParam("username", account.getUsername());
        request.addParam("password", account.getPassword());
        request.addParam("signInUsername", account.getSignInUsername());
        request.addParam("signInPassword", account.getSignInPassword());
        // The login type is sent as its decimal string.
        request.addParam("loginType", ("" + account.getLoginType()));

        request.addParam("platform", "a");
        request.addParam("channel", AppInfoUtil.getChannel(this));
        request.addParam("alias", AppInfoUtil.getAlias(this));
        request.addParam("appVersionCode", String.valueOf(DeviceInfoUtil.getVersionCode(this)));
        request.addParam("sign", AppInfoUtil.getSign(this));

        request.addParam("localGeo", AppInfoUtil.getLocalGeo(this));

        ApiClient.send(request, new LocationRequestCallback(showRetry));
    }

    /**
     * When a newer version exists, the app name in the title is bold and tinted; otherwise the
     * plain name is shown.
     */
    private void updateTitle() {
        boolean newFlag = checkNewVersion();
        boolean missFlag = isAccountMissing();

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            CharSequence title;
            if (newFlag || missFlag) {
                actionBar.setTitle(getString(R.string.app_name));
                SpannableString ns = new SpannableString(
                        getString(R.string.app_name));
                title = ns;
                int color = getResources().getColor(
                        R.color.text_new_version_indicator);
                ns.setSpan(new ForegroundColorSpan(color), 0, ns.length(),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                ns.setSpan(new StyleSpan(Typeface.BOLD), 0, ns.length(),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            } else {
                title = getString(R.string.app_name);
            }
            actionBar.setTitle(title);
        }
    }

    /**
     * The flag item opens the location list only while a bound service is disabled; while
     * connected it shows a toast, and with no service bound it does nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == R.id.menu_flag) {
            if (vpnService != null) {
                if (vpnService.getState() == VpnStateService.State.DISABLED) {
                    Intent intent = new Intent(this, LocationActivity.class);
                    startActivityForResult(intent, REQUEST_LOCATION);
                } else {
                    Toast.makeText(this, R.string.disconnect_first, Toast.LENGTH_SHORT).show();
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back closes an open drawer before it leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.closeDrawer(drawerList);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters: settings load first, and without an account the user is sent to registration.
     * The drawer comes before the sign-in views because updateHeader needs the header icon, and
     * the cached locations load before initViews. Ads are set up before refreshAccount, then the
     * state service is started and bound, the splash timer begins, and billing is created last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed = false;
        resumedFromStop = true;

        appConfig = AppSettings.getInstance(this);

        checkingShown = false;

        UserAccount account = appConfig.getUserAccount();

        // With no account, registration opens with a generated username and this activity finishes
        // before any view is set up.
        if (account == null) {
            String name = DeviceInfoUtil.generateUsername(this);
            Intent intent = new Intent(this, AutoRegisterActivity.class);
            intent.putExtra("I_USERNAME", name);
            startActivity(intent);
            finish();
            return;
        }
        updateSaveLimits(account);

        setContentView(R.layout.main_activity);

        drawerLayout = findViewById(R.id.drawerLayout);
        splashView = findViewById(R.id.splashLayout);
        checkingView = findViewById(R.id.checkingLayout);
        checkingContinueView = findViewById(R.id.checkingContinueLayout);
        checkingContinueButton = findViewById(R.id.btnCheckingContinue);

        // The action bar stays hidden during the splash; showCheckingScreen and showHomeAfterCheck
        // show it again.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        screenHeight = getResources().getConfiguration().screenHeightDp;
        DebugLog.log("screenHeight:" + screenHeight);

        if (!appConfig.isInitialized()) {
            appConfig.init();
            appConfig.markLaunched();
        }

        connectAnimation = AnimationUtils.loadAnimation(this, R.anim.connect_loading);
        connectAnimation.setRepeatCount(Animation.INFINITE);

        connectedColor = getResources().getColor(R.color.main_status_on);
        disconnectedColor = getResources().getColor(R.color.main_status_off);

        initDrawer();
        initSignInViews();

        updateLocations(appConfig.getLocations());

        initViews();

        sessionCounter = appConfig.getSessionCounter();

        // Prompts come only on launches where the counter is at most 60 and a multiple of 5. For
        // example, 0, 5 and 60 qualify, while 7 and 65 do not. At most one of them appears, with
        // rating first, then smart route on Lollipop and later, then sharing.
        if (sessionCounter <= 60 && sessionCounter % 5 == 0) {
            // at most one of these prompts is shown per launch
            boolean shown = false;
            if (!appConfig.isRated()) {
                showRateDialog();
                shown = true;
            }
            if (!shown && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!appConfig.isSmartRouteOn()) {
                    showSmartRouteDialog();
                    shown = true;
                }
            }
            if (!shown && !appConfig.isShareShown()) {
                showShareDialog();
            }

        }

        topAdWrapper = findViewById(R.id.top_ad_wrapper);
        adWrapper = findViewById(R.id.ad_wrapper);

        adText = findViewById(R.id.txtAd);
        initTopAd();
        initAdWidgets();
        initAdsAndPanel();

        refreshAdText();

        // Without a saved last location, the loading panel with retry is used; otherwise the main
        // panel stays up with the cached list while fresh data loads.
        refreshAccount(appConfig.getLastLocation() == null);

        updateTitle();
        showUpdateDialog();

        if (isVendorRestrictive()) {
            showBatteryTipDialog();
        } else {
            showBatterySaveDialog();
        }

        Context context = getApplicationContext();

        // The state service is started explicitly and also bound through the application context,
        // and onDestroy unbinds through the same context.
        Intent service = new Intent(context, VpnStateService.class);

        service.putExtra(VpnStateService.INIT_SHOW_NOTIFY, true);
        context.startService(service);

        context.bindService(new Intent(context, VpnStateService.class),
                vpnConnection, BIND_AUTO_CREATE);

        hideRecoverViews();
        startSplashTimer();
        initAccountSync();
    }

    /**
     * A single connection object, so that unbindService in onDestroy matches the bindService made
     * in onCreate.
     */
    private final ServiceConnection vpnConnection = new VpnServiceConnection();

    /**
     * Re-applies the saved account, which restarts the VIP countdown that onPause stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();

        UserAccount savedAccount = appConfig.getUserAccount();
        applyAccount(savedAccount);
    }

    /**
     * Created with the activity on the main thread, so every posted runnable runs on the UI
     * thread.
     */
    Handler handler = new Handler();

    /**
     * Releases the ads and closes every tracked dialog before super.onDestroy. The listener is
     * removed and the service unbound only when a binding was made; a binding that completes later
     * is released by VpnServiceConnection once destroyed is true.
     */
    @Override
    protected void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }

        if (nativeAdPanel != null) {
            nativeAdPanel.destroy();
        }

        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog = null;
        }
        if (rateDialog != null) {
            rateDialog.dismiss();
            rateDialog = null;
        }
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
        if (smartRouteDialog != null) {
            smartRouteDialog.dismiss();
            smartRouteDialog = null;
        }
        if (purchaseDialog != null) {
            purchaseDialog.dismiss();
            purchaseDialog = null;
        }
        if (batteryTipDialog != null) {
            batteryTipDialog.dismiss();
            batteryTipDialog = null;
        }
        if (batterySaveDialog != null) {
            batterySaveDialog.dismiss();
            batterySaveDialog = null;
        }
        dismissProgress();

        super.onDestroy();
        if (vpnService != null) {
            vpnService.unregisterListener(vpnStateListener);
            Context context = getApplicationContext();
            context.unbindService(vpnConnection);
        }

        destroyed = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        Calendar calendar = Calendar.getInstance();
        long nowStamp = calendar.getTimeInMillis();
        // After a stop, the interstitial is reloaded and the checking screen shown again, unless
        // an interstitial was shown less than 120000 ms (two minutes) earlier; the first onStart
        // after onCreate skips this through resumedFromStop.
        if (!resumedFromStop && (nowStamp - connectStartTime > 120000)) {
            initAdsAndPanel();
            showCheckingScreen();
        }
        if (vpnService != null) {
            // Registering again on each start and then redrawing catches any state changes that
            // happened while the screen was stopped.
            vpnService.registerListener(vpnStateListener);

            refreshVpnState();
        }

        refreshCountryView();

        // From here on, only starts after a stop can bring up the checking screen.
        resumedFromStop = false;
    }

    /**
     * Stops the VIP countdown while the screen is not in front; onResume starts it again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        cancelTimers();
    }

}
