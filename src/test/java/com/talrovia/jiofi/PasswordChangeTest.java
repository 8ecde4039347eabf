package com.talrovia.jiofi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Checks the Wi-Fi name and password screen, which shows the current password and saves a new name
 * and password to the router. save() fills the three fields, taps Save and idles, and each test
 * then compares the state file's ssid and key keys. The phone is set on network JioFi3_1A234B
 * before each test.
 */
public class PasswordChangeTest extends RouterTestBase {

    @Before
    public void phoneIsOnTheRoutersWifi() {
        phone("AA:BB:CC:DD:EE:01", "JioFi3_1A234B");
    }

    private static PasswordChange open() {
        PasswordChange activity = Robolectric.buildActivity(PasswordChange.class).setup().get();
        // One second of looper time lets the screen's load from the router finish.
        idle(1);
        return activity;
    }

    private static void save(PasswordChange activity, String name, String password, String confirm) {
        ((EditText) activity.findViewById(R.id.etWifiName)).setText(name);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.etConfrimPassword)).setText(confirm);
        // Tapping Save and idling one second lets the request reach the router and its result come
        // back.
        activity.findViewById(R.id.tvSave).performClick();
        idle(1);
    }

    @Test
    public void showsTheCurrentPasswordAndSetsANewNameAndPassword() throws Exception {
        PasswordChange activity = open();
        // The current password matches the stock key, and the name field holds the stock network
        // name.
        assertEquals("welcome123", text(activity, R.id.tvCurrentpswd));
        assertEquals("JioFi3_1A234B", text(activity, R.id.etWifiName));

        save(activity, "HomeNet", "pass12", "pass12");

        // The save writes the new name to ssid and the new password to key.
        assertEquals("HomeNet", state().getProperty("ssid"));
        assertEquals("pass12", state().getProperty("key"));
        Dialog success = ShadowDialog.getLatestDialog();
        assertTrue(success.isShowing());
        // The success dialog reuses the login layout, with its button labelled OK.
        assertEquals("OK", ((TextView) success.findViewById(R.id.btnLogin)).getText().toString());

        // opened again, the screen only shows the new password
        PasswordChange again = open();
        assertEquals("pass12", text(again, R.id.tvCurrentpswd));
        // A successful save shows no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void passwordsThatDifferOrAreShortChangeNothing() throws Exception {
        PasswordChange activity = open();
        // Mismatched passwords are refused first, and then five characters are refused; both are
        // reported by toast.
        save(activity, "HomeNet", "pass123", "pass124");
        assertEquals("Password does not match", ShadowToast.getTextOfLatestToast());
        save(activity, "HomeNet", "pass1", "pass1");
        assertEquals("Password length must be more than 6 character", ShadowToast.getTextOfLatestToast());
        // After both refusals, the router's name and password are unchanged.
        assertEquals("JioFi3_1A234B", state().getProperty("ssid"));
        assertEquals("welcome123", state().getProperty("key"));
    }

    @Test
    public void refusedCredentialsOpenTheLoginDialog() throws Exception {
        set("admin.password", "secret-pass");
        // With the router's password changed, opening the screen brings up the login dialog,
        // recognised by its user-name field.
        open();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.etUserName));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
