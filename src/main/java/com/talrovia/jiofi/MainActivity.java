/*
 * Shows live status of a Wi-Fi hotspot device by fetching its local web page with jsoup and
 * copying values from its hidden input fields into text views and icons. onResume checks for a
 * Wi-Fi connection, runs GetStatus once, then reposts it every 5 seconds through handler; onPause
 * and onStop clear those pending posts. GetStatus reads the page on a background thread, stores
 * the device model in the shared devicemodel field, and returns the page as text; onPostExecute
 * parses it again on the UI thread and fills the views. A submenu button reveals three shortcut
 * items one after another through chained flip animations.
 */
package com.talrovia.jiofi;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.talrovia.jiofi.util.service;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class MainActivity extends AppCompatActivity{


    /**
     * upload and download are shadowed by local floats inside onPostExecute, so they are reached
     * there as MainActivity.this.upload and MainActivity.this.download.
     */
    TextView upload,download,connectionTime,tvWifi,tvSignal,connectedUsers,changePassword,save;
    TextView batteryLevelText;
    ImageView ivSignal;
    ImageView batteryCharger;
    ProgressDialog progDialog;
    NetworkInfo mWifi;
    /**
     * Written by doInBackground and read by onPostExecute; if no fetch has set it yet, it is null
     * and the equals call throws, which the catch in onPostExecute logs.
     */
    String devicemodel;
    LinearLayout tapme;
    ConstraintLayout usageMeter;
    /**
     * Created fresh in every onResume; onPause and onStop remove its queued refresh runnables.
     */
    Handler handler ;
    ImageView batteryIcon;
    private AdView mAdView;


    /**
     * On API 21 and later the status bar becomes transparent; together with the layout flags set
     * in onCreate, content draws behind it.
     */
    private void changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Picks the battery icon from four disjoint bands, so exactly one branch runs for any level:
     * up to 5 and 6 to 19 use red, 20 to 50 blue, above 50 the default icon. When status is
     * "Charging" the icon loops between its color and black, at 500 ms per frame for levels up to
     * 5 and 1000 ms otherwise. Example: level 35 while charging alternates blue and black every
     * 1000 ms.
     */
    private void checkbatteryColor(int batteryLevel, String status) {
        if (batteryLevel<=5)
        {
           if(status.equals("Charging"))
            {
                AnimationDrawable drawable = new AnimationDrawable();
                drawable.addFrame(getResources().getDrawable(R.drawable.ic_battery_red), 500);
                drawable.addFrame(getResources().getDrawable(R.drawable.ic_battery_black), 500);
                drawable.setOneShot(false);
                batteryIcon.setBackgroundDrawable(drawable);
                drawable.start();
            }
            else
           {
               batteryIcon.setBackground(getBaseContext().getResources().getDrawable(R.drawable.ic_battery_red));
           }
        }
        if(batteryLevel<20&&batteryLevel>5)   {
            if(status.equals("Charging"))
            {
                AnimationDrawable drawable = new AnimationDrawable();
                drawable.addFrame(getResources().getDrawable(R.drawable.ic_battery_red), 1000);
                drawable.addFrame(getResources().getDrawable(R.drawable.ic_battery_black), 1000);
                drawable.setOneShot(false);
                batteryIcon.setBackgroundDrawable(drawable);
                drawable.start();

            }
            else
            {
                batteryIcon.setBackground(getBaseContext().getResources().getDrawable(R.drawable.ic_battery_red));
            }
        }
        if (batteryLevel<=50&&batteryLevel>=20 )
        {
            if(status.equals("Charging"))
            {
                AnimationDrawable drawable = new AnimationDrawable();
                drawable.addFrame(getResources().getDrawable(R.drawable.ic_battery_blue), 1000);
                drawable.addFrame(getResources().getDrawable(R.drawable.ic_battery_black), 1000);
                drawable.setOneShot(false);
                batteryIcon.setBackgroundDrawable(drawable);
                drawable.start();

            }
            else{
                batteryIcon.setBackground(getBaseContext().getResources().getDrawable(R.drawable.ic_battery_blue));

            }

        }
        if (batteryLevel>50)
        {
            if(status.equals("Charging"))
            {
                AnimationDrawable drawable = new AnimationDrawable();
                drawable.addFrame(getResources().getDrawable(R.drawable.ic_battery), 1000);
                drawable.addFrame(getResources().getDrawable(R.drawable.ic_battery_black), 1000);
                drawable.setOneShot(false);
                batteryIcon.setBackgroundDrawable(drawable);
                drawable.start();

            }
            else {
                batteryIcon.setBackground(getBaseContext().getResources().getDrawable(R.drawable.ic_battery));
            }
        }
    }

    /**
     * Hides all three submenu items; used when the submenu is tapped while open and before each
     * item opens its screen.
     */
    private void visibilityGone() {
        changePassword.setVisibility(View.GONE);
        connectedUsers.setVisibility(View.GONE);
        usageMeter.setVisibility(View.GONE);
    }

    /**
     * Opens SettingsActivity; takes a View so it matches a click handler signature.
     */
    public void goToSettings(View view){

        Intent settings = new Intent(getBaseContext(),SettingsActivity.class);
        startActivity(settings);
    }

    /**
     * A new instance is created for every fetch, because an AsyncTask can run only once.
     */
    public class GetStatus extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... params) {
            // Returns the page serialized as HTML, or "error" if any step fails.
            String body = "";

            try {
                // Connect to the web site
                Document document = Jsoup.connect("http://jiofi.local.html/#")
                        .timeout(5 * 1000)
                        .get();
                // getElementById returns null when the page has no such element, so the val call
                // then throws and the catch turns the result into "error".
                Element deviceModelInput = document.getElementById("devicemodel");
                devicemodel = deviceModelInput.val();
                // Serializing the document lets onPostExecute parse it again on the UI thread from
                // a plain string.
                body = String.valueOf(document);

            } catch (Exception e) {
               Log.i("JioFI",  String.valueOf(e));
                // Parsing "error" gives a body with no inputs, so the lookups in onPostExecute
                // find nothing.
                body = "error";
            }

            return body;
        }

        @Override
        protected void onPostExecute(String page) {
            super.onPostExecute(page);
            Log.i("JioFI",  page);
            Document doc = Jsoup.parse(page);
            Element body = doc.body();
            Log.i("BodyComing", String.valueOf(body));

            try {
                // Only this model's page layout is read; for any other model the views stay
                // unchanged.
                if(devicemodel.equals("JMR540")) {
                    // All seven values are looked up before any view changes; if one input is
                    // missing, first() returns null, the attr call throws, and no view is updated.
                    String batteryStatus = body.select("input[id=batterystatus]").first().attr("value");
                    String batteryLevel = body.select("input[id=batterylevel]").first().attr("value");
                    String signalStength = body.select("input[id=signalstrength]").first().attr("value");
                    String upLoadSpeed = body.select("input[id=ulCurrentDataRate]").first().attr("value");
                    String connectionDuration = body.select("input[id=ConnectionTime]").first().attr("value");
                    String connectedclients = body.select("input[id=noOfClient]").first().attr("value");
                    String downLoadSpeed = body.select("input[id=dlCurrentDataRate]").first().attr("value");
                    Log.i("JioFIBody", downLoadSpeed);
                    float upload = 0;
                    float download = 0;
                    try {
                        // Strips the "bps" suffix and divides by 1000, e.g. "12345 bps" gives
                        // 12.345, shown below as "12.35 Kbps". If the upload value fails to parse,
                        // download is never parsed and stays 0.
                        upload = Float.parseFloat(upLoadSpeed.replace("bps", "").trim()) / 1000;
                        download = Float.parseFloat(downLoadSpeed.replace("bps", "").trim()) / 1000;
                    } catch (NumberFormatException e) {
                        // keep the values parsed so far
                    }
                    // String.format uses the default locale, so the decimal separator may be a
                    // comma.
                    MainActivity.this.upload.setText(String.format("%.2f", upload) + " Kbps");
                    MainActivity.this.download.setText(String.format("%.2f", download) + " Kbps");
                    // The level text keeps its "%" sign; only the integer copy below removes it.
                    MainActivity.this.batteryLevelText.setText(batteryLevel);
                    Log.i("BatteryStatus", batteryStatus);
                    if (batteryStatus.equals("Charging")) {
                        batteryCharger.setVisibility(View.VISIBLE);
                    } else {
                        batteryCharger.setVisibility(View.GONE);
                    }
                    // "85%" becomes 85; a value that still is not numeric throws here, and the
                    // outer catch skips the icon and signal updates after the texts above have
                    // already been set.
                    int batteryLevelInteger = Integer.parseInt(batteryLevel.replace("%", ""));

                    checkbatteryColor(batteryLevelInteger, batteryStatus);
                    Log.i("SignalStreangth", signalStength);
                    // "Normal" shows blue, "Weak" red, "0" a red and black blinking icon, and any
                    // other text green.
                    if (signalStength.equals("Normal")) {
                        ivSignal.setBackground(getBaseContext().getResources().getDrawable(R.drawable.ic_signal_blue));
                    } else if (signalStength.equals("Weak")) {
                        ivSignal.setBackground(getBaseContext().getResources().getDrawable(R.drawable.ic_signal_red));


                    } else if (signalStength.equals("0")) {

                        AnimationDrawable drawable = new AnimationDrawable();
                        drawable.addFrame(getResources().getDrawable(R.drawable.ic_signal_red), 1000);
                        drawable.addFrame(getResources().getDrawable(R.drawable.ic_signal_black), 1000);
                        drawable.setOneShot(false);
                        ivSignal.setBackgroundDrawable(drawable);
                        drawable.start();


                    } else {
                        ivSignal.setBackground(getBaseContext().getResources().getDrawable(R.drawable.ic_signal_green));

                    }
                    tvSignal.setText(signalStength);
                    tvWifi.setText(connectedclients);
                    connectionTime.setText("Connection Time :" + connectionDuration);
                }
            }catch (Exception e){
                // Any failure while reading or displaying the values is logged, and the screen
                // keeps whatever it showed before.
                Log.i("errorCaught", String.valueOf(e));
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full-screen, stable layout flags let content extend under the status bar made
        // transparent by changeStatusBarColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // The banner that loads an ad is the one from the layout, looked up by id.
        mAdView = this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        tapme = findViewById(R.id.llTapme);
        // The tap-me area bounces once when the screen is created.
        final Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
        tapme.startAnimation(myAnim);
        // The three submenu items start hidden and appear only through the submenu button.
        connectedUsers = findViewById(R.id.ivConnectedUsers);
        connectedUsers.setVisibility(View.GONE);
        changePassword = findViewById(R.id.ivChangePassword);
        changePassword.setVisibility(View.GONE);
        usageMeter = findViewById(R.id.ivCheckDownLoadAverage);
        usageMeter.setVisibility(View.GONE);
      // Three separate animators are loaded from the same resource so each can hold its own target
      // and listener.
      final  ObjectAnimator connectedUsersFlip = (ObjectAnimator) AnimatorInflater.loadAnimator(getBaseContext(),R.animator.flip);
       final ObjectAnimator changePasswordFlip = (ObjectAnimator) AnimatorInflater.loadAnimator(getBaseContext(),R.animator.flip);
       final ObjectAnimator usageMeterFlip = (ObjectAnimator) AnimatorInflater.loadAnimator(getBaseContext(),R.animator.flip);



        connectedUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding the menu first means it is closed when the user comes back.
                visibilityGone();
                Intent connectedUsersList = new Intent(getBaseContext(),ConnectedUserList.class);
                startActivity(connectedUsersList);
            }
        });

        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                visibilityGone();
                Intent changePasswordIntent = new Intent(getBaseContext(),PasswordChange.class);
                startActivity(changePasswordIntent);
            }
        });

        usageMeter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                visibilityGone();
                Intent usageMeterIntent = new Intent(getBaseContext(),DataLimitActivity.class);
                startActivity(usageMeterIntent);
            }
        });



       ImageView submenu =findViewById(R.id.imageView3);
        submenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

              // isShown is false when the first item or any ancestor is not visible; that case
              // starts the reveal cascade, otherwise all items are hidden.
              if(!connectedUsers.isShown()){
                  connectedUsers.setVisibility(View.VISIBLE);
                  connectedUsersFlip.setTarget(connectedUsers);
                connectedUsersFlip.start();
              }else {
                  visibilityGone();
              }

            }
        });

        connectedUsersFlip.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                changePassword.setVisibility(View.VISIBLE);

                changePasswordFlip.setTarget(changePassword);
                changePasswordFlip.start();

            }
        });

        changePasswordFlip.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                usageMeter.setVisibility(View.VISIBLE);
                usageMeterFlip.setTarget(usageMeter);
                usageMeterFlip.start();
            }
        });

        // These views are only written by GetStatus, which first runs in onResume after onCreate,
        // so binding them here is early enough.
        batteryLevelText = findViewById(R.id.batteryLevel);
        batteryCharger = findViewById(R.id.ivCharging);
        batteryCharger.setVisibility(View.GONE);
        ivSignal = findViewById(R.id.ivSignal);
        upload = findViewById(R.id.tvUpload);
        download = findViewById(R.id.tvDownload);
        batteryIcon= findViewById(R.id.ivBattery);
        tvSignal = findViewById(R.id.tvSignal);
        tvWifi = findViewById(R.id.tvWifi);
        connectionTime = findViewById(R.id.tvConnectionTime);
        changeStatusBarColor();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending refreshes are dropped so polling stops while the screen is paused; a fetch
        // already running still finishes and updates the views.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler = new Handler();
        ConnectivityManager conman = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Polling starts only when the Wi-Fi network reports connected; otherwise the service is
        // stopped and a toast is shown.
        mWifi = conman.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(mWifi.isConnected()){
             // An immediate fetch fills the screen without waiting for the first 5-second delay.
             new GetStatus().execute();



            // The service is started each time the screen resumes on Wi-Fi.
            Intent intent = new Intent(this, service.class);
            intent.putExtra("name", "SurvivingwithAndroid");
            startService(intent);


            // refresh the status every 5 seconds
            handler.postDelayed(new Runnable() {
                // The runnable posts itself again after each run, giving one fetch every 5000 ms
                // until the handler's callbacks are removed.
                public void run() {

                    new GetStatus().execute();
                    handler.postDelayed(this, 5000);
                }
            }, 5000);
        }else {
            Intent intent = new Intent(this, service.class);
            stopService(intent);
            Toast.makeText(getBaseContext(),"Not connected to wifi",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

      // Clearing again on stop keeps polling off while the screen is not visible.
      handler.removeCallbacksAndMessages(null);
    }
}
