package com.talrovia.jiofi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.drawable.ColorDrawable;
import android.widget.CompoundButton;

import com.github.lzyzsd.circleprogress.ArcProgress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Checks the download-usage screen, which polls the router and averages the samples it has seen.
 * The speed text shows that average, and the arc shows it as a percentage of the chosen limit,
 * clamped at 100. The background turns red once the average exceeds the limit. Each idle(3) adds
 * one sample, and idle(0) runs only the first one. The chosen limit and the switch are stored, so
 * a new screen and the settings screen read them back.
 */
public class DataLimitActivityTest extends RouterTestBase {

    private static String speed(DataLimitActivity activity) {
        return text(activity, R.id.tvSpeedOfDownloading);
    }

    /**
     * The arc's current progress value, which is a percentage of the limit.
     */
    private static int arc(DataLimitActivity activity) {
        return ((ArcProgress) activity.findViewById(R.id.arc_progress)).getProgress();
    }

    /**
     * The main layout's background must be a ColorDrawable; any other kind makes the cast fail.
     */
    private static int background(DataLimitActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.llMainLayout).getBackground()).getColor();
    }

    @Test
    public void showsTheAverageAgainstTheChosenLimitAndStoresTheLimit() throws Exception {
        DataLimitActivity activity = Robolectric.buildActivity(DataLimitActivity.class).setup().get();
        idle(0);
        // 120 + 350 Kbps against the default 500
        assertEquals("470 Kbps", speed(activity));
        // 470 of 500 is 94%.
        assertEquals(94, arc(activity));
        assertEquals(activity.getResources().getColor(R.color.speedLimitColor), background(activity));

        set("dlCurrentDataRate", "730000 bps");
        idle(3);
        // (470 + 850) / 2 = 660, 132% of 500: clamped, and red
        assertEquals("660 Kbps", speed(activity));
        assertEquals(100, arc(activity));
        assertEquals(activity.getResources().getColor(R.color.red), background(activity));

        // This control picks the 2000 Kbps limit.
        activity.findViewById(R.id.tvSpeed1_5).performClick();
        idle(3);
        // (470 + 850 + 850) / 3 = 723.3, 36% of 2000
        assertEquals("723 Kbps", speed(activity));
        // 723.3 / 2000 is 36.2%, shown as 36.
        assertEquals(36, arc(activity));

        ((CompoundButton) activity.findViewById(R.id.switch1)).setChecked(false);
        // The switch is turned off before the new screen is built, so both the new screen and the
        // settings screen read the stored state.
        DataLimitActivity again = Robolectric.buildActivity(DataLimitActivity.class).setup().get();
        idle(0);
        // 850 Kbps against the restored 2000
        assertEquals(43, arc(again));
        assertFalse(((CompoundButton) again.findViewById(R.id.switch1)).isChecked());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((CompoundButton) settings.findViewById(R.id.swNotificationHighDownload)).isChecked());
    }

    @Test
    public void averagesTheLastFortySamplesAndCountsAnUnreadableRateAsZero() throws Exception {
        set("ulCurrentDataRate", "1000000 bps", "dlCurrentDataRate", "0 bps");
        ActivityController<DataLimitActivity> screen = Robolectric.buildActivity(DataLimitActivity.class).setup();
        DataLimitActivity activity = screen.get();
        idle(0);
        // The first sample is 1000 Kbps up plus 0 down.
        assertEquals("1000 Kbps", speed(activity));

        // an upload rate that is not a number leaves both rates at 0
        set("ulCurrentDataRate", "N/A", "dlCurrentDataRate", "400000 bps");
        // Thirty-nine more samples of 0 make a window of 40 holding one 1000: 1000 / 40 = 25.
        idle(3 * 39);
        assertEquals("25 Kbps", speed(activity));
        idle(3);
        // the first sample has left the window of 40
        assertEquals("0 Kbps", speed(activity));

        // a closed screen polls no more
        screen.pause().stop().destroy();
        set("ulCurrentDataRate", "4000000 bps");
        // After destroy, no new sample arrives, so the text stays at 0.
        idle(3);
        assertEquals("0 Kbps", speed(activity));
    }
}
