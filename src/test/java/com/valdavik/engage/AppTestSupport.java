package com.valdavik.engage;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import com.valdavik.engage.UbiSettings.Config;
import com.valdavik.engage.recorder.TripRecorderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import stubs.webapi.WebApiServer;

/**
 * Starts the web API stand-in once, and helps tests wait for the app's tasks. Tests begin behind
 * the lock screen: they start as an install whose lock was already passed.
 */
public final class AppTestSupport {
    public static final String DRIVER_ID = "5f0c2a9e-1c1e-4d7a-9a77-6b8d2f7c1a01";
    public static final String FARMER_ID = "7b3e9d44-2f61-4c0b-8f15-0e9a4c2d5b02";

    private static WebApiServer sServer;

    private AppTestSupport() {
    }

    public static synchronized WebApiServer server() throws Exception {
        if (sServer == null) {
            sServer = new WebApiServer("stubs/webapi-data.json");
            sServer.start(WebApiServer.DEFAULT_PORT);
        }
        return sServer;
    }

    /** A server that starts again from its data file, for tests that change its accounts. */
    public static synchronized WebApiServer freshServer() throws Exception {
        if (sServer != null) {
            sServer.stop();
            sServer = null;
        }
        return server();
    }

    /** The phone's sticky battery state, as a device always has one. */
    public static void battery(int level, int plugged) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_STATUS, plugged == 0 ? BatteryManager.BATTERY_STATUS_DISCHARGING
                        : BatteryManager.BATTERY_STATUS_CHARGING));
    }

    /** The phone's connection: the given type is the active one; wifi is down unless it is wifi. */
    public static void connectedBy(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(manager).setActiveNetworkInfo(active);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, type == ConnectivityManager.TYPE_WIFI ? active
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.DISCONNECTED));
    }

    /** The state the lock screen leaves behind once passed, on a phone with its id, at 80% battery,
     * on wifi. */
    public static void behindLock() throws Exception {
        server();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        battery(80, 0);
        connectedBy(ConnectivityManager.TYPE_WIFI);
        Config.getPreferences().edit().putBoolean("unlocked", true).commit();
    }

    /** An install that has been set up, agreed to the EULA and logged in as the given user. */
    public static void setUpAndLoggedIn(String userId) throws Exception {
        behindLock();
        Config.getPreferences().edit().putInt(Config.VERSION, 3).putInt(Config.EULA_VERSION, 1)
                .putInt(Config.EULA_AGREED_VERSION, 1).putBoolean("initialize_autostart", false).commit();
        Config.setFirstSetupComplete(true);
        Config.logIn(userId);
    }

    /** Runs the main looper, its clock too, until the condition holds, while background tasks run. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /** The receivers registered now for the given action. */
    public static List<ShadowApplication.Wrapper> receiversFor(String action) {
        List<ShadowApplication.Wrapper> found = new ArrayList<ShadowApplication.Wrapper>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.intentFilter.hasAction(action)) {
                found.add(wrapper);
            }
        }
        return found;
    }

    /** Waits until the app has started an activity of the given class, and gives its intent. */
    public static Intent waitForStartedActivity(Class<?> cls) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits until the app has asked to start a service of the given class with the action (or none). */
    public static Intent waitForStartedService(Class<?> cls, String action) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())
                        && Objects.equals(action, intent.getAction())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** A created trip recorder that the app's bindService calls connect to. */
    public static TripRecorderService bindableRecorder() {
        TripRecorderService recorder = Robolectric.buildService(TripRecorderService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), TripRecorderService.class), recorder.onBind(null));
        return recorder;
    }
}
