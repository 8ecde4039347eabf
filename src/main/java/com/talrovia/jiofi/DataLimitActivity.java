/*
 * Screen that, while Wi-Fi is connected, fetches the router status page every 3 seconds and reads
 * the upload and download rates when the reported device model is "JMR540". The rates are summed
 * and averaged over the last 40 readings. The average is shown in Kbps and on an arc gauge as a
 * percentage of the chosen limit, and the screen turns red when the limit is passed. Four buttons
 * pick a limit of 500, 1000, 2000 or 5000, which is saved under "speed" and restored at start. A
 * switch saves the "highDownload" flag.
 */
package com.talrovia.jiofi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.talrovia.jiofi.util.service;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class DataLimitActivity extends AppCompatActivity {
    /**
     * Written by DataLimit.doInBackground and read in onPostExecute; AsyncTask orders these two
     * calls, so the read sees the value set by the same task's fetch.
     */
    String devicemodel;
    ProgressBar progressBar;
    int progressStatus;
    Handler handler;
    ConstraintLayout llMainLayout;
    TextView speed;
    TextView speed1;
    TextView speed2;
    TextView speed3;
    TextView speed4;
    ArcProgress arcProgress;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    Switch switchForNotification;
    SharedPreferences prefs;
    public static final String MY_PREFS_NAME = "talroviaJio";
    NetworkInfo mWifi;
    /**
     * Rolling window of combined upload plus download readings in Kbps, capped at 40 entries with
     * the oldest dropped first.
     */
    ArrayList<Float> samples = new ArrayList<>();
    /**
     * Holds the same values as samples, and is the list that onPostExecute sums.
     */
    ArrayList<Float> arrayList = new ArrayList<>();
    /**
     * Current limit in Kbps that the average is measured against for the gauge percentage; changed
     * only by the speedOne to speedFour methods.
     */
    int setMaximum = 500;
    /**
     * Static, so the count is shared by every instance of this activity in the process.
     */
    static int interstitialsShown = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        setContentView(R.layout.activity_data_limit);

        progressBar = findViewById(R.id.pbProgressBar);
        progressBar.setMax(setMaximum);
        llMainLayout = findViewById(R.id.llMainLayout);

        prefs = getApplicationContext().getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        switchForNotification = findViewById(R.id.switch1);

        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // Reloading after each close means a later limit tap can show an ad again, since
        // showInterstitialAd only shows one that has already loaded.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        // Restores the switch before its listener is attached at the next statement, so restoring
        // the saved state does not write it back to preferences.
        checkNotificationButtonStatus();
        switchForNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("highDownload", isChecked).apply();
            }
        });

        progressStatus = 0;
        handler = new Handler();
        speed = findViewById(R.id.tvSpeedOfDownloading);
        arcProgress = findViewById(R.id.arc_progress);
        arcProgress.setMax(100);
        arcProgress.setProgress(0);
        changeStatusBarColor();

        speed1 = findViewById(R.id.tvSpeed500);
        speed2 = findViewById(R.id.tvSpeed1);
        speed3 = findViewById(R.id.tvSpeed1_5);
        speed4 = findViewById(R.id.tvSpeed2);
        // Highlights the 500 button to match the default of setMaximum without saving it; the
        // checks below then switch to a saved larger limit if there is one.
        otherReset();
        speed1.setBackground(getResources().getDrawable(R.drawable.curved_edge_white));
        speed1.setTextColor(getResources().getColor(R.color.blue));
        speed1.setPadding(12, 12, 12, 12);
        if (prefs.getInt("speed", 500) == 1000) {
            speedTwo();
        } else if (prefs.getInt("speed", 500) == 2000) {
            speedThree();
        } else if (prefs.getInt("speed", 500) == 5000) {
            speedFour();
        }

        speed1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speedOne();
                showInterstitialAd();
            }
        });

        speed2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speedTwo();
                showInterstitialAd();
            }
        });

        speed3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speedThree();
                showInterstitialAd();
            }
        });

        speed4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speedFour();
                showInterstitialAd();
            }
        });

        ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // The first fetch runs at once, and the Runnable then runs a new DataLimit every 3000 ms
        // by posting itself again. This loop stops only when its callbacks are removed from
        // handler.
        if (mWifi.isConnected()) {
            new DataLimit().execute();
            Intent intent = new Intent(this, service.class);
            intent.putExtra("name", "SurvivingwithAndroid");
            startService(intent);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new DataLimit().execute();
                    handler.postDelayed(this, 3000);
                }
            }, 3000);
        } else {
            stopService(new Intent(this, service.class));
            Toast.makeText(DataLimitActivity.this.getBaseContext(), "Not connected to wifi", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback and message on this handler, which includes
        // the repeating poll Runnable.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Does nothing visible if no interstitial has loaded yet; it only logs. The counter rises only
     * when an ad is actually shown.
     */
    private void showInterstitialAd() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            interstitialsShown=interstitialsShown+1;
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }

    /**
     * Each of the four speed methods follows the same order. otherReset clears all buttons first,
     * so exactly one stays highlighted. The new limit is then saved so the next onCreate restores
     * it. The next poll result uses the new setMaximum.
     */
    private void speedOne() {
        otherReset();
        speed1.setBackground(getResources().getDrawable(R.drawable.curved_edge_white));
        speed1.setTextColor(getResources().getColor(R.color.blue));
        speed1.setPadding(12, 12, 12, 12);
        setMaximum = 500;
        prefs.edit().putInt("speed", setMaximum).apply();
    }

    private void speedTwo() {
        otherReset();
        speed2.setBackground(getResources().getDrawable(R.drawable.curved_edge_white));
        speed2.setTextColor(getResources().getColor(R.color.blue));
        speed2.setPadding(12, 12, 12, 12);
        setMaximum = 1000;
        prefs.edit().putInt("speed", setMaximum).apply();
    }

    private void speedThree() {
        otherReset();
        speed3.setBackground(getResources().getDrawable(R.drawable.curved_edge_white));
        speed3.setTextColor(getResources().getColor(R.color.blue));
        speed3.setPadding(12, 12, 12, 12);
        setMaximum = 2000;
        prefs.edit().putInt("speed", setMaximum).apply();
    }

    private void speedFour() {
        otherReset();
        speed4.setBackground(getResources().getDrawable(R.drawable.curved_edge_white));
        speed4.setTextColor(getResources().getColor(R.color.blue));
        speed4.setPadding(12, 12, 12, 12);
        setMaximum = 5000;
        prefs.edit().putInt("speed", setMaximum).apply();
    }

    /**
     * Puts all four limit buttons into the unselected style of outline background and white text.
     * The padding is set again here along with the new background.
     */
    private void otherReset() {
        speed1.setBackground(getResources().getDrawable(R.drawable.curved_edge_outline));
        speed2.setBackground(getResources().getDrawable(R.drawable.curved_edge_outline));
        speed3.setBackground(getResources().getDrawable(R.drawable.curved_edge_outline));
        speed4.setBackground(getResources().getDrawable(R.drawable.curved_edge_outline));
        speed1.setTextColor(getResources().getColor(android.R.color.white));
        speed2.setTextColor(getResources().getColor(android.R.color.white));
        speed3.setTextColor(getResources().getColor(android.R.color.white));
        speed4.setTextColor(getResources().getColor(android.R.color.white));
        speed1.setPadding(12, 12, 12, 12);
        speed2.setPadding(12, 12, 12, 12);
        speed3.setPadding(12, 12, 12, 12);
        speed4.setPadding(12, 12, 12, 12);
    }

    private void checkNotificationButtonStatus() {
        // A missing key counts as true, so the switch starts on when nothing has been saved yet.
        if (prefs.getBoolean("highDownload", true)) {
            switchForNotification.setChecked(true);
        } else {
            switchForNotification.setChecked(false);
        }
    }

    /**
     * Together with the fullscreen layout flags set in onCreate, this lets the layout draw behind
     * a transparent status bar on Lollipop and later.
     */
    private void changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Fetches the page on a background thread and updates the gauge on the UI thread. A new
     * instance is created for every poll, because an AsyncTask can run only once.
     */
    public class DataLimit extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String page = "";
            try {
                Document document = Jsoup.connect("http://jiofi.local.html/#").timeout(5000).get();
                Element deviceModelInput = document.getElementById("devicemodel");
                devicemodel = deviceModelInput.val();
                page = String.valueOf(document);
            } catch (Exception e) {
                page = "error";
                Log.i("JioFI", String.valueOf(e));
            }
            return page;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.i("JioFI", s);
            // Parses the HTML text again on the UI thread. An "error" result parses to a body with
            // no inputs, so the selects find nothing and the outer catch logs the failure.
            Document document = Jsoup.parse(s);
            Element bodyElement = document.body();
            Log.i("BodyComing", String.valueOf(bodyElement));

            try {
                // If no fetch has set devicemodel yet, this call throws and the outer catch logs
                // it. Any other model leaves the display unchanged.
                if (devicemodel.equals("JMR540")) {
                    String ul = bodyElement.select("input[id=ulCurrentDataRate]").first().attr("value");
                    String dl = bodyElement.select("input[id=dlCurrentDataRate]").first().attr("value");
                    float totalRated = 0.0f;
                    float dlKbps = 0.0f;
                    float ulKbps = 0.0f;
                    // Strips "bps" before parsing. For example, "1200 bps" becomes 1200, which
                    // divided by 1000 gives 1.2 Kbps. A value with other text, such as "12 Kbps",
                    // fails to parse. Whatever was not parsed stays 0.0, and a zero sample is
                    // still added to the window.
                    try {
                        ulKbps = Float.parseFloat(ul.replace("bps", "").trim()) / 1000;
                        dlKbps = Float.parseFloat(dl.replace("bps", "").trim()) / 1000;
                    } catch (NumberFormatException e) {
                        Log.i("ConnectedDevice", String.valueOf(e));
                    }
                    // Keep a rolling window of the last 40 samples for averaging
                    if (samples.size() < 40) {
                        samples.add(ulKbps + dlKbps);
                        arrayList.add(ulKbps + dlKbps);
                    } else {
                        samples.remove(0);
                        samples.add(ulKbps + dlKbps);
                        arrayList = new ArrayList<>();
                        for (int i = 0; i < samples.size(); i++) {
                            arrayList.add(samples.get(i));
                        }
                    }
                    for (int i = 0; i < arrayList.size(); i++) {
                        totalRated = totalRated + arrayList.get(i);
                    }
                    Log.i("HashMapSize", samples.size() + "::arrayListSize-" + arrayList.size());
                    // Averages over however many samples exist, so early readings use fewer than
                    // 40. samples is never empty here because a sample was just added.
                    speed.setText((Math.round(totalRated / samples.size()) + " Kbps"));
                    // Computes the average as a percentage of the limit. For example, an average
                    // of 250 with a 500 limit gives 50. An average of 750 gives 150, which is
                    // clamped to 100 to fit the arc maximum set in onCreate, and both views turn
                    // red.
                    int progress = Math.round((totalRated / samples.size() / setMaximum) * 100);
                    if (progress > 100) {
                        arcProgress.setBackgroundColor(getResources().getColor(R.color.red));
                        llMainLayout.setBackgroundColor(getResources().getColor(R.color.red));
                        progress = 100;
                    } else {
                        arcProgress.setBackgroundColor(getResources().getColor(R.color.speedLimitColor));
                        llMainLayout.setBackgroundColor(getResources().getColor(R.color.speedLimitColor));
                    }
                    arcProgress.setProgress(progress);
                }
            } catch (Exception e) {
                Log.i("ConnectedDevice", String.valueOf(e));
            }
        }
    }
}
