package com.talrovia.jiofi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.talrovia.jiofi.util.service;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import router.Router;

/**
 * The start: does the host's part, as Android would, and no more. Starts the router stand-in on
 * stubs/router/router.properties (or -Dstate=FILE), launches the launcher activity with Wi-Fi
 * connected, creates the alert service that it starts, runs the main looper through a few polls
 * and prints what the status screen shows and any notification posted.
 * Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Router router = RouterTestBase.startRouter(Paths.get(System.getProperty("state", "stubs/router/router.properties")));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RouterTestBase.wifi(true);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Robolectric.buildService(service.class, shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedService()).create().startCommand(0, 1);
            RouterTestBase.idle(16);

            System.out.println("Upload:          " + RouterTestBase.text(activity, R.id.tvUpload));
            System.out.println("Download:        " + RouterTestBase.text(activity, R.id.tvDownload));
            System.out.println("Battery:         " + RouterTestBase.text(activity, R.id.batteryLevel) + ", icon "
                    + RouterTestBase.describe(activity.findViewById(R.id.ivBattery).getBackground())
                    + (activity.findViewById(R.id.ivCharging).getVisibility() == View.VISIBLE ? ", charging" : ""));
            System.out.println("Signal:          " + RouterTestBase.text(activity, R.id.tvSignal) + ", icon "
                    + RouterTestBase.describe(activity.findViewById(R.id.ivSignal).getBackground()));
            System.out.println("Clients:         " + RouterTestBase.text(activity, R.id.tvWifi));
            System.out.println(RouterTestBase.text(activity, R.id.tvConnectionTime));
            NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                System.out.println("Notification:    " + n.extras.getString(Notification.EXTRA_TITLE)
                        + ": " + n.extras.getString(Notification.EXTRA_TEXT));
            }
            if (shadowOf(notifications).size() == 0) {
                System.out.println("Notifications:   none");
            }
        } finally {
            router.stop();
        }
    }
}
