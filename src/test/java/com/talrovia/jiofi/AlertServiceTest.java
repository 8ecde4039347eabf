package com.talrovia.jiofi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.talrovia.jiofi.util.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

public class AlertServiceTest extends RouterTestBase {
    /**
     * The expected result of a poll that posts nothing; an empty list compares equal to any other
     * empty list.
     */
    private static final List<String> NONE = new ArrayList<>();
    private ShadowNotificationManager notifications;
    private SharedPreferences prefs;

    @Before
    public void quietRouter() throws Exception {
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        prefs = app.getSharedPreferences("talroviaJio", Context.MODE_PRIVATE);
        // nothing to alert on: half charged, normal signal, few clients, low traffic
        set("batterylevel", "50%", "batterystatus", "Discharging");
    }

    /** One poll of the state as it is now: the id and title of each alert it posted. */
    private List<String> poll() {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Cancelling first and then letting three seconds of looper time pass means that each
        // title returned was posted during this poll.
        idle(3);
        List<String> titles = new ArrayList<>();
        // Ids are read in ascending order, so a poll that raises several alerts returns them
        // sorted by id, not by the order in which they were posted.
        for (int id = 0; id <= 6; id++) {
            Notification n = notifications.getNotification(id);
            if (n != null) {
                titles.add(id + " " + n.extras.getString(Notification.EXTRA_TITLE));
            }
        }
        return titles;
    }

    @Test
    public void choicesMadeInSettingsChangeWhatTheServicePosts() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((Spinner) settings.findViewById(R.id.lowbatteryLevel)).setSelection(4);
        ((Spinner) settings.findViewById(R.id.notForMaxSpinner)).setSelection(7);
        ((CompoundButton) settings.findViewById(R.id.swLowNetWorkNotification)).setChecked(false);
        // Runs the main-looper work queued by the settings widgets before the service is created
        // and reads the preferences.
        idle(0);
        Robolectric.buildService(service.class).create();

        set("batterylevel", "15%", "signalstrength", "0");
        // The signal is at 0, but the low-network switch is off, so no-signal alert (id 1) is
        // posted. At 15% the low-battery alert (id 2) still fires under the level picked at
        // spinner position 4, and the critical alert (id 0) does not.
        assertEquals(Arrays.asList("2 Low Battery"), poll());
    }

    @Test
    public void eachAlertFiresAtItsBoundary() throws Exception {
        // Limits are stored as strings: a low-battery level of 20 and at most 4 clients.
        prefs.edit().putString("lowBatteryLevelValue", "20").putString("limitMaxNumberOfClientValue", "4").apply();
        Robolectric.buildService(service.class).create();
        // The quiet baseline from quietRouter raises nothing.
        assertEquals(NONE, poll());

        set("batterylevel", "10%");
        // At 10% while discharging, both the critical alert (id 0) and the low-battery alert (id
        // 2) fire. The same level while charging raises neither.
        assertEquals(Arrays.asList("0 Critical Battery Level !", "2 Low Battery"), poll());
        set("batterylevel", "10%", "batterystatus", "Charging");
        assertEquals(NONE, poll());
        set("batterylevel", "20%", "batterystatus", "Discharging");
        // 20% equals the stored level and fires, while 21% does not, so the comparison includes
        // the level itself.
        assertEquals(Arrays.asList("2 Low Battery"), poll());
        set("batterylevel", "21%");
        assertEquals(NONE, poll());

        set("batterylevel", "100%");
        // Full charge (id 3) is raised at 100% only while discharging; once the status is
        // Charging, the same level stays quiet.
        assertEquals(Arrays.asList("3 Fully Charged"), poll());
        set("batterystatus", "Charging");
        assertEquals(NONE, poll());

        set("signalstrength", "0");
        assertEquals(Arrays.asList("1 No Signal"), poll());
        set("signalstrength", "Weak");

        // a fourth device: one more than at the last poll, and the limit of 4 reached, then held
        set("client.4", "Watch,AA:BB:CC:DD:EE:04,192.168.225.24,00:00:10");
        // Id 4 fires because the count rose by one since the last poll. Id 5 fires because the
        // count now equals the limit of 4. At the next poll, with the count unchanged, only id 5
        // remains.
        assertEquals(Arrays.asList("4 One More Device Connected", "5 Client Max Reached !"), poll());
        assertEquals(Arrays.asList("5 Client Max Reached !"), poll());

        // the average over the window, (10 * 470 + 1120) / 11 = 529 Kbps, is over the default 500
        set("dlCurrentDataRate", "1000000 bps");
        // The window holds eleven samples: the ten earlier polls in this test each saw 120 + 350 =
        // 470 Kbps, and this poll adds 120 + 1000 = 1120.
        assertEquals(Arrays.asList("5 Client Max Reached !", "6 High Download !!"), poll());
    }

    @Test
    public void eachAlertButCriticalBatteryFollowsItsSwitch() throws Exception {
        for (String key : new String[] {"noNetWork", "lowBatteryLevel", "fullCharge", "clientAdded",
                "maxNumberOfClient", "highDownload"}) {
            // Every alert switch is turned off except the main switch. The critical-battery alert
            // has no switch in this list.
            prefs.edit().putBoolean(key, false).apply();
        }
        prefs.edit().putString("limitMaxNumberOfClientValue", "2").apply();
        Robolectric.buildService(service.class).create();
        poll();

        set("batterylevel", "5%", "signalstrength", "0", "dlCurrentDataRate", "5000000 bps",
                "client.4", "Watch,AA:BB:CC:DD:EE:04,192.168.225.24,00:00:10");
        // Low battery, no signal, a new client, the client limit of 2 and a 5000 Kbps download are
        // all present at once, yet only the critical alert is posted.
        assertEquals(Arrays.asList("0 Critical Battery Level !"), poll());
        set("batterylevel", "100%");
        // At 100% the critical alert no longer applies, and full charge is switched off, so
        // nothing is posted.
        assertEquals(NONE, poll());
    }

    @Test
    public void mainSwitchOffOrStoppingTheServiceEndsThePolling() throws Exception {
        Robolectric.buildService(service.class).create();
        set("batterylevel", "5%");
        assertEquals("0 Critical Battery Level !", poll().get(0));

        // Turning the main switch off makes the running service stop itself, which shows up as a
        // stop request for service.
        prefs.edit().putBoolean("notificationMain", false).apply();
        assertEquals(NONE, poll());
        assertEquals(service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        prefs.edit().putBoolean("notificationMain", true).apply();
        // Turning the switch back on does not resume polling, because no service is running any
        // more.
        assertEquals(NONE, poll());

        // A new service instance polls again; destroying it ends that polling as well.
        ServiceController<service> again = Robolectric.buildService(service.class).create();
        assertEquals("0 Critical Battery Level !", poll().get(0));
        again.destroy();
        assertEquals(NONE, poll());
    }

    @Test
    public void bootBroadcastStartsTheService() {
        // Sending the boot broadcast and then idling delivers it to the receiver, which asks to
        // start service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertEquals(service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
