/*
 * Robolectric tests for SettingsActivity. Each test builds the activity through setup(), then
 * flips its switches, spinners or buttons. It checks which rows are visible, which service the
 * application starts or stops, or which activity opens next. Persistence is checked by opening a
 * second instance and reading its views back.
 */
package com.talrovia.jiofi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.talrovia.jiofi.util.service;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends RouterTestBase {
    /**
     * These are all six alert switches; the first test expects each one to be checked when the
     * activity is freshly opened.
     */
    private static final int[] ALERT_SWITCHES = {R.id.fulcharges, R.id.lowbatteryNotificationS,
            R.id.swLowNetWorkNotification, R.id.claddedNoti, R.id.notificationForMaxReachdS,
            R.id.swNotificationHighDownload};

    private static SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle(0);
        return activity;
    }

    private static boolean checked(SettingsActivity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void storesEachChoiceAndShowsItAgainOnReturn() {
        SettingsActivity activity = open();
        for (int id : ALERT_SWITCHES) {
            assertTrue(checked(activity, id));
            ((CompoundButton) activity.findViewById(id)).setChecked(false);
        }
        assertEquals(View.GONE, activity.findViewById(R.id.llNobetteryNotificationLevel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llMaxNumberClient).getVisibility());
        ((Spinner) activity.findViewById(R.id.lowbatteryLevel)).setSelection(4);
        ((Spinner) activity.findViewById(R.id.notForMaxSpinner)).setSelection(2);
        idle(0);

        // A new instance has fresh views, so whatever it shows must come from what the first
        // instance stored.
        SettingsActivity again = open();
        for (int id : ALERT_SWITCHES) {
            assertFalse(checked(again, id));
        }
        assertEquals(View.GONE, again.findViewById(R.id.llNobetteryNotificationLevel).getVisibility());
        assertEquals("15", ((Spinner) again.findViewById(R.id.lowbatteryLevel)).getSelectedItem());
        assertEquals("4", ((Spinner) again.findViewById(R.id.notForMaxSpinner)).getSelectedItem());
    }

    @Test
    public void mainSwitchStopsAndStartsTheServiceAndHidesTheRest() {
        SettingsActivity activity = open();
        CompoundButton main = activity.findViewById(R.id.swNotification);
        assertTrue(main.isChecked());
        // Cleared first so that the started-service check further down sees only what re-checking
        // the switch does.
        shadowOf(app).clearStartedServices();

        main.setChecked(false);
        assertEquals(View.GONE, activity.findViewById(R.id.llMainLayoutForOnNotification).getVisibility());
        assertEquals(service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A fresh instance shows the switch off, so turning it off was stored as well as acted on.
        assertFalse(checked(open(), R.id.swNotification));
        shadowOf(app).clearStartedServices();

        main.setChecked(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llMainLayoutForOnNotification).getVisibility());
        assertEquals(service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void highDownloadOpensTheUsageMeter() {
        SettingsActivity activity = open();
        activity.findViewById(R.id.HighDownload).performClick();
        assertEquals(DataLimitActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The click both starts the next screen and finishes this one.
        assertTrue(activity.isFinishing());
    }
}
