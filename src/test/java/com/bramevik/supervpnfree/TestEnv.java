package com.bramevik.supervpnfree;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.bramevik.supervpnfree.activity.MainActivity;
import com.bramevik.supervpnfree.logic.CharonVpnService;
import com.bramevik.supervpnfree.logic.VpnStateService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.google.gson.Gson;

import apistub.Account;
import apistub.ApiServer;
import core.vpn.common.model.AppSettings;
import core.vpn.common.model.UserAccount;

/** Shared set-up for the tests: the API stand-in, the app pointed at it, and waiting on the main looper. */
public final class TestEnv {
    private static ApiServer server;
    private static int counter;
    /** The controller of the last startMain(). */
    public static ActivityController<MainActivity> mainController;

    private TestEnv() {
    }

    public static synchronized ApiServer server() {
        if (server == null) {
            try {
                server = new ApiServer().start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static AppSettings settings() {
        AppSettings settings = AppSettings.getInstance(app());
        settings.setBaseUrl(server().getBaseUrl());
        return settings;
    }

    public static synchronized String newUsername() {
        return "user" + System.nanoTime() + "_" + (counter++);
    }

    /** Registers an account on the server and stores it in the app, as a first run would. */
    public static Account registered() {
        Account account = server().createAccount(newUsername());
        settings().setUserAccount(fetchAccount(account));
        return account;
    }

    /** The app's form of the server's account. */
    public static UserAccount fetchAccount(Account account) {
        return new Gson().fromJson(account.toJson(), UserAccount.class);
    }

    /** A loopback port nobody listens on. */
    public static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The system's part: VpnStateService created and its binder handed to whoever binds it. */
    public static VpnStateService bindStateService() {
        VpnStateService service = Robolectric.buildService(VpnStateService.class).create().get();
        shadowOf((android.app.Application) app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), VpnStateService.class), service.onBind(null));
        return service;
    }

    /**
     * The system's part: each started service intent goes to its service, CharonVpnService created
     * on its first; returns CharonVpnService's controller.
     */
    public static ServiceController<CharonVpnService> dispatchServices(VpnStateService state, ServiceController<CharonVpnService> charon) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(VpnStateService.class.getName())) {
                state.onStartCommand(i, 0, 1);
            } else if (charon == null) {
                charon = Robolectric.buildService(CharonVpnService.class, i).create().startCommand(0, 1);
            } else {
                charon.withIntent(i).startCommand(0, 1);
            }
        }
        return charon;
    }

    /**
     * MainActivity for a registered account, as the launcher reaches it, with VpnStateService bound
     * and its configuration loaded from the server.
     */
    public static MainActivity startMain() {
        if (settings().getUserAccount() == null) {
            registered();
        }
        bindStateService();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        waitFor(() -> !settings().getLocations().isEmpty());
        return main;
    }

    /**
     * Runs the main looper, its clock 100 ms a step and no faster than real time, until the
     * condition holds; work of background threads lands there, and timers that read the wall clock
     * need real time to pass.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
