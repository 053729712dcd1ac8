/*
 * Runs the VPN connection lifecycle. onStartCommand reads the intent; acquireVpnAndConnect calls
 * the acquire API on a background thread, ranks the returned gateways by ping and queues a
 * VpnProfile through setNextProfile. One worker thread, run, waits on the service monitor, stops
 * the current native session and starts the next one with initializeCharon and initiate. Native
 * code reports back through updateStatus: errors move to the next ranked main gateway, then to the
 * first relay gateway, and only then end the attempt. State and errors go to the bound
 * VpnStateService under mServiceLock, and the worker thread starts only once that binding
 * connects.
 */
package com.bramevik.supervpnfree.logic;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.util.Log;
import android.widget.Toast;

import core.vpn.common.api.ApiClient;
import core.vpn.common.api.ApiRequest;
import core.vpn.common.api.ApiResult;
import core.vpn.common.api.StatusReporter;
import core.vpn.common.model.AcquireResponse;
import core.vpn.common.model.AppSettings;
import core.vpn.common.model.GatewayVo;
import core.vpn.common.model.UserAccount;
import core.vpn.common.util.AppFilter;
import core.vpn.common.util.AppInfoUtil;
import core.vpn.common.util.DebugLog;
import core.vpn.common.util.DeviceInfoUtil;
import core.vpn.common.util.NetworkUtil;
import core.vpn.common.util.StringUtil;

import com.ghpurefreepremiumvpn.ghbestfaster.R;
import com.bramevik.supervpnfree.activity.MainActivity;
import com.bramevik.supervpnfree.data.VpnProfile;
import com.bramevik.supervpnfree.logic.imc.ImcState;
import com.bramevik.supervpnfree.logic.imc.RemediationInstruction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * VpnService that acquires gateways from the API and runs the charon daemon
 * via JNI to establish the VPN connection.
 */
public class CharonVpnService extends VpnService implements Runnable {
	/**
	 * getFastestGateway keeps at most this many ranked gateways, so one acquire tries at most two
	 * main gateways before falling back to a relay.
	 */
	private static final int GATEWAY_CONNECT_SIZE = 2;
	public static final String LOG_FILE = "charon.log";
	private Thread mConnectionHandler;
	/**
	 * Written by setNextProfile and consumed by run, both under the service monitor; it is cleared
	 * as soon as run takes it.
	 */
	private VpnProfile mNextProfile;
	/**
	 * Profile of the running native session, or null when none is running; stopCurrentConnection
	 * uses null as "nothing to stop".
	 */
	private VpnProfile mCurrentProfile;
	/**
	 * Set by onDestroy so that run leaves its loop when it next handles a null profile.
	 */
	private volatile boolean mTerminate;
	/**
	 * True from stopCurrentConnection until run starts the next session. While set,
	 * STATE_CHILD_SA_DOWN, tryFallbackGateway and setErrorDisconnect do nothing, so teardown does
	 * not trigger fallbacks or error reports.
	 */
	private volatile boolean mIsDisconnecting;
	/**
	 * Wait condition for run. It is set before notifyAll, so a profile queued while run is busy is
	 * not lost.
	 */
	private volatile boolean mProfileUpdated;
	private String mLogFile;
	private String mAppDir;
	/**
	 * Copied from the current profile in run; the certificate getters below parse it.
	 */
	private volatile String mCurrentCertificateAlias;
	// State constants reported by the daemon
	static final int STATE_AUTH_ERROR = 3;
	static final int STATE_PEER_AUTH_ERROR = 4;
	static final int STATE_LOOKUP_ERROR = 5;
	static final int STATE_UNREACHABLE_ERROR = 6;
	static final int STATE_GENERIC_ERROR = 7;
	/**
	 * updateStatus matches these daemon codes: 1 and 2 change connection state, and 3 to 7 become
	 * an ErrorState that goes through tryFallbackGateway.
	 */
	static final int STATE_CHILD_SA_DOWN = 2;
	static final int STATE_CHILD_SA_UP = 1;

	private static final String TAG = CharonVpnService.class.getSimpleName();
	/**
	 * Intent extras read by onStartCommand.
	 */
	public static final String KEY_START_ONLY = "KEY_START_ONLY";
	public static final String KEY_LOCATION = "KEY_LOCATION";
	public static final String KEY_RECONNECT = "KEY_RECONNECT";
	public static final String KEY_FAKE_MODE = "KEY_FAKE_MODE";
	public static final String KEY_MAKE_FOREGROUND = "KEY_MAKE_FOREGROUND";
	public static final String KEY_CONNECT_OR_DISCONNECT = "KEY_CONNECT_OR_DISCONNECT";
	/**
	 * Built without a Looper argument, so each Handler posts to the thread that creates the
	 * service. handler carries UI and settings work from background threads.
	 */
	private Handler handler = new Handler();
	/**
	 * Holds only the session timeout DisconnectJob, so it can be cancelled without touching other
	 * posts.
	 */
	private Handler disconnectHandler = new Handler();
	/**
	 * Holds only ReconnectJob polling; a new start command cancels it.
	 */
	private Handler reconnectHandler = new Handler();
	private VpnStateService mService;
	/**
	 * Guards writes of mService and calls made on it from the state helpers.
	 */
	private final Object mServiceLock = new Object();
	private Context context;
	private AppSettings config;
	private NetworkManagerReceiver networkManagerReceiver;
	/**
	 * Ranked gateways not yet tried; obtainOneGatewayToConnect removes them front first.
	 */
	private List<GatewayVo> gatewayToConnectList = new ArrayList<>();
	/**
	 * True once the relay gateway is in use. run then uses MTU 800 instead of 1280, and
	 * tryFallbackGateway stops trying after a relay failure.
	 */
	private boolean useRelay = false;
	/**
	 * Reset on each start command and replaced by the acquire result; only element 0 is ever used.
	 */
	List<GatewayVo> relayGatewayVos = new ArrayList<>();
	private String currentLocation = null;
	/**
	 * Set by configAllowApps while a tunnel is established and read by showConnectedMsg.
	 */
	private boolean isSmartRoute = false;
	public boolean isUsingSmartRoute() {
		return isSmartRoute;
	}
	/**
	 * Helper native functions to initialize charon
	 */
	public native boolean initializeCharon(BuilderAdapter builder, String logfile, String appdir, boolean byod);

	/**
	 * Native; the result is sent as the s1 acquire parameter.
	 */
	public native String getS1(String username);

	/**
	 * Native; the result is sent as the s2 acquire parameter.
	 */
	public native String getS2(String username);

	/**
	 * Takes the serialized SettingsWriter output built in run.
	 */
	public native void initiate(String settings);

	/**
	 * Called only from stopCurrentConnection.
	 */
	public native void deinitializeCharon();

	/**
	 * Loads the native libraries. Before API 18 the dependencies of
	 * libandroidbridge are loaded separately.
	 */

	static {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			System.loadLibrary("strongswan");
			System.loadLibrary("charon");
			System.loadLibrary("ipsec");
		}
		System.loadLibrary("androidbridge");
	}
	/**
	 * Schedules a disconnect after the given delay in milliseconds.
	 */
	private void disconnectDelay(long time) {
		// Cancel any pending disconnect before scheduling a new one.
		disconnectHandler.removeCallbacksAndMessages(null);
		// DisconnectJob checks the state again when it fires, so a timeout that outlives its
		// session does nothing.
		disconnectHandler.postDelayed(new DisconnectJob(), time);
	}

	@Override
	public void onCreate() {
		context = this;

		config = AppSettings.getInstance(this);
		mLogFile = getLogFile(this);
		mAppDir = getFilesDir().getAbsolutePath();
		// Created here but started in onServiceConnected, so run does not begin before mService is
		// set.
		mConnectionHandler = new Thread(this);

		bindService(new Intent(this, VpnStateService.class), mServiceConnection, BIND_AUTO_CREATE);

		networkManagerReceiver = new NetworkManagerReceiver();
		// Network changes are watched for the whole life of the service and unregistered in
		// onDestroy.
		registerReceiver(networkManagerReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (mServiceLock) {
				mService = ((VpnStateService.LocalBinder)service).getService();
			}
			// Starts the worker loop; from here on setNextProfile calls are acted on.
			mConnectionHandler.start();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (mServiceLock) {
				mService = null;
			}
		}
	};

	/**
	 * Clean up any resources allocated.
	 */
	@Override
	public void onDestroy() {
		// Set before the null profile is queued, so run breaks out after stopping the connection.
		// The join then blocks until the worker has exited.
		mTerminate = true;
		setNextProfile(null);
		try {
			mConnectionHandler.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (networkManagerReceiver != null) {
			unregisterReceiver(networkManagerReceiver);
		}


		// Unbinds only if a binding was delivered.
		if (mService != null) {
			unbindService(mServiceConnection);
		}
	}

	/**
	 * Called when the system revokes our VPN permission.
	 */
	@Override
	public void onRevoke() {
		// Queues a null profile, so the worker stops the native session and reports DISABLED.
		setNextProfile(null);
	}

	/**
	 * Called each time the activity sends an intent.
	 */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as after a restart, changes nothing.
		if (intent != null) {
			// Checks run in order. Start-only returns at once. Fake mode reports CONNECTED without
			// starting any tunnel.
			if (intent.getBooleanExtra(KEY_START_ONLY, false)) {
				return START_NOT_STICKY;
			} else if (intent.getBooleanExtra(KEY_FAKE_MODE, false)) {
				setState(VpnStateService.State.CONNECTED);
				return START_NOT_STICKY;
			}


			boolean connectOrDisconnect = intent.getBooleanExtra(KEY_CONNECT_OR_DISCONNECT, false);
			// Toggle request: if connected, disconnect and stop; with no account, refuse;
			// otherwise fall through and connect.
			if (connectOrDisconnect) {
				if (mService != null && mService.getState() == VpnStateService.State.CONNECTED) {
					Toast.makeText(this, R.string.vpn_disconnect_msg, Toast.LENGTH_SHORT).show();
					setNextProfile(null);
					return START_NOT_STICKY;
				} else if (config.getUserAccount() == null) {
					Toast.makeText(this, R.string.login_require_msg, Toast.LENGTH_SHORT).show();
					return START_NOT_STICKY;
				} else {
					Toast.makeText(this, R.string.vpn_connect_msg, Toast.LENGTH_SHORT).show();
				}
			}


			// cancel to reconnect if new intent coming
			reconnectHandler.removeCallbacksAndMessages(null);

			String location = intent.getStringExtra(KEY_LOCATION);
			boolean isReconnect = intent.getBooleanExtra(KEY_RECONNECT, false);


			// Relay state is reset so each attempt starts with the main gateways.
			useRelay = false;
			relayGatewayVos = new ArrayList<>();
			// The reconnect flag wins over a location. With neither, the current connection is
			// stopped.
			if (isReconnect) {
				reconnect();
			} else if (location != null && location.length() > 0) {
				acquireVpnAndConnect(location);
			} else {
				setNextProfile(null);
			}

		}
		return START_NOT_STICKY;
	}



	/**
	 * Reconnects to the last saved location. If idle, it connects at once; otherwise it queues a
	 * disconnect and ReconnectJob polls until the state is DISABLED. With no saved location it
	 * does nothing.
	 */
	private void reconnect() {
		String location = config.getLastLocation();
		if (location != null && location.length() > 0) {

			if (mService == null || mService.getState() == VpnStateService.State.DISABLED) {
				acquireVpnAndConnect(location);
			} else {
				setNextProfile(null);
				reconnectHandler.removeCallbacksAndMessages(null);
				reconnectHandler.post(new ReconnectJob(location));
			}
		}
	}

	private class ReconnectJob implements Runnable {
		private String location;
		private int count;
		public ReconnectJob(String location) {
			this.location = location;
			this.count = 0;
		}
		@Override
		public void run() {
			// Polls every 300 ms: the first check runs at once and up to 20 repeats follow, so it
			// waits about 6000 ms and then gives up without any message.
			if (mService.getState() == VpnStateService.State.DISABLED) {
				acquireVpnAndConnect(location);
			} else if(count < 20) {
				reconnectHandler.postDelayed(this, 300);
				count++;
			}
		}
	}

	private void acquireVpnAndConnect(final String location) {

		// The location is recorded and the list cleared even when there is no account and the
		// method returns.
		currentLocation = location;
		gatewayToConnectList = new ArrayList<>();
		if (config.getUserAccount() == null) {
			return;
		}

		// A pending session timeout from the old connection must not fire during the new one.
		disconnectHandler.removeCallbacksAndMessages(null);

		// State changes go through the main-thread handler, because this method runs before the
		// API thread starts.
		handler.post(new Runnable() {
			@Override
			public void run() {
				setState(VpnStateService.State.CONNECTING);
			}
		});

		// The acquire call and the gateway pings block, so they run on their own thread; results
		// reach the UI only through handler posts.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					UserAccount account = config.getUserAccount();
					final ApiRequest apiRequest = new ApiRequest();
					apiRequest.setBaseUrl(config.getBaseUrl());
					apiRequest.setPath("/api/acquire.json");
					apiRequest.addParam("username", account.getUsername());
					apiRequest.addParam("password", account.getPassword());
					apiRequest.addParam("signInUsername", account.getSignInUsername());
					apiRequest.addParam("signInPassword", account.getSignInPassword());
					apiRequest.addParam("loginType", account.getLoginType() + "");
					apiRequest.addParam("platform", "a");
					apiRequest.addParam("location", location);
					apiRequest.addParam("alias", AppInfoUtil.getAlias(context));
					apiRequest.addParam("channel", AppInfoUtil.getChannel(context));
					apiRequest.addParam("appVersionCode", DeviceInfoUtil.getVersionCode(context) + "");
					apiRequest.addParam("deviceId", DeviceInfoUtil.getDeviceId(context));
					apiRequest.addParam("imsi", DeviceInfoUtil.getImsi(context));
					apiRequest.addParam("package", AppInfoUtil.getPackageName(context));
					apiRequest.addParam("sign", AppInfoUtil.getSign(context));
					apiRequest.addParam("localGeo", AppInfoUtil.getLocalGeo(context));
					apiRequest.addParam("s1", getS1(account.getUsername()));
					apiRequest.addParam("s2", getS2(account.getUsername()));

					// Blocking call.
					final ApiResult<AcquireResponse> result = ApiClient.execute(apiRequest);

					if (result.isSuccess()) {
						final UserAccount userAccount = result.getData().getUserAccount();

						// Account, geo and IP from the response are saved on the main thread
						// before the gateways are used.
						saveGeo(userAccount, result.getData().getGeo(), result.getData().getUserIp());
						if (result.getNotice().length() > 0) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, result.getNotice(), Toast.LENGTH_LONG).show();
								}
							});
						}

						List<GatewayVo> gateways = result.getData().getGateways();

						relayGatewayVos = result.getData().getRelayGateways();

						// An empty main list with relays present goes to the else branch:
						// getFastestGateway returns an empty list, obtainOneGatewayToConnect
						// returns null, and tryFallbackGateway connects to relay 0.
						if (gateways.size() == 0 && relayGatewayVos.size() == 0) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, R.string.try_another, Toast.LENGTH_SHORT).show();
									mIsDisconnecting = false;
									setErrorDisconnect(VpnStateService.ErrorState.ACQUIRE_FAIL, true);
								}
							});

						} else {
							// Blocks until every gateway ping finishes, up to about one second
							// each.
							gatewayToConnectList = getFastestGateway(gateways, config.isReportSpeed());
							// Takes the best ranked gateway; the rest stay in gatewayToConnectList
							// for tryFallbackGateway.
							GatewayVo gateway = obtainOneGatewayToConnect();
							if (gateway != null) {
								prepareProfileAndConnect(gateway);
								// Saves the hosts of every returned gateway, not only the ranked
								// ones, plus any failed gateways the request recorded.
								saveApiGateway(gateways, apiRequest.getFailedGateways());
							} else {
								tryFallbackGateway(VpnStateService.ErrorState.ACQUIRE_FAIL);
							}
						}
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (result.getMessage().length() > 0) {
									Toast.makeText(context, result.getMessage(), Toast.LENGTH_LONG).show();
								}
								// Cleared so that setErrorDisconnect is not skipped.
								mIsDisconnecting = false;
								int code = result.getCode();
								// -11 maps to VIP_EXPIRED, -15 to PURCHASE_REQUIRED (reported
								// without an error status), and any other code to ACQUIRE_FAIL.
								if (code == -11) {
									setErrorDisconnect(VpnStateService.ErrorState.VIP_EXPIRED, true);
								} else if (code == -15) {
									setErrorDisconnect(VpnStateService.ErrorState.PURCHASE_REQUIRED, false);
								}else {
									setErrorDisconnect(VpnStateService.ErrorState.ACQUIRE_FAIL, true);
								}
							}
						});
					}
				} catch (final Exception e) {
					e.printStackTrace();

					handler.post(new Runnable() {
						@Override
						public void run() {
							mIsDisconnecting = false;
							setErrorDisconnect(VpnStateService.ErrorState.ACQUIRE_FAIL, true);
						}
					});
				}
			}
		}).start();

	}

	private void showConnectedMsg() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (isSmartRoute) {
					Toast.makeText(context, R.string.smart_route_connected_msg, Toast.LENGTH_LONG).show();
				}
			}
		});

	}

	private void saveGeo(final UserAccount userAccount, final String geo, final String userIp) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				config.setUserAccount(userAccount);
				config.saveGeo(geo);
				config.saveUserIp(userIp);
			}
		});
	}

	private void saveApiGateway(final List<GatewayVo> gatewayVos, final List<String> errorGateways) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				List<String> hosts = new ArrayList<>();
				for (GatewayVo gateway : gatewayVos) {
					hosts.add(gateway.getServer());
				}
				config.saveGatewayHosts(hosts);
				// An empty failure list leaves earlier saved failures in place.
				if (errorGateways.size() > 0) {
					config.saveFailedGateways(errorGateways);
				}
			}
		});
	}

	/**
	 * Builds a profile from the gateway and the stored account. A null gateway or account queues
	 * null, which disconnects.
	 */
	private void prepareProfileAndConnect(GatewayVo gateway) {
		UserAccount account = config.getUserAccount();
		VpnProfile profile = null;
		if (gateway != null && account != null) {
			profile = new VpnProfile();
			profile.setName(this.getResources().getString(R.string.app_name));
			profile.setGateway(gateway.getServer());

			// Sign-in credentials win over the fallback pair when a sign-in username is set.
			if (StringUtil.isNotEmpty(account.getSignInUsername())) {
				profile.setUsername(account.getSignInUsername());
				profile.setPassword(account.getSignInPassword());
			} else {
				profile.setUsername(account.getFallbackUsername());
				profile.setPassword(account.getFallbackPassword());
			}


			profile.setCertificateAlias(gateway.getCertificateAlias());
			profile.setPort(gateway.getPort());
		}

		/**
		 * Stores the next profile to connect.  This way the currently running connection can be terminated
		 * before actually starting the new one.  The run() method checks this variable to decide whether to
		 * start a new connection.  If it is called with NULL as argument, the current connection is terminated.
		 */
		setNextProfile(profile);
	}

	/**
	 * Synchronized on the service monitor, as setNextProfile and run are, so the API thread and
	 * status callbacks take gateways one at a time.
	 */
	private synchronized GatewayVo obtainOneGatewayToConnect() {
		if (gatewayToConnectList.size() > 0) {
			return gatewayToConnectList.remove(0);
		}
		return null;
	}


	/**
	 * Start an new or replace the currently running VPN connection.
	 */
	private synchronized void setNextProfile(VpnProfile profile) {
		// These three steps pair with the wait loop in run. If several calls happen before run
		// wakes, only the last profile is used.
		mNextProfile = profile;
		mProfileUpdated = true;
		notifyAll();

	}

	private void setState(final VpnStateService.State state) {
		synchronized(mServiceLock) {
			if (mService != null) {
				mService.setState(state, this);
				if (state == VpnStateService.State.CONNECTED) {
					UserAccount account = config.getUserAccount();
					if (account != null && account.getTimeoutSeconds() > 0) {
						// The account timeout is in seconds; for example 3600 schedules
						// DisconnectJob after 3,600,000 ms.
						disconnectDelay(account.getTimeoutSeconds() * 1000);
					}

					// Reports a connected status with code 0 for the current gateway.
					StatusReporter.reportStatus(this, handler, AppSettings.getInstance(this), getCurrentGateway(), 0, 0);

				}
			}
		}
	}

	private void setError(final VpnStateService.ErrorState error) {

		synchronized(mServiceLock) {
			if (mService != null) {
				mService.setError(error);
				StatusReporter.reportStatus(this, handler, AppSettings.getInstance(this), getCurrentGateway(), 1, StatusReporter.toErrorCode(error, this));
			}
		}
	}

	private void setImcState(ImcState state) {
		synchronized(mServiceLock) {
			if (mService != null) {
				mService.setImcState(state);
			}
		}
	}

	/**
	 * Called from the native code.
	 *
	 * @param status status code
	 */
	public void updateStatus(int status) {
		VpnStateService.ErrorState error = null;
		switch (status) {
			case STATE_CHILD_SA_DOWN:
				// A CHILD_SA_DOWN outside teardown means the tunnel dropped, so the session is
				// stopped through the worker.
				if (!mIsDisconnecting) {
					setNextProfile(null);
				}
				break;
			case STATE_CHILD_SA_UP:
				setState(VpnStateService.State.CONNECTED);
				// The toast is only shown when configAllowApps turned on smart routing for this
				// tunnel.
				showConnectedMsg();
				break;
			case STATE_AUTH_ERROR:
				error = VpnStateService.ErrorState.AUTH_FAILED;
				break;
			case STATE_PEER_AUTH_ERROR:
				error = VpnStateService.ErrorState.PEER_AUTH_FAILED;
				break;
			case STATE_LOOKUP_ERROR:
				error = VpnStateService.ErrorState.LOOKUP_FAILED;
				break;
			case STATE_UNREACHABLE_ERROR:
				error = VpnStateService.ErrorState.UNREACHABLE;
				break;
			case STATE_GENERIC_ERROR:
				error = VpnStateService.ErrorState.GENERIC_ERROR;
				break;
			default:
				Log.e(TAG, "Unknown status code received");
				break;
		}
		// Status codes 1 and 2 and unknown codes leave error null and start no fallback.
		if (error != null) {
			tryFallbackGateway(error);
		}
	}

	private void tryFallbackGateway(VpnStateService.ErrorState error) {
		// Errors raised by teardown itself are ignored.
		if (mIsDisconnecting) {
			return;
		}

		// The failing host is read first; run only replaces mCurrentProfile when it takes the
		// queued profile.
		String errorGatewayHost = getCurrentGateway();

		GatewayVo gateway = obtainOneGatewayToConnect();
		// Another main gateway remains: report the failure with reconnect false and queue it.
		if (gateway != null) {
			sendErrorStatus(errorGatewayHost, error, "main", false);
			DebugLog.log("try more gateway.....");
			prepareProfileAndConnect(gateway);
		} else {
			// If the relay has already failed, the attempt ends. If it has not been tried, relay 0
			// is queued and the return skips the final error. With no relay, the attempt ends as a
			// main failure.
			if (useRelay) {
				sendErrorStatus(errorGatewayHost, error, "relay", true);
			} else if (relayGatewayVos.size() > 0) {
				sendErrorStatus(errorGatewayHost, error, "main", false);
				DebugLog.log("use relay.....");
				useRelay = true;
				prepareProfileAndConnect(relayGatewayVos.get(0));

				return;
			} else {
				sendErrorStatus(errorGatewayHost, error, "main", true);
			}
			setErrorDisconnect(error, false);
		}
	}

	private void sendErrorStatus(String errorGatewayHost, VpnStateService.ErrorState error, String type, boolean reconnect) {
		// The reconnect flag is sent as the string "true" or "false".
		StatusReporter.reportErrorDetail(this, handler, config, errorGatewayHost, 1, StatusReporter.toErrorCode(error, this), type, reconnect ? "true" : "false");
	}
	private void stopCurrentConnection() {
		// Reentrant with run, which already holds this monitor; other callers wait for the
		// worker's block to finish.
		synchronized (this) {
			if (mCurrentProfile != null) {
				// The flag is set before deinitializing, so a CHILD_SA_DOWN raised during shutdown
				// does not queue another stop.
				setState(VpnStateService.State.DISCONNECTING);
				mIsDisconnecting = true;

				// Paired with SimpleFetcher.enable in run before each start.
				SimpleFetcher.disable();
				deinitializeCharon();

				Log.i(TAG, "charon stopped");

				mCurrentProfile = null;
			}
		}
	}

	/**
	 * Passed to the native side to configure the tunnel. Each add method returns false instead of
	 * throwing on an IllegalArgumentException. Addresses, routes and MTU are also written to
	 * mCache so establishNoDns can rebuild the tunnel without DNS servers or search domains.
	 */
	public class BuilderAdapter {
		private final String mName;
		private Builder mBuilder;
		private boolean routeInited = false;

		private BuilderCache mCache;
		private BuilderCache mEstablishedCache;

		public BuilderAdapter(String name) {
			this.mName = name;
			mBuilder = createBuilder(name);
			routeInited = false;
			mCache = new BuilderCache();
		}

		public synchronized boolean addAddress(String address, int prefixLength) {
			try {
				mBuilder.addAddress(address, prefixLength);
				this.mCache.addAddress(address, prefixLength);
				return true;
			} catch (IllegalArgumentException e) {
				return false;
			}
		}

		public synchronized boolean addDnsServer(String address) {
			try {
				mBuilder.addDnsServer(address);
				return true;
			} catch (IllegalArgumentException e) {
				return false;
			}
		}

		public synchronized boolean addRoute(String address, int prefixLength) {
			try {
				mBuilder.addRoute(address, prefixLength);
				this.mCache.addRoute(address, prefixLength);
				return true;
			} catch (IllegalArgumentException e) {
				return false;
			}
		}

		public synchronized boolean addSearchDomain(String domain) {
			try {
				mBuilder.addSearchDomain(domain);
				return true;
			} catch (IllegalArgumentException e) {
				return false;
			}
		}

		/**
		 * Per-app rules are applied only here, not in establishNoDns. Returns -1 if the builder
		 * throws or returns no descriptor.
		 */
		public synchronized int establish() {

			configAllowApps(mBuilder);

			ParcelFileDescriptor fd = null;
			try {
				fd = mBuilder.establish();
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
			if (fd == null) {
				return -1;
			}
			if (mService != null) {
				mService.setLastConnectionTime(System.currentTimeMillis());
			}

			// After success, a fresh builder and cache start the next configuration empty. The
			// settings just used are kept for establishNoDns.
			this.mBuilder = createBuilder(this.mName);
			this.routeInited = false;
			mEstablishedCache = mCache;
			mCache = new BuilderCache();

			// Detaching passes ownership of the raw descriptor to the caller.
			return fd.detachFd();
		}

		/**
		 * Rebuilds from the last established addresses, routes and MTU only. Returns -1 if
		 * establish has never succeeded or if building fails.
		 */
		public synchronized int establishNoDns() {

			if (mEstablishedCache == null) {
				return -1;
			}
			ParcelFileDescriptor fd = null;
			try {
				Builder b = createBuilder(this.mName);

				mEstablishedCache.applyData(b);

				fd = b.establish();
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
			if (fd == null) {
				return -1;
			}
			return fd.detachFd();
		}

		public synchronized boolean setMtu(int mtu) {
			try {
				this.mBuilder.setMtu(mtu);
				this.mCache.setMtu(mtu);
				return true;
			} catch (IllegalArgumentException e) {
				return false;
			}
		}

		private Builder createBuilder(String name) {
			Builder builder = CharonVpnService.this.new Builder();
			// The session label is always mName.
			builder.setSession(this.mName);

			Context context = CharonVpnService.this.getApplicationContext();
			// Tapping the system VPN entry opens MainActivity.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setConfigureIntent(pendingIntent);
			return builder;
		}

	}

	/**
	 * Records the builder calls that can be replayed; DNS servers and search domains are not
	 * recorded. mMtu stays 0 until setMtu is called.
	 */
	public class BuilderCache {
		private final List<PrefixedAddress> mAddresses = new ArrayList<>();
		private final List<PrefixedAddress> mRoutes = new ArrayList<>();
		private int mMtu;

		public void addAddress(String address, int prefixLength) {
			this.mAddresses.add(new PrefixedAddress(address, prefixLength));
		}

		public void addRoute(String address, int prefixLength) {
			this.mRoutes.add(new PrefixedAddress(address, prefixLength));
		}

		/**
		 * Replays addresses, then routes, in the order they were added.
		 */
		public void applyData(Builder builder) {
			for (PrefixedAddress address : this.mAddresses) {
				builder.addAddress(address.mAddress, address.mPrefix);
			}

			for (PrefixedAddress route : this.mRoutes) {
				builder.addRoute(route.mAddress, route.mPrefix);
			}
			builder.setMtu(mMtu);
		}

		public void setMtu(int mtu) {
			this.mMtu = mtu;
		}

		private class PrefixedAddress {
			public String mAddress;
			public int mPrefix;

			public PrefixedAddress(String address, int prefix) {
				this.mAddress = address;
				this.mPrefix = prefix;
			}
		}
	}


	/**
	 * Parses the alias string's bytes, in the platform charset, as one X.509 certificate and
	 * returns its encoding as a one-element array. Any failure, including a null alias, returns
	 * null.
	 */
	private byte[][] getTrustedCertificates() {
		ArrayList<byte[]> certificateAsn1Bytes = new ArrayList<>();
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

			InputStream in = new ByteArrayInputStream(mCurrentCertificateAlias.getBytes());
			Certificate certificate = certFactory.generateCertificate(in);
			in.close();
			certificateAsn1Bytes.add(certificate.getEncoded());

			return certificateAsn1Bytes.toArray(new byte[certificateAsn1Bytes.size()][]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private PrivateKey getUserKey() throws KeyChainException, InterruptedException {
		return KeyChain.getPrivateKey(this.getApplicationContext(), null);
	}

	/**
	 * Same parsing as getTrustedCertificates, with null on any failure.
	 */
	private byte[][] getUserCertificate() {
		ArrayList<byte[]> certificateAsn1Bytes = new ArrayList<>();
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

			InputStream in = new ByteArrayInputStream(mCurrentCertificateAlias.getBytes());
			Certificate certificate = certFactory.generateCertificate(in);
			in.close();
			certificateAsn1Bytes.add(certificate.getEncoded());

			return certificateAsn1Bytes.toArray(new byte[certificateAsn1Bytes.size()][]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns an empty string when no session is running, so status reports always get a non-null
	 * host.
	 */
	private String getCurrentGateway() {
		if (mCurrentProfile != null) {
			return mCurrentProfile.getGateway();
		}
		return "";
	}

	@SuppressWarnings("unused")
	public void updateImcState(int state) {
		// Values ImcState does not recognise are ignored.
		ImcState newState = ImcState.fromValue(state);
		if (newState != null) {
			setImcState(newState);
		}
	}

	@SuppressWarnings("unused")
	public void addRemediationInstruction(String xml) {
		// Each parsed instruction is handed over under the lock and dropped if the state service
		// is unbound.
		for (RemediationInstruction instr : RemediationInstruction.fromXml(xml)) {
			synchronized(mServiceLock) {
				if (mService != null) {
					mService.addRemediationInstruction(instr);
				}
			}
		}
	}

	@Override
	public void run() {
		// Worker loop: it holds the service monitor except while waiting, so setNextProfile and
		// obtainOneGatewayToConnect wait while a session is stopped or started.
		while (true) {
			synchronized (this) {
				try {

					// The loop guards against spurious wakeups.
					while(!mProfileUpdated) {
						this.wait();
					}

					mProfileUpdated = false;
					// Always stops the old session first, whether or not a new profile follows.
					stopCurrentConnection();
					if (mNextProfile != null) {

						mCurrentProfile = mNextProfile;
						mNextProfile = null;

						mCurrentCertificateAlias = mCurrentProfile.getCertificateAlias();

						startConnection(mCurrentProfile);

						// Cleared only after the old session stops, so errors from the new session
						// are handled again.
						mIsDisconnecting = false;

						SimpleFetcher.enable();
						// The final argument is passed as false.
						if (initializeCharon(
								new BuilderAdapter(mCurrentProfile.getName()),
								mLogFile,
								mAppDir,
								false)) {
							Log.i(TAG, "charon started");
							SettingsWriter writer = new SettingsWriter();
							writer.setValue("global.language", Locale.getDefault().getLanguage());
							// 800 for the relay and 1280 otherwise.
							writer.setValue("global.mtu", Integer.valueOf(useRelay ? 800 : 1280));
							writer.setValue("connection.type", mCurrentProfile.getVpnType().getIdentifier());
							writer.setValue("connection.server", mCurrentProfile.getGateway());
							writer.setValue("connection.port", mCurrentProfile.getPort());
							writer.setValue("connection.username", mCurrentProfile.getUsername());
							writer.setValue("connection.password", mCurrentProfile.getPassword());
							initiate(writer.serialize());
						} else {
							Log.e(TAG, "failed to start charon");
							// On failure, the error is reported, the state goes to DISABLED, and
							// the profile is cleared so the next stop does nothing.
							setErrorDisconnect(VpnStateService.ErrorState.GENERIC_ERROR, true);
							setState(VpnStateService.State.DISABLED);
							mCurrentProfile = null;
						}
					} else {
						setState(VpnStateService.State.DISABLED);
						// A null profile means disconnect; the loop exits only once onDestroy has
						// set mTerminate.
						if (mTerminate) {
							break;
						}
					}
				} catch (InterruptedException ex) {
					// An interrupt stops the session and the loop keeps waiting.
					stopCurrentConnection();
					setState(VpnStateService.State.DISABLED);
				}
			}
		}
	}

	private void startConnection(final VpnProfile profile) {
		synchronized(mServiceLock) {
			if (mService != null) {
				mService.startConnection(profile);
			}
		}
	}

	/**
	 * On API 21 and above only. Smart route off: apps from AppFilter are excluded. Smart route on:
	 * only the saved allowed apps not in that excluded set, plus a fixed set of system packages,
	 * use the tunnel. Package names that are not installed are skipped.
	 */
	private synchronized void configAllowApps(Builder builder) {
		isSmartRoute = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (!config.isSmartRouteOn()) {
				Set<String> excludedApps = AppFilter.getExcludedApps();
				for (String appName : excludedApps) {
					try {
						builder.addDisallowedApplication(appName);
					} catch (PackageManager.NameNotFoundException e) {
					}
				}
			}
			else {
				isSmartRoute = true;
				// tell the VPN to allow access to the whitelisted apps

				Set<String> excludedApps = AppFilter.getExcludedApps();
				List<String> allowedApps = config.getAllowedApps();

				for (String appName : allowedApps) {
					if (!excludedApps.contains(appName)) {
						try {
							builder.addAllowedApplication(appName);
						} catch (PackageManager.NameNotFoundException e) {

						}
					}
				}

				// A fixed set of system and platform service packages is always allowed; each is
				// wrapped so a missing package does not stop the rest.
				try {
					builder.addAllowedApplication("android");
				} catch (Exception e) {

				}

				try {
					builder.addAllowedApplication("com.google.android.gsf.login");
				} catch (Exception e) {

				}

				try {
					builder.addAllowedApplication("com.google.android.gsf");
				} catch (Exception e) {

				}

				try {
					builder.addAllowedApplication("com.google.android.gms");
				} catch (Exception e) {

				}
				try {
					builder.addAllowedApplication("com.android.providers.downloads");
				} catch (Exception e) {

				}
				try {
					builder.addAllowedApplication("com.android.providers.downloads.ui");
				} catch (Exception e) {

				}
			}

		}
	}



	/**
	 * Same path onCreate stores in mLogFile; static so other classes can find the log without a
	 * service instance.
	 */
	public static String getLogFile(Context context) {
		return context.getFilesDir().getAbsolutePath() + File.separator + LOG_FILE;
	}

	/**
	 * Tracks changes of the active network type.
	 */

	private class NetworkManagerReceiver extends BroadcastReceiver {
		/**
		 * Starts as mobile and follows the last non-null active network type.
		 */
		private int preType = ConnectivityManager.TYPE_MOBILE;
		@Override
		public void onReceive(Context context, Intent intent) {

			NetworkInfo networkInfo = NetworkUtil.getActiveNetworkInfo(context);
			if (networkInfo != null) {
				int type = networkInfo.getType();

				if (preType == ConnectivityManager.TYPE_MOBILE && type == ConnectivityManager.TYPE_WIFI) {
					// A switch from mobile to Wi-Fi currently triggers no action.
					if (mService != null && mService.getState() == VpnStateService.State.CONNECTED) {
					}
				}

				preType = networkInfo.getType();
			}
		}
	}

	private class DisconnectJob implements  Runnable {
		@Override
		public void run() {
			// Fires only while still connected; otherwise the timeout is dropped.
			if (mService != null) {
				if (mService.getState() == VpnStateService.State.CONNECTED) {
					Toast.makeText(context, R.string.vpn_disconnect_msg, Toast.LENGTH_SHORT).show();
					setNextProfile(null);
				}
			}
		}
	}

	private List<GatewayVo> getFastestGateway(List<GatewayVo> gateways, boolean isReportSpeed) {
		// Synchronized because the pool threads add results concurrently.
		final List<GatewaySpeed> gatewaySpeedList = Collections.synchronizedList(new ArrayList<GatewaySpeed>());

		// One count per gateway; with an empty list await returns at once and the result is empty.
		final CountDownLatch latch = new CountDownLatch(gateways.size());

		// Up to 15 pings run at once.
		ExecutorService exec = Executors.newFixedThreadPool(15);

		for (final GatewayVo gateway : gateways) {
			exec.execute(new Runnable() {
				@Override
				public void run() {
					final long speed = getGatewaySpeedByPing(gateway.getServer());

					GatewaySpeed gatewaySpeed = new GatewaySpeed();
					gatewaySpeed.setSpeed(speed);
					gatewaySpeed.setGatewayVo(gateway);
					gatewaySpeedList.add(gatewaySpeed);

					latch.countDown();
				}

				private long getGatewaySpeedByPing(String host) {
					try {
						InetAddress addr = InetAddress.getByName(host);
						long start = Calendar.getInstance().getTimeInMillis();
						// One-second reachability timeout.
						boolean isConnected = addr.isReachable(1000);
						long end = Calendar.getInstance().getTimeInMillis();

						if (isConnected) {
							long diff = end - start;
							if (diff > 0) {
								// Score is 51200 divided by elapsed ms; for example 40 ms gives
								// 1280. A zero reading scores 100, and unreachable or failed
								// lookups score 0.
								return 50 * 1024 / diff;
							}
							return 100;
						}
						return 0;
					} catch (Exception exception) {
						exception.printStackTrace();
						return 0;
					}
				}
			});
		}
		// No new tasks are accepted; queued pings still finish.
		exec.shutdown();


		try {
			latch.await();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (isReportSpeed) {
			StatusReporter.reportGatewaySpeeds(context, handler, config, gatewaySpeedList);
		}

		// Sorted by GatewaySpeed's own ordering; the first GATEWAY_CONNECT_SIZE entries are
		// returned.
		Collections.sort(gatewaySpeedList);

		List<GatewayVo> retList = new ArrayList<>();
		for (GatewaySpeed gatewaySpeed : gatewaySpeedList) {
			if (retList.size() < GATEWAY_CONNECT_SIZE) {
				retList.add(gatewaySpeed.getGatewayVo());
			} else {
				break;
			}
		}
		return retList;
	}

	/**
	 * Reads the stream to the end and returns bits per second; for example 256000 bytes in 2000 ms
	 * gives 2,048,000 × 1000 / 2000 = 1,024,000. Returns 0 for zero elapsed time or any exception.
	 */
	private long getGatewaySpeed(InputStream inputStream) {
		try {
			long start = Calendar.getInstance().getTimeInMillis();

			byte[] buffer = new byte[2048];
			int count;
			long size = 0;


			while ((count = inputStream.read(buffer)) != -1)
			{
				size += count;
			}

			inputStream.close();

			long end = Calendar.getInstance().getTimeInMillis();

			long diff = end - start;

			if (diff == 0) {
				return 0;
			}

			return (long) ((size * 8) * 1000 / (double) diff);

		} catch (Exception exception) {
			exception.printStackTrace();

			return 0;
		}
	}

	/**
	 * Sets the error on VpnStateService and, if asked, reports it with type "other". It does not
	 * stop the connection, and it does nothing while disconnecting or unbound.
	 */
	private void setErrorDisconnect(VpnStateService.ErrorState error, boolean reportError) {
		synchronized(mServiceLock) {
			if (mService != null && !mIsDisconnecting) {
				mService.setError(error);
				if (reportError) {
					sendErrorStatus(getCurrentGateway(), error, "other", true);
				}
			}
		}
	}

	private static String getDeviceString() {
		// Joins model, brand, product and manufacturer into one string.
		return Build.MODEL + " - " + Build.BRAND + "/" + Build.PRODUCT + "/" + Build.MANUFACTURER;
	}

	private static String getAndroidVersion() {
		String version = "Android " + Build.VERSION.RELEASE + " - " + Build.DISPLAY;
		// The security patch level is appended only on API 23 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			version += "/" + Build.VERSION.SECURITY_PATCH;
		}
		return version;
	}
}
