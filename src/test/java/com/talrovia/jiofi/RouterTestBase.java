package com.talrovia.jiofi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

import router.Router;

/**
 * Runs each test against its own router stand-in, on a copy of stubs/router/router.properties,
 * reached through the JVM proxy settings, with Wi-Fi connected. AsyncTasks run their background
 * part at once on the calling thread and post their results to the main looper, as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RouterTestBase {
    /**
     * The temporary folder gives each test its own state file, which is removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected Application app;
    protected Path stateFile;
    protected Router router;

    @Before
    public void startRouter() throws IOException {
        app = RuntimeEnvironment.getApplication();
        stateFile = folder.newFile("router.properties").toPath();
        // Copying leaves the stock file untouched by set(), so every test starts from the same
        // state.
        Files.copy(Paths.get("stubs/router/router.properties"), stateFile, StandardCopyOption.REPLACE_EXISTING);
        router = startRouter(stateFile);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        wifi(true);
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    static Router startRouter(Path state) throws IOException {
        // Port 0 is passed, and the port actually bound is read back through port().
        Router router = new Router(state, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(router.port()));
        return router;
    }

    static void wifi(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The detailed and coarse states are both set from the one flag, so code reading either
        // sees the same connection.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** The phone's own Wi-Fi connection: its MAC and the network's name. */
    static void phone(String mac, String ssid) {
        // Sets the phone's own connection details, which screens compare with the router's client
        // list.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(info);
    }

    static void idle(int seconds) {
        // Moves the main looper's clock forward and runs every task that falls due. idle(0) runs
        // only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The row at this position of the list, scrolled into view. */
    static View row(RecyclerView list, int position) {
        // Scrolling and then idling lets the list lay out this row. Without that,
        // findViewHolderForAdapterPosition can return null and the next call fails.
        list.scrollToPosition(position);
        idle(1);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Each row of the list as the texts it shows, a disabled one marked so. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Each row is fetched through row(), so rows off screen are scrolled in one by one. Every
        // child of a row must be a TextView.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            ViewGroup row = (ViewGroup) row(list, i);
            StringBuilder texts = new StringBuilder();
            for (int c = 0; c < row.getChildCount(); c++) {
                TextView text = (TextView) row.getChildAt(c);
                texts.append(c == 0 ? "" : " ").append(text.getText()).append(text.isEnabled() ? "" : " (disabled)");
            }
            rows.add(texts.toString());
        }
        return rows;
    }

    /** The drawable's resource name, or "a/b blinking" for the two frames of an animation. */
    static String describe(Drawable drawable) {
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable frames = (AnimationDrawable) drawable;
            // Only the first two frames are described, and each one recursively by its resource
            // name.
            return describe(frames.getFrame(0)) + "/" + describe(frames.getFrame(1)) + " blinking";
        }
        // A null drawable reads "none". Otherwise the name comes from the resource id the shadow
        // recorded when the drawable was created.
        return drawable == null ? "none" : RuntimeEnvironment.getApplication().getResources()
                .getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
    }

    protected Properties state() throws IOException {
        // Re-reads the file on every call, so it reflects what the router last wrote.
        Properties state = new Properties();
        try (Reader in = Files.newBufferedReader(stateFile)) {
            state.load(in);
        }
        return state;
    }

    /**
     * Arguments are key, value pairs, and an odd count throws ArrayIndexOutOfBoundsException. Keys
     * not passed keep their values, and an empty value keeps the key with an empty string.
     */
    protected void set(String... keysAndValues) throws IOException {
        Properties state = state();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            state.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Rewrites the whole file, so the router sees both the changed and the unchanged keys.
        try (Writer out = Files.newBufferedWriter(stateFile)) {
            state.store(out, null);
        }
    }
}
