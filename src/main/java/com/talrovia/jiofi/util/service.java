/*
 * Polls a device's local status page and turns what it reports into system notifications. onCreate
 * checks Wi-Fi once and, if it is connected, starts a Handler loop on the creating thread that
 * launches one GetStatus task per cycle. GetStatus fetches the page with Jsoup on a worker thread,
 * records the device model and hands the page text to onPostExecute. onPostExecute reads hidden
 * input values for battery, signal, data rate and client count, checks them against thresholds in
 * the shared preferences file, and calls one notification helper for each condition that is met.
 * Fields carry state between polls: the previous client count and the rolling window of rates.
 */
package com.talrovia.jiofi.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.talrovia.jiofi.DataLimitActivity;
import com.talrovia.jiofi.MainActivity;
import com.talrovia.jiofi.R;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Started (not bound) service. While the "notificationMain" preference is true, it polls the
 * device page every 3 seconds and raises notifications with fixed ids 0 to 6. A repeated id
 * replaces the notification already shown.
 */
public class service extends Service {

    /**
     * Base context captured in onCreate; every notification helper and the stop call in the poll
     * loop use it, so none of them may run before onCreate.
     */
    Context context;
    SharedPreferences prefs;
    public static final String MY_PREFS_NAME = "talroviaJio";
    /**
     * Written by doInBackground on the worker thread and read by onPostExecute. It stays null
     * until a fetch succeeds, and a later failed fetch leaves the previous value in place.
     */
    String devicemodel;
    /**
     * Client count seen at the previous processed poll. The initial 1 is overwritten on the first
     * poll before any comparison uses it, because firstAttemp is still false then.
     */
    int lastClientCount = 1;
    Boolean firstAttemp = false;
    /**
     * Rolling window of combined upload plus download rates in kbps, one entry per processed poll
     * and capped at 40; arrayList mirrors it and is the list that is summed.
     */
    ArrayList<Float> samples=new  ArrayList<>();
    ArrayList<Float> arrayList=new  ArrayList<>();
    Handler handler;
    @Override
    public void onCreate() {
        super.onCreate();
        // A Handler built with no looper binds to the thread running onCreate, the main thread, so
        // both runnables run there and can start an AsyncTask.
        handler = new Handler();
        context = getBaseContext();
        Log.i("NotifiactionMain","calling on create service");
        final ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        prefs = getApplicationContext().getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        Log.i("NotifiactionMain",String.valueOf(prefs.getBoolean("notificationMain",true)));

        // A missing key reads as true, so notifications stay on until a settings switch writes
        // false; the other preference checks below use the same default.
        if(prefs.getBoolean("notificationMain",true)){

            if (mWifi.isConnected()) {
                // Poll the device page every 3 seconds while notifications are enabled
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Re-read every cycle, so switching the preference off ends the loop
                        // within one interval: the else branch stops the service and returns
                        // before the repost at the end, which breaks the chain.
                        if (prefs.getBoolean("notificationMain",true)){
                            // An AsyncTask instance can execute only once, so each cycle creates a
                            // new task.
                            new service.GetStatus().execute();
                            Log.i("happeningThis","omingherer  SERVICE");
                        }
                        else {
                            Log.i("happeningThis","ominghererSTOp SERVICE");
                            Intent serviceIntent = new Intent(context, service.class);
                            context.stopService(serviceIntent);
                            handler.removeCallbacks(this);
                            return;
                        }
                        // Reposting itself at the end gives the 3-second period; the next cycle
                        // starts a task whether or not the previous fetch has finished.
                        handler.postDelayed(this, 3000);
                    }
                }, 3000);
            }
            else {
                // Without Wi-Fi no polling is started. A single check after 10 seconds stops the
                // service if Wi-Fi is still down, and this branch schedules nothing further.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!mWifi.isConnected()){
                            Intent serviceIntent = new Intent(context, service.class);
                            context.stopService(serviceIntent);
                            handler.removeCallbacks(this);
                        }

                    }
                }, 10000);
            }



            }
            else {
                // With the master switch off, the service stops itself right after creation.
                stopService(new Intent(this, service.class));
            }

    }



    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and offers no binding.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing every pending callback keeps the poll loop and the 10-second check from running
        // after the service is destroyed.
        handler.removeCallbacksAndMessages(null);


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * One poll: the fetch runs on a worker thread, then evaluation and notifications run on the
     * main thread.
     */
    public class GetStatus extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... params) {
            // If any step fails, "error" is returned. Parsing it yields a body without the
            // expected inputs, so the lookups in onPostExecute throw and that poll ends in their
            // catch.
            String response = "error";
            Document doc;
            try {
                // Connecting and reading are limited to 5000 ms; a timeout or I/O error goes to
                // the catch below, with response still "error".
                doc = Jsoup.connect("http://jiofi.local.html/#").timeout(5000).get();
                // If the element is absent, val() throws before response is assigned, so the page
                // is discarded as a failed fetch.
                Element deviceModelInput = doc.getElementById("devicemodel");
                devicemodel = deviceModelInput.val();
                // The Document's string form is its re-serialized HTML, which onPostExecute parses
                // again.
                response = String.valueOf(doc);
            } catch (Exception e) {
                Log.i("JioFIService", String.valueOf(e));
            }

            return response;

        }

        @Override  protected void onPostExecute(String result) {

            super.onPostExecute(result);
            Log.i("JioFIService",result);
            Element body = Jsoup.parse(result).body();
            Log.i("JioFIService",String.valueOf(body));
            try {
                // Only a page whose model reads JMR540 is evaluated. Any exception below, such as
                // a missing input or a non-numeric value, is caught at the end and skips the
                // remaining checks for this poll, including the client-count update.
                if (devicemodel.equals("JMR540")) {

                    Element batteryStatus = body.select("input[id=batterystatus]").first();
                    String batteryStatusSTR = batteryStatus.attr("value");
                    Element batteryLevel = body.select("input[id=batterylevel]").first();
                    String batteryLevelStr = batteryLevel.attr("value");
                    Element signalStrength = body.select("input[id=signalstrength]").first();
                    String signalStrengthStr = signalStrength.attr("value");
                    Element noOfClient = body.select("input[id=noOfClient]").first();
                    String noOfClientString = noOfClient.attr("value");
                    // The signal value is compared as text; only the exact string "0" counts as no
                    // signal.
                    if (signalStrengthStr.equals("0")){
                            if (prefs.getBoolean("noNetWork",true)){
                                noSignal();
                        }

                    }
                    if (prefs.getBoolean("highDownload",true)){
                        // Reference rate in kbps, default 500. The window's mean rate is expressed
                        // as a percentage of it.
                        int currentSpeed=prefs.getInt("speed",500);
                        Element ulCurrentDataRate = body.select("input[id=ulCurrentDataRate]").first();
                        String ulCurrentDataRateStr = ulCurrentDataRate.attr("value");
                        Element dlCurrentDataRate = body.select("input[id=dlCurrentDataRate]").first();
                        String dlCurrentDataRateStr = dlCurrentDataRate.attr("value");
                        float ulKbps = 0;
                        float dlKbps = 0;
                        try {

                            // Example: "200000bps" loses "bps", trims to "200000" and gives 200000
                            // / 1000 = 200 kbps. If upload parses but download fails, upload keeps
                            // its value and download stays 0. If upload fails, both stay 0. A zero
                            // sample still enters the window.
                            ulKbps = Float.parseFloat(ulCurrentDataRateStr.replace("bps", "").trim()) / 1000;
                            dlKbps = Float.parseFloat(dlCurrentDataRateStr.replace("bps", "").trim()) / 1000;
                        } catch (NumberFormatException e) {
                        }
                        // Keep a rolling window of the last 40 samples
                        if (samples.size()<40){
                            samples.add(ulKbps+dlKbps);
                            arrayList.add(ulKbps+dlKbps);
                        }else {
                            // Once 40 entries are present, the newest is appended and the oldest
                            // dropped, then arrayList is rebuilt as a copy, so both lists hold the
                            // same values for the sum below.
                            samples.add(ulKbps+dlKbps);
                            samples.remove(0);
                            arrayList=new ArrayList<>();
                            for (int i=0;i<samples.size();i++){
                               arrayList.add(samples.get(i));
                            }
                        }
                        float sum=0;
                        for (int i=0;i<arrayList.size();i++){
                            sum=sum+arrayList.get(i);
                        }

                        // A sample was just added, so samples.size() is at least 1 here. Example:
                        // a window mean of 600 kbps against speed 500 gives 600 / 500 * 100 = 120,
                        // which rounds to 120.
                        float avg=(((sum/samples.size())/currentSpeed)*100);
                        int currentPercentage=Math.round(avg);
                        Log.i("CurrentSerPerentage",String.valueOf(currentPercentage));
                        Log.i("CurrentSerTotal",String.valueOf(sum));
                        Log.i("CurrentSerHashMapSize",String.valueOf(samples.size()));

                        // Strictly above 100, so a mean exactly equal to the reference speed does
                        // not notify. While the average stays above, every poll posts id 6 again.
                        if (currentPercentage>100){


                            highDownloadFound(currentSpeed);

                        }

                    }
                    // Only an increase over the previous poll notifies, while its Settings switch
                    // is on. A decrease just updates the stored count.
                    if (firstAttemp) {
                        Log.i("noOfClinetAndTemp",noOfClientString+"  RtempValue"+lastClientCount);
                        // Non-numeric client text throws here and is caught by the outer catch.
                        int currentClientValue = Integer.parseInt(noOfClientString);

                        if (currentClientValue > lastClientCount && prefs.getBoolean("clientAdded",true)) {
                            clientAdded(noOfClientString);

                        }
                    }
                    firstAttemp=true;
                    // The count is stored whether it rose, fell or stayed the same. Example: 2
                    // then 3 notifies with "3", and 3 then 3 does not.
                    lastClientCount=Integer.parseInt(noOfClientString);

                    if (prefs.getBoolean("maxNumberOfClient",true) ){
                        // The limit is stored as a string with default "10"; a non-numeric stored
                        // value throws and ends the poll.
                        Integer maxClient=Integer.parseInt(prefs.getString("limitMaxNumberOfClientValue", "10"));
                        // Uses >=, so reaching the limit notifies: 10 clients with limit 10 posts
                        // id 5, and it is posted again on each poll while the count stays at or
                        // above the limit.
                        if (Integer.parseInt(noOfClientString.replace("%", "")) >=maxClient ){

                            maxClientSetReached(String.valueOf(maxClient));

                        }
                    }

                    // No preference gates this check. Example: "9%" gives 9 with a status other
                    // than "Charging", which posts id 0. With the default low threshold of 11, the
                    // low-battery check below also posts id 2.
                    if (Integer.parseInt(batteryLevelStr.replace("%", "")) <= 10 && !batteryStatusSTR.equals("Charging")) {
                        criticalBatteryLevel(batteryLevelStr);
                    }
                    if (prefs.getBoolean("fullCharge",true)){
                        // Fires only at exactly 100 while the status text is not "Charging".
                        if (Integer.parseInt(batteryLevelStr.replace("%", "")) == 100 && !batteryStatusSTR.equals("Charging")) {

                            fullyCharged(batteryLevelStr);
                        }
                    }
                    if (prefs.getBoolean("lowBatteryLevel",true)){
                        // The threshold is stored as a string with default "11"; the level counts
                        // as low when it is less than or equal to it.
                        Integer lowBattery =Integer.parseInt(prefs.getString("lowBatteryLevelValue", "11"));
                        if (Integer.parseInt(batteryLevelStr.replace("%", "")) <=lowBattery && !batteryStatusSTR.equals("Charging")) {
                            lowBatteryLevel(batteryLevelStr);
                        }
                    }

                }
            } catch (Exception e) {


            }
        }
    }

    /**
     * Each helper builds a notification whose tap opens an activity through a PendingIntent with
     * request code 0, and auto-cancel removes the notification on tap.
     */
    public void criticalBatteryLevel(String batteryLevelStr) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);

        Intent intent=new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        // The custom sound is addressed as an android.resource URI built from the package name and
        // the raw resource id.
        Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_sound);

        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_battery_alert);
        builder.setContentText("you JioFi going to die only "+batteryLevelStr+" left");
        builder.setContentTitle("Critical Battery Level !");
        builder.setAutoCancel(true);
        builder.setVibrate(new long[]{1000,1000,1000});
        builder.setSound(sound);
        notificationManager.notify(0, builder.build());
    }


    /**
     * No sound is set here; the notification vibrates with the given pattern only.
     */
    public void noSignal() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);

        Intent intent=new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_no_signal);
        builder.setContentText("No signal");
        builder.setContentTitle("No Signal");
        builder.setAutoCancel(true);
        builder.setVibrate(new long[]{1000,1000,1000});

        notificationManager.notify(1, builder.build());
    }

    /**
     * Uses the notification_sound_charged raw resource as its sound and vibrates with the same
     * pattern as the critical alert.
     */
    public void lowBatteryLevel(String batteryLevelStr) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);

        Intent intent=new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_sound_charged);

        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_battery_low);
        builder.setContentText("Reached Low Battery "+batteryLevelStr+" left");
        builder.setContentTitle("Low Battery");
        builder.setAutoCancel(true);
        builder.setSound(sound);
        builder.setVibrate(new long[]{1000,1000,1000});

        notificationManager.notify(2, builder.build());
    }
    /**
     * DEFAULT_ALL applies the system default sound, vibration and lights instead of custom ones;
     * the client and high-download helpers do the same.
     */
    public void fullyCharged(String batteryLevelStr) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);

        Intent intent=new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_battery_full);
        builder.setContentText("Fully charged Remove adapter from socket");
        builder.setContentTitle("Fully Charged");
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);

        notificationManager.notify(3, builder.build());
    }
    /**
     * The text shows the new total client count passed in, not how many were added.
     */
    public void clientAdded(String noOfClientString) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);

        Intent intent=new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_person_added);
        builder.setContentText("One more device connected : "+noOfClientString);
        builder.setContentTitle("One More Device Connected");
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);

        notificationManager.notify(4, builder.build());
    }

    /**
     * The text shows the configured limit, not the current client count.
     */
    private void maxClientSetReached(String maxClient) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);

        Intent intent=new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_block);
        builder.setContentText("Reached max client you set "+maxClient);
        builder.setContentTitle("Client Max Reached !");
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);

        notificationManager.notify(5, builder.build());
    }
    /**
     * The tap opens DataLimitActivity instead of MainActivity, and the text shows the configured
     * reference speed passed in, not the measured rate.
     */
    private void highDownloadFound(Integer speed) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);

        Intent intent=new Intent(context, DataLimitActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_download_black_24dp);
        builder.setContentText("High download found "+speed+"Kbps for last 5 min ");
        builder.setContentTitle("High Download !!");
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);

        notificationManager.notify(6, builder.build());
    }
}
