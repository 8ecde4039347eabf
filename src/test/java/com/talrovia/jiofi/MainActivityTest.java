package com.talrovia.jiofi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import com.talrovia.jiofi.util.service;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Checks the status screen: what each poll of the router page shows, the icon picked for each
 * battery band and signal kind, the menu, and what happens when Wi-Fi is off. Tests change the
 * state file with set and then idle(5), which gives the screen time for at least one more poll.
 * The resulting texts, visibilities and drawables, turned into names by describe(), are compared
 * with expected values.
 */
public class MainActivityTest extends RouterTestBase {

    @Test
    public void onWifiShowsTheRoutersStatusAndFollowsItAtTheNextPoll() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the first poll's result, which is posted to the main looper.
        idle(0);

        // Stock state values, with rates shown in Kbps to two decimals.
        assertEquals("120.00 Kbps", text(activity, R.id.tvUpload));
        assertEquals("350.00 Kbps", text(activity, R.id.tvDownload));
        assertEquals("85%", text(activity, R.id.batteryLevel));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivCharging).getVisibility());
        // At 85% while charging, the plain icon alternates with the black one.
        assertEquals("ic_battery/ic_battery_black blinking", describe(activity.findViewById(R.id.ivBattery).getBackground()));
        assertEquals("Normal", text(activity, R.id.tvSignal));
        assertEquals("ic_signal_blue", describe(activity.findViewById(R.id.ivSignal).getBackground()));
        assertEquals("3", text(activity, R.id.tvWifi));
        assertEquals("Connection Time :02:15:40", text(activity, R.id.tvConnectionTime));
        // Opening the screen also starts the alert service.
        assertEquals(service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        set("batterylevel", "15%", "batterystatus", "Discharging", "signalstrength", "Weak",
                "ulCurrentDataRate", "2048 bps", "blocked.2", "Tablet,AA:BB:CC:DD:EE:03");
        idle(5);

        // 2048 bps is shown as 2.05 Kbps, which is bps divided by 1000.
        assertEquals("2.05 Kbps", text(activity, R.id.tvUpload));
        assertEquals("15%", text(activity, R.id.batteryLevel));
        assertEquals(View.GONE, activity.findViewById(R.id.ivCharging).getVisibility());
        assertEquals("ic_battery_red", describe(activity.findViewById(R.id.ivBattery).getBackground()));
        assertEquals("ic_signal_red", describe(activity.findViewById(R.id.ivSignal).getBackground()));
        // Blocking Tablet leaves two clients counted.
        assertEquals("2", text(activity, R.id.tvWifi));
    }

    @Test
    public void batteryBandsPickTheIconAndBlinkWhileCharging() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // From these cases: levels below 20 use the red icon, 20 to 50 use blue, and above 50 use
        // the plain icon. Every level blinks against black while charging.
        String[][] cases = {
                {"5%", "Charging", "ic_battery_red/ic_battery_black blinking"},
                {"5%", "Discharging", "ic_battery_red"},
                {"6%", "Charging", "ic_battery_red/ic_battery_black blinking"},
                {"19%", "Discharging", "ic_battery_red"},
                {"20%", "Charging", "ic_battery_blue/ic_battery_black blinking"},
                {"50%", "Discharging", "ic_battery_blue"},
                {"51%", "Discharging", "ic_battery"},
        };
        for (String[] c : cases) {
            set("batterylevel", c[0], "batterystatus", c[1]);
            idle(5);
            View battery = activity.findViewById(R.id.ivBattery);
            assertEquals(c[0] + " " + c[1], c[2], describe(battery.getBackground()));
            if (c[1].equals("Charging")) {
                // the lowest band blinks twice as fast
                assertEquals(c[0].equals("5%") ? 500 : 1000, ((AnimationDrawable) battery.getBackground()).getDuration(0));
            }
        }
    }

    @Test
    public void signalKindsPickTheirIcon() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A signal of "0" blinks red against black, and each other kind maps to one steady icon.
        String[][] cases = {{"Weak", "ic_signal_red"}, {"0", "ic_signal_red/ic_signal_black blinking"},
                {"Strong", "ic_signal_green"}, {"Normal", "ic_signal_blue"}};
        for (String[] c : cases) {
            set("signalstrength", c[0]);
            idle(5);
            assertEquals(c[0], c[1], describe(activity.findViewById(R.id.ivSignal).getBackground()));
            // The signal text is the router's value as it stands.
            assertEquals(c[0], text(activity, R.id.tvSignal));
        }
    }

    @Test
    public void aPageWithoutTheExpectedInputsLeavesTheScreenAsItWas() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // a battery level that is not a number shows as it is and skips the updates after it
        set("batterylevel", "N/A", "signalstrength", "Weak");
        idle(5);
        assertEquals("N/A", text(activity, R.id.batteryLevel));
        // The unparsed battery value is shown, while the signal keeps its earlier "Normal" because
        // its update comes after the battery.
        assertEquals("Normal", text(activity, R.id.tvSignal));

        // another model's page, then no page at all
        set("model", "M2S", "batterylevel", "40%");
        idle(5);
        router.stop();
        idle(5);
        // Neither another model's page nor a stopped router changes what is shown.
        assertEquals("N/A", text(activity, R.id.batteryLevel));
        assertEquals("120.00 Kbps", text(activity, R.id.tvUpload));
    }

    @Test
    public void menuRevealsItsItemsOneAfterAnotherAndEachOpensItsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View connected = activity.findViewById(R.id.ivConnectedUsers);
        View password = activity.findViewById(R.id.ivChangePassword);
        View usage = activity.findViewById(R.id.ivCheckDownLoadAverage);
        View menu = activity.findViewById(R.id.imageView3);

        // The first item appears at once, and the others after a second of looper time.
        menu.performClick();
        assertTrue(connected.isShown());
        assertFalse(password.isShown());
        idle(1);
        assertTrue(password.isShown());
        assertTrue(usage.isShown());

        // A second tap hides every item.
        menu.performClick();
        assertFalse(connected.isShown() || password.isShown() || usage.isShown());

        ArrayList<View> settings = new ArrayList<>();
        // The Settings control has no id used here, so it is found by its text.
        activity.getWindow().getDecorView().findViewsWithText(settings, "Settings", View.FIND_VIEWS_WITH_TEXT);
        View[] controls = {connected, password, usage, settings.get(0)};
        Class<?>[] screens = {ConnectedUserList.class, PasswordChange.class, DataLimitActivity.class,
                SettingsActivity.class};
        // Each item is reached the way a user reaches it: open the menu, wait a second so it is
        // shown, then tap the item.
        for (int i = 0; i < controls.length; i++) {
            menu.performClick();
            idle(1);
            controls[i].performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void offWifiSaysSoAndStopsTheService() {
        // Wi-Fi is marked disconnected before the screen is created, so the first check already
        // sees it.
        wifi(false);

        Robolectric.buildActivity(MainActivity.class).setup();

        // The screen shows a toast and asks to stop the alert service.
        assertEquals("Not connected to wifi", ShadowToast.getTextOfLatestToast());
        assertEquals(service.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
