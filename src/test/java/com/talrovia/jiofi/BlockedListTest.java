/*
 * Checks the blocked-devices screen against the router's filter entries, which are kept as
 * blocked.N keys in the state file. The stock state already holds one entry, shown as the WATCH
 * row. Each test adds or blanks entries with set, opens the screen, and compares the rows, read
 * through the base class helpers, with the file as the router left it.
 */
package com.talrovia.jiofi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class BlockedListTest extends RouterTestBase {
    /**
     * The stock entry blocked.1 as a row: its name field, its MAC and the Unblock control, joined
     * with spaces.
     */
    private static final String WATCH = "AA:BB:CC:DD:EE:09::Bloked! AA:BB:CC:DD:EE:09 Unblock";

    private static BlockedList open() {
        BlockedList activity = Robolectric.buildActivity(BlockedList.class).setup().get();
        // One second of looper time lets the screen's load of the filter list finish.
        idle(1);
        return activity;
    }

    @Test
    public void listsTheFilterEntriesOrSaysThereAreNone() throws Exception {
        set("blocked.2", "Printer,AA:BB:CC:DD:EE:07");
        BlockedList activity = open();
        assertEquals(Arrays.asList(WATCH, "Printer AA:BB:CC:DD:EE:07 Unblock"),
                rows(activity.findViewById(R.id.rvBlockedDevice)));
        assertEquals(View.GONE, activity.findViewById(R.id.tvNoBlockedUser).getVisibility());

        set("blocked.1", "", "blocked.2", "");
        // With both keys blank, no entry is listed and the "no blocked user" text is shown
        // instead.
        activity = open();
        assertEquals(Collections.emptyList(), rows(activity.findViewById(R.id.rvBlockedDevice)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoBlockedUser).getVisibility());
    }

    @Test
    public void unblockRemovesTheRowAndOnlyThatRule() throws Exception {
        set("blocked.2", "AA:BB:CC:DD:EE:08::Bloked!,AA:BB:CC:DD:EE:08");
        RecyclerView list = open().findViewById(R.id.rvBlockedDevice);

        View unblock = row(list, 0).findViewById(R.id.tvUnblock);
        unblock.performClick();
        // a second tap while the row is going away
        unblock.performClick();
        // Only row 0 (the WATCH entry) is removed, even though Unblock was tapped twice. The
        // router renumbers the remaining entry to blocked.1 and drops blocked.2.
        idle(1);

        assertEquals(Arrays.asList("AA:BB:CC:DD:EE:08::Bloked! AA:BB:CC:DD:EE:08 Unblock"), rows(list));
        assertEquals("AA:BB:CC:DD:EE:08::Bloked!,AA:BB:CC:DD:EE:08", state().getProperty("blocked.1"));
        assertNull(state().getProperty("blocked.2"));
    }

    @Test
    public void anUnblockTheRouterRefusesPutsTheRowBack() throws Exception {
        RecyclerView list = open().findViewById(R.id.rvBlockedDevice);
        set("admin.password", "secret-pass");
        row(list, 0).findViewById(R.id.tvUnblock).performClick();
        idle(1);

        assertEquals(Arrays.asList(WATCH), rows(list));
        assertEquals("AA:BB:CC:DD:EE:09::Bloked!,AA:BB:CC:DD:EE:09", state().getProperty("blocked.1"));
        assertEquals("Could not unblock AA:BB:CC:DD:EE:09::Bloked!", ShadowToast.getTextOfLatestToast());
    }
}
