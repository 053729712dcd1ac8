/*
 * Exercises connecting the VPN end to end against the API server. Each test registers an account,
 * starts MainActivity with VpnStateService bound, and taps the connect button or a notification
 * action. It follows the state while until() hands every started service intent to its service.
 * The fields carry the account, settings, state service, CharonVpnService controller and screen
 * between helpers and tests. tearDown switches server auto-connect off and destroys the VPN
 * service. Checks read the state, the status text, the server's status report lines and the
 * per-gateway login records.
 */
package com.bramevik.supervpnfree.activity;

import static com.bramevik.supervpnfree.TestEnv.app;
import static com.bramevik.supervpnfree.TestEnv.server;
import static com.bramevik.supervpnfree.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bramevik.supervpnfree.TestEnv;
import com.bramevik.supervpnfree.logic.CharonVpnService;
import com.bramevik.supervpnfree.logic.VpnStateService;
import com.bramevik.supervpnfree.logic.VpnStateService.State;
import com.ghpurefreepremiumvpn.ghbestfaster.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import apistub.Account;
import apistub.Gateway;
import core.vpn.common.model.AppSettings;

/** Connecting from the main button and from the notification, down to the gateways. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private Account account;
    private AppSettings settings;
    private VpnStateService state;
    /**
     * Null until the first CharonVpnService intent is dispatched; until() keeps the returned
     * controller so later intents reach the same service.
     */
    private ServiceController<CharonVpnService> charon;
    private MainActivity main;

    @Before
    public void setUp() {
        account = TestEnv.registered();
        settings = TestEnv.settings();
        ShadowVpnService.setPrepareResult(null);
        // Report lines from earlier tests are cleared so that contains and count checks see only
        // this test's reports.
        server().statusLines.clear();
    }

    @After
    public void tearDown() {
        // The server is shared by all tests, so auto-connect switched on by one test is switched
        // off again here.
        server().autoConnect = false;
        if (charon != null) {
            charon.destroy();
        }
    }

    /** Waits for the condition while the system runs the started services. */
    private void until(BooleanSupplier condition) {
        // Dispatching inside the condition lets each 100 ms looper step also deliver the service
        // intents started during it.
        waitFor(() -> {
            charon = TestEnv.dispatchServices(state, charon);
            return condition.getAsBoolean();
        });
    }

    private void startMain() {
        main = TestEnv.startMain();
        // The state is read from the activity's own service reference, so checks see the instance
        // the screen follows.
        state = main.vpnService;
        // A single round delivers any service intents started while the activity came up.
        until(() -> true);
    }

    private void click() {
        main.findViewById(R.id.btnConnectCommon).performClick();
    }

    private String word() {
        return main.<TextView>findViewById(R.id.btnConnectCommon).getText().toString();
    }

    private boolean shows(State expected, int status) {
        // True only when service state and status text agree, for example CONNECTED together with
        // the vpn_connected string.
        return state.getState() == expected && main.getString(status).equals(main.<TextView>findViewById(R.id.textStatus).getText().toString());
    }

    private long logins(String location) {
        // Counts this account's fallbackUsername logins summed over every gateway of the location;
        // a reconnect adds one, taking 1 to 2.
        return server().gateways(location).stream().mapToLong(g -> g.logins.stream().filter(account.fallbackUsername::equals).count()).sum();
    }

    @Test
    public void mainButtonConnectsReportsAndDisconnects() {
        startMain();
        click();
        assertEquals(main.getString(R.string.connect_btn_desc_connecting), word());
        until(() -> shows(State.CONNECTED, R.string.vpn_connected) && server().statusLines.contains("report gateway=127.0.0.1 status=0 errorCode=0"));
        assertEquals(main.getString(R.string.connect_btn_desc_connected), word());
        assertEquals(1, logins("us"));
        // the gateway probes leave no threads behind
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().matches("pool-\\d+-thread-\\d+")));
        // back on the screen later, the button still shows the connection
        TestEnv.mainController.pause().stop().restart().resume();
        // One looper step lets the restarted screen refresh before the button text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(main.getString(R.string.connect_btn_desc_connected), word());

        click();
        until(() -> shows(State.DISABLED, R.string.vpn_idle));
        assertEquals(main.getString(R.string.connect_btn_desc_idle), word());

        // once destroyed, the screen no longer follows the state
        TestEnv.mainController.pause().stop().destroy();
        state.setState(State.CONNECTING, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.vpn_idle), main.<TextView>findViewById(R.id.textStatus).getText().toString());
    }

    @Test
    public void accountTimeoutDisconnects() {
        account.timeoutSeconds = 60;
        settings.setUserAccount(TestEnv.fetchAccount(account));
        startMain();
        click();
        until(() -> shows(State.CONNECTED, R.string.vpn_connected));
        // Advancing the looper clock 61 seconds passes the 60 second account timeout, which must
        // drop the connection and show the disconnect toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        until(() -> shows(State.DISABLED, R.string.vpn_idle));
        assertEquals(main.getString(R.string.vpn_disconnect_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoConnectFallsBackThroughDeadGatewaysToRelay() throws Exception {
        // Every de gateway is killed, so each direct attempt fails as unreachable and only the
        // relay can carry the connection.
        for (Gateway g : server().gateways("de")) {
            server().killGateway(g.port);
        }
        server().autoConnect = true;
        settings.setSelectedLocation("de", "Germany");
        startMain();
        click();
        // auto-connect brings the service up first and connects once it runs
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getBooleanExtra(CharonVpnService.KEY_START_ONLY, false));
        // The report expected for each dead gateway: status 1, UNREACHABLE's ordinal as error
        // code, type main and no reconnect; the wait asks for exactly two.
        String failed = "errorDetail gateway=127.0.0.1 status=1 errorCode=" + VpnStateService.ErrorState.UNREACHABLE.ordinal() + " type=main reconnect=false";
        until(() -> shows(State.CONNECTED, R.string.vpn_connected) && server().statusLines.stream().filter(failed::equals).count() == 2);
        assertTrue(server().relay.logins.contains(account.fallbackUsername));
        // The VPN service's log file must mention mtu 800 for the tunnel that came up.
        assertTrue(new String(Files.readAllBytes(Paths.get(CharonVpnService.getLogFile(app())))).contains("mtu 800"));
    }

    @Test
    public void refusedAcquireShowsPurchaseOrReportsExpiredVip() {
        // With jp selected for this free account, the connect tap must end in the purchase dialog
        // with the vip_timer_free message and the idle state.
        settings.setSelectedLocation("jp", "Japan");
        startMain();
        click();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shows(State.DISABLED, R.string.vpn_idle));
        AlertDialog purchase = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.vip_timer_free), shadowOf(purchase).getMessage().toString());
        purchase.dismiss();

        // VIP expiry a second in the past makes the next attempt fail as VIP_EXPIRED, reported
        // with an empty gateway, type other and reconnect true.
        server().account(account.username).setVip(System.currentTimeMillis() - 1000);
        click();
        String expired = "errorDetail gateway= status=1 errorCode=" + VpnStateService.ErrorState.VIP_EXPIRED.ordinal() + " type=other reconnect=true";
        until(() -> server().statusLines.contains(expired) && shows(State.DISABLED, R.string.vpn_idle));
        assertEquals("Your VIP has expired", ShadowToast.getTextOfLatestToast());
        // The dismissed purchase dialog must stay closed for the expired case, which shows only a
        // toast.
        assertFalse(purchase.isShowing());
        // purchase required is not reported to the status API
        assertFalse(server().statusLines.stream().anyMatch(l -> l.contains("errorCode=" + VpnStateService.ErrorState.PURCHASE_REQUIRED.ordinal())));
    }

    private Notification.Action action(int index) {
        NotificationManager nm = (NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Reads an action of the first posted notification; as used below, index 0 connects or
        // disconnects and index 1 reconnects.
        return shadowOf(nm).getAllNotifications().get(0).actions[index];
    }

    /** A tap on a notification action, as the system runs it: VpnDialogActivity, then the services it starts. */
    private void tap(int index) throws Exception {
        // Sending the PendingIntent records the activity start, which is then built by hand as the
        // system would launch it.
        action(index).actionIntent.send();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VpnDialogActivity.class.getName(), open.getComponent().getClassName());
        // VpnDialogActivity must finish during setup after starting its services, which until()
        // then dispatches.
        assertTrue(Robolectric.buildActivity(VpnDialogActivity.class, open).setup().get().isFinishing());
    }

    @Test
    public void notificationConnectsReconnectsAndDisconnects() throws Exception {
        settings.setSelectedLocation("us", "United States");
        startMain();
        assertEquals(main.getString(R.string.notify_vpn_connect), action(0).title.toString());
        tap(0);
        // The first action's title turning to disconnect shows that the notification followed the
        // new state.
        until(() -> shows(State.CONNECTED, R.string.vpn_connected) && action(0).title.toString().equals(main.getString(R.string.notify_vpn_disconnect)));
        assertEquals(1, logins("us"));

        tap(1);
        // A reconnect adds a second login on the us gateways while the state ends up connected
        // again.
        until(() -> logins("us") == 2 && shows(State.CONNECTED, R.string.vpn_connected));

        tap(0);
        until(() -> shows(State.DISABLED, R.string.vpn_idle));
        assertEquals(main.getString(R.string.vpn_disconnect_msg), ShadowToast.getTextOfLatestToast());
    }
}
