package com.talrovia.jiofi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Checks the connected-devices screen: listing, refreshing, blocking and the login dialog shown
 * when the router refuses the credentials. Before each test, the phone's own Wi-Fi MAC is set to
 * the first client's MAC. Row strings come from rows() in the base class, and each test compares
 * the state file after an action to see what reached the router.
 */
public class ConnectedUserListTest extends RouterTestBase {
    private static final String PHONE = "Phone 192.168.225.21 AA:BB:CC:DD:EE:01 01:10:05 Block (disabled)";
    private static final String LAPTOP = "Laptop 192.168.225.22 AA:BB:CC:DD:EE:02 00:45:12 Block";
    private static final String TABLET = "Tablet 192.168.225.23 AA:BB:CC:DD:EE:03 00:05:40 Block";

    @Before
    public void phoneIsTheRoutersFirstDevice() {
        // This MAC is the first client in the stock state, so the app treats that row as the phone
        // itself.
        phone("AA:BB:CC:DD:EE:01", "JioFi3_1A234B");
    }

    private static RecyclerView open() {
        ConnectedUserList activity = Robolectric.buildActivity(ConnectedUserList.class).setup().get();
        idle(1);
        return activity.findViewById(R.id.rvConnectedDevice);
    }

    @Test
    public void listsTheConnectedDevicesAndReloadsOnRefresh() throws Exception {
        RecyclerView list = open();
        // The three stock clients, listed in state order.
        assertEquals(Arrays.asList(PHONE, LAPTOP, TABLET), rows(list));

        set("client.4", "Watch,AA:BB:CC:DD:EE:04,192.168.225.24,00:00:10");
        // The list's context is the hosting activity, which holds the refresh and blocked-device
        // controls.
        ConnectedUserList activity = (ConnectedUserList) list.getContext();
        activity.findViewById(R.id.ivRefresh).performClick();
        idle(1);
        assertEquals(Arrays.asList(PHONE, LAPTOP, TABLET, "Watch 192.168.225.24 AA:BB:CC:DD:EE:04 00:00:10 Block"), rows(list));

        activity.findViewById(R.id.tvBlockedDevice).performClick();
        // The blocked-devices control only starts BlockedList.
        assertEquals(BlockedList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void blockRemovesTheRowAndAddsTheDeviceToTheFilter() throws Exception {
        RecyclerView list = open();
        View block = row(list, 1).findViewById(R.id.tvBlock);
        block.performClick();
        // a second tap while the row is going away
        block.performClick();
        // Laptop at row 1 is blocked once, despite the second tap.
        idle(1);

        assertEquals(Arrays.asList(PHONE, TABLET), rows(list));
        // The stock entry stays in blocked.1, and the new one is appended as blocked.2 in the same
        // "MAC::Bloked!,MAC" form.
        assertEquals("AA:BB:CC:DD:EE:09::Bloked!,AA:BB:CC:DD:EE:09", state().getProperty("blocked.1"));
        assertEquals("AA:BB:CC:DD:EE:02::Bloked!,AA:BB:CC:DD:EE:02", state().getProperty("blocked.2"));
        // Opening the screen again shows that the router no longer lists Laptop.
        assertEquals(Arrays.asList(PHONE, TABLET), rows(open()));
    }

    @Test
    public void aBlockTheRouterRefusesPutsTheRowBack() throws Exception {
        RecyclerView list = open();
        set("admin.password", "secret-pass");
        row(list, 1).findViewById(R.id.tvBlock).performClick();
        idle(1);

        assertEquals(Arrays.asList(PHONE, LAPTOP, TABLET), rows(list));
        assertNull(state().getProperty("blocked.2"));
        assertEquals("Could not block Laptop", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedCredentialsAskForNewOnesWhichBlockUsesToo() throws Exception {
        set("admin.password", "secret-pass");
        RecyclerView list = open();
        // While the credentials are refused, the list stays empty and the login dialog is the
        // latest dialog shown.
        assertEquals(0, list.getAdapter().getItemCount());
        Dialog login = ShadowDialog.getLatestDialog();
        SharedPreferences prefs = app.getSharedPreferences("talroviaJio", Context.MODE_PRIVATE);

        ((EditText) login.findViewById(R.id.etUserName)).setText("admin12");
        ((EditText) login.findViewById(R.id.etPassword)).setText("secret");
        // A wrong user name keeps the dialog open and stores nothing.
        login.findViewById(R.id.btnLogin).performClick();
        assertTrue(login.isShowing());
        assertNull(prefs.getString("passwordAdmin", null));

        ((EditText) login.findViewById(R.id.etUserName)).setText("administrator");
        ((EditText) login.findViewById(R.id.etPassword)).setText("secret-pass");
        login.findViewById(R.id.btnLogin).performClick();
        idle(1);
        assertFalse(login.isShowing());
        // Accepted credentials close the dialog, store the password under passwordAdmin and reload
        // the list.
        assertEquals("secret-pass", prefs.getString("passwordAdmin", null));
        assertEquals(Arrays.asList(PHONE, LAPTOP, TABLET), rows(list));

        // A block after login uses the stored password, so the router accepts it and adds Tablet
        // as blocked.2.
        row(list, 2).findViewById(R.id.tvBlock).performClick();
        idle(1);
        assertEquals("AA:BB:CC:DD:EE:03::Bloked!,AA:BB:CC:DD:EE:03", state().getProperty("blocked.2"));
    }

    @Test
    public void otherModelsListTheirDevicesFromTheLanInfo() throws Exception {
        set("model", "M2S");
        assertEquals(Arrays.asList(PHONE, LAPTOP, TABLET), rows(open()));

        // JMR1140 names a device without a name NA
        set("model", "JMR1140", "client.4", ",AA:BB:CC:DD:EE:04,192.168.225.24,00:00:10");
        assertEquals(Arrays.asList(PHONE, LAPTOP, TABLET, "NA 192.168.225.24 AA:BB:CC:DD:EE:04 00:00:10 Block"),
                rows(open()));
    }
}
