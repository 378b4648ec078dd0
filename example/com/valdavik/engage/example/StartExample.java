/*
 * Drives a full app start under Robolectric with native graphics and reports the screen it
 * reaches. The test sets up the AppTestSupport server, battery and Wi-Fi connection, then opens
 * LaunchActivity from a launcher intent. For 40 rounds it advances the main looper by 100 ms,
 * starts every queued service through startService, and builds the next queued activity as the new
 * screen. mServices is shared between that loop and startService, so each service class is created
 * once. The final screen's visible texts are printed by printTexts, its view tree is drawn into a
 * 480x800 bitmap written as a PNG, and the server is stopped last.
 */
package com.valdavik.engage.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdavik.engage.AppTestSupport;
import com.valdavik.engage.LaunchActivity;
import com.valdavik.engage.recorder.TripRecorderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app as a phone would: the web API stand-in runs, the launcher opens LaunchActivity,
 * and every activity and service the app asks for is started in turn. Prints the screen it ends
 * on and writes it to target/start-screen.png. A new install ends on the lock screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    /**
     * Service instances by class name. TripRecorderService is filled in beforehand with the
     * bindable recorder from AppTestSupport, so its start intents reach that instance instead of a
     * newly built one.
     */
    private final Map<String, Service> mServices = new HashMap<String, Service>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.server();
        AppTestSupport.battery(80, 0);
        AppTestSupport.connectedBy(ConnectivityManager.TYPE_WIFI);
        mServices.put(TripRecorderService.class.getName(), AppTestSupport.bindableRecorder());

        Activity screen = Robolectric.buildActivity(LaunchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // 40 rounds of 100 ms give the app 4 seconds of main-looper time. Only one started
        // activity is taken per round, so a chain of activity starts needs one round for each.
        for (int round = 0; round < 40; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent service;
            // Drains every service start queued so far before looking at activities.
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(service);
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            // Intents without an explicit component are skipped, since no class can be named for
            // them. A built activity replaces screen for the output below.
            if (next != null && next.getComponent() != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
        }

        View content = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(content);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // The decor view is measured and laid out at exactly 480x800 before drawing, so the
        // picture matches the bitmap size whatever layout it had before.
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 480, 800);
        content.draw(new Canvas(picture));
        // FileOutputStream needs the target directory to exist. The stream is closed even if
        // compress throws.
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start-screen.png");
        AppTestSupport.server().stop();
    }

    /** Creates each asked-for service once and hands it the intent it was started with. */
    private void startService(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            return;
        }
        String name = intent.getComponent().getClassName();
        Service service = mServices.get(name);
        if (service == null) {
            // On the first start of a service class, the service is built with the starting intent
            // and create() runs its onCreate once.
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            mServices.put(name, service);
        }
        // Every start, new or repeated, goes to onStartCommand with flags 0 and startId 1.
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * Depth-first walk that prints each visible TextView's text, or its hint when the text is
     * empty. For example, an empty EditText with a hint prints the hint after its class name.
     */
    private static void printTexts(View view) {
        // A view that is INVISIBLE or GONE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
