/*
 * Setters run under the object lock and compare before writing, so only a real change reaches
 * notifyListeners. The exception is startConnection, which always notifies. notifyListeners posts
 * to the main looper and calls each registered listener on a copy of the list. Screens reach the
 * instance through LocalBinder.getService().
 */
package com.bramevik.supervpnfree.logic;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.ghpurefreepremiumvpn.ghbestfaster.R;
import com.bramevik.supervpnfree.activity.MainActivity;
import com.bramevik.supervpnfree.activity.VpnDialogActivity;
import com.bramevik.supervpnfree.data.VpnProfile;
import com.bramevik.supervpnfree.logic.imc.ImcState;
import com.bramevik.supervpnfree.logic.imc.RemediationInstruction;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state of the VPN connection for the screens that bind to it. CharonVpnService sets
 * the state from its own threads; a setter that changes a value notifies the listeners on the
 * main thread. Started with INIT_SHOW_NOTIFY it also shows the state in a notification whose
 * actions connect, disconnect or reconnect through VpnDialogActivity.
 */
public class VpnStateService extends Service {
	public static final String INIT_SHOW_NOTIFY = "INIT_SHOW_NOTIFY";
	private static final String NOTIFY_CHANNEL_ID = "vpn_state";
	/**
	 * A fixed id means each showNotification call replaces the single notification, and onDestroy
	 * can cancel it.
	 */
	private static final int NOTIFY_ID = 1;

	private final IBinder mBinder = new LocalBinder();
	/**
	 * Tied to the main looper, so listener calls and notification updates run on the UI thread,
	 * whichever thread changed the state.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<VpnStateListener> mListeners = new ArrayList<>();
	private final List<RemediationInstruction> mRemediationInstructions = new ArrayList<>();
	private State mState = State.DISABLED;
	private ErrorState mError = ErrorState.NO_ERROR;
	private ImcState mImcState = ImcState.UNKNOWN;
	private VpnProfile mProfile;
	private long mLastConnectionTime;
	private CharonVpnService mCharonService;
	/**
	 * Set only by a start carrying INIT_SHOW_NOTIFY and never cleared here, so later changes keep
	 * refreshing the notification.
	 */
	private boolean mShowNotify;

	public enum State {
		DISABLED,
		CONNECTING,
		CONNECTED,
		DISCONNECTING,
	}

	public enum ErrorState {
		NO_ERROR,
		AUTH_FAILED,
		PEER_AUTH_FAILED,
		LOOKUP_FAILED,
		UNREACHABLE,
		GENERIC_ERROR,
		VIP_EXPIRED,
		PURCHASE_REQUIRED,
		ACQUIRE_FAIL,
	}

	public interface VpnStateListener {
		void onStateChanged();
	}

	public class LocalBinder extends Binder {
		public VpnStateService getService() {
			return VpnStateService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or one without the extra, leaves the notification off.
		if (intent != null && intent.getBooleanExtra(INIT_SHOW_NOTIFY, false)) {
			mShowNotify = true;
			showNotification();
		}
		// After the process is killed, the system does not recreate the service unless start
		// intents are still pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Drops posted updates, so none of them runs or re-posts the notification after the
		// service is gone.
		mHandler.removeCallbacksAndMessages(null);
		if (mShowNotify) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFY_ID);
		}
		super.onDestroy();
	}

	/**
	 * Registering the same listener twice has no effect.
	 */
	public void registerListener(VpnStateListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unregisterListener(VpnStateListener listener) {
		mListeners.remove(listener);
	}

	public synchronized State getState() {
		return mState;
	}

	public synchronized ErrorState getErrorState() {
		return mError;
	}

	/**
	 * The service is kept for isUsingSmartRoute(). A new attempt (CONNECTING) drops the error of
	 * the previous one.
	 */
	public void setState(State state, CharonVpnService service) {
		// The service reference is replaced even when the state is unchanged, so isUsingSmartRoute
		// asks the latest caller.
		synchronized (this) {
			mCharonService = service;
			if (mState == state) {
				return;
			}
			mState = state;
			if (state == State.CONNECTING) {
				mError = ErrorState.NO_ERROR;
			}
		}
		// Called after the lock is released; the work is only posted, so the lock is not held
		// while listeners run.
		notifyListeners();
	}

	public void setError(ErrorState error) {
		synchronized (this) {
			if (mError == error) {
				return;
			}
			mError = error;
		}
		notifyListeners();
	}

	public void clearErrorState() {
		setError(ErrorState.NO_ERROR);
	}

	public void setImcState(ImcState state) {
		synchronized (this) {
			if (mImcState == state) {
				return;
			}
			mImcState = state;
		}
		notifyListeners();
	}

	public synchronized void addRemediationInstruction(RemediationInstruction instruction) {
		mRemediationInstructions.add(instruction);
	}

	/**
	 * Called when a connection with the given profile starts.
	 */
	public void startConnection(VpnProfile profile) {
		// Resets every per-attempt field in one step. Unlike setState, it notifies even when the
		// state was already CONNECTING.
		synchronized (this) {
			mProfile = profile;
			mState = State.CONNECTING;
			mError = ErrorState.NO_ERROR;
			mImcState = ImcState.UNKNOWN;
			mRemediationInstructions.clear();
		}
		notifyListeners();
	}

	public synchronized void setLastConnectionTime(long time) {
		mLastConnectionTime = time;
	}

	/**
	 * Asks CharonVpnService to stop: an intent without a location means stop.
	 */
	public void disconnect() {
		startService(new Intent(this, CharonVpnService.class));
	}

	public synchronized boolean isUsingSmartRoute() {
		return mCharonService != null && mCharonService.isUsingSmartRoute();
	}

	private void notifyListeners() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The loop runs over a copy, so a listener may register or unregister listeners
				// during its callback.
				for (VpnStateListener listener : new ArrayList<>(mListeners)) {
					listener.onStateChanged();
				}
				if (mShowNotify) {
					showNotification();
				}
			}
		});
	}

	private void showNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(NOTIFY_CHANNEL_ID,
					getString(R.string.notify_vpn_channel), NotificationManager.IMPORTANCE_LOW));
		}
		State state = getState();
		int text;
		// An error wins over the state. For example, state CONNECTING with error AUTH_FAILED shows
		// vpn_error.
		if (getErrorState() != ErrorState.NO_ERROR) {
			text = R.string.vpn_error;
		} else if (state == State.CONNECTING) {
			text = R.string.vpn_connecting;
		} else if (state == State.CONNECTED) {
			text = R.string.vpn_connected;
		} else if (state == State.DISCONNECTING) {
			text = R.string.vpn_disconnecting;
		} else {
			text = R.string.vpn_idle;
		}
		// The connect action toggles: CharonVpnService disconnects when it is connected.
		int connectLabel = state == State.CONNECTED ? R.string.notify_vpn_disconnect : R.string.notify_vpn_connect;
		// setOnlyAlertOnce keeps repeated updates silent. setOngoing makes the notification
		// dismissable only while the state is DISABLED.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFY_CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_vpn_notify)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(text))
				.setOnlyAlertOnce(true)
				.setOngoing(state != State.DISABLED)
				.addAction(0, getString(connectLabel), dialogIntent(1, "NOTIFY_ACTION_CONNECT_BTN"))
				.addAction(0, getString(R.string.notify_vpn_reconnect), dialogIntent(2, "NOTIFY_ACTION_CONNECT_ICON"));
		manager.notify(NOTIFY_ID, builder.build());
	}

	/**
	 * Each action has its own request code, since intents differing only in extras would share
	 * one PendingIntent.
	 */
	private PendingIntent dialogIntent(int requestCode, String action) {
		Intent intent = new Intent(this, VpnDialogActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("NOTIFY_ACTION_KEY", action);
		// FLAG_UPDATE_CURRENT writes the latest extras into an existing PendingIntent with the
		// same request code. FLAG_IMMUTABLE keeps the sender from altering the intent.
		return PendingIntent.getActivity(this, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
