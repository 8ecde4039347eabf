/*
 * Activity that logs into a mobile router's local web pages with Jsoup, reads the list of
 * connected devices and shows it in a RecyclerView. onCreate wires the list, the refresh and
 * blocked-device buttons and a progress dialog, then starts the background task Users; the refresh
 * button and the login dialog each start a new one. Users reads a device model from the router's
 * home page and takes one of three paths: a cookie-and-token login that yields a JSON array
 * string, or two pages parsed by hand into the userdetails array of five fields per device.
 * onPostExecute turns either form into ConnectedUsers items in the shared arrayList, and any
 * failure opens the login dialog, which stores new credentials in SharedPreferences and retries.
 */
package com.talrovia.jiofi;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.talrovia.jiofi.adapter.ConnectedUserAdapter;
import com.talrovia.jiofi.object.ConnectedUsers;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ConnectedUserList extends AppCompatActivity {
    RecyclerView connectedList;
    Element element,VerifyToken;
    String devicemodel;


    Connection.Response LoginResponse,logindo;
    public static final String MY_PREFS_NAME = "talroviaJio";
    SharedPreferences prefs;
    ConnectedUserAdapter adapter;
    /**
     * Anti-forgery value read from the home page's RequestVerifyToken element on each login run
     * and posted back with the credentials.
     */
    String RequestVerifyToken = "";
    Document document,loginDone;
    Connection.Response loginForm;
    Document loginDoc;
    String SSID = "JioFi3_1A234B";
    String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36";
    String WEB_CGI = "http://jiofi.local.html/cgi-bin/qcmap_web_cgi";
    /**
     * macAddress holds this phone's own Wi-Fi MAC from onCreate; act and pwd hold the login name
     * and password read from preferences.
     */
    String macAddress,act,pwd;
    String WPA_PSK_KEY = "YOUR_WPA_PSK_KEY";
    /**
     * Session cookies gathered from each response and sent with later requests; the map lives as
     * long as the activity, so cookies from one refresh carry into the next.
     */
    HashMap<String, String> cookies = new HashMap<String, String>();
    Handler handler = new Handler();
    /**
     * Form fields shared by two model branches: one puts act, pwd and RequestVerifyToken, the
     * other Page, mask and token, all into this same map.
     */
    HashMap<String, String> loginformData = new HashMap<>();
    String modifiedkey = "1234abcd";
    String urlapplyconfig = "http://jiofi.local.html/cgi-bin/en-jio/mWiFi_Config_Apply.html";
    String urlMacSettings = "http://jiofi.local.html/cgi-bin/en-jio/mWMAC.html";
    String urlcommon = "http://jiofi.local.html/js/common.js";
    String urlhome = "http://jiofi.local.html/";
    String urllan ="http://jiofi.local.html/st_lan.w.xml";
    String urllogin = "http://jiofi.local.html/cgi-bin/en-jio/login_check.html";
    String urlloginquery = "http://jiofi.local.html/cgi-bin/en-jio/login_Query.html";
    String urlmarklang = "http://jiofi.local.html/mark_lang.w.xml";
    String urluserconnected = "http://jiofi.local.html/cgi-bin/en-jio/mConnected_Devices.html";
    String urlvalidate ="http://jiofi.local.html/js/validate.js";
    String urlwificonfig ="http://jiofi.local.html/cgi-bin/en-jio/mWiFi_Config.html";
    HashMap<String, String> wificonfigformData = new HashMap<>();

    /**
     * Backing list handed to the adapter; onPostExecute only appends to it, so a refresh clears it
     * first to avoid showing each device twice.
     */
    ArrayList<ConnectedUsers> arrayList = new ArrayList<>();
    ProgressDialog progDialog;
    private AdView mAdView;
    Activity activity;

    /**
     * Flat array of five strings per device in the order name, MAC, IP, time, status; device i
     * sits at indexes 5i to 5i+4, so three devices fill 15 slots. While it is null, onPostExecute
     * parses the JSON result string instead.
     */
    String[] userdetails;
    ImageView refresh;
    Document portal;
    TextView tvBlockedDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected_user_list);
        prefs = getApplicationContext().getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);

        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        // Read once here and copied into every ConnectedUsers item as the phone's own MAC.
        macAddress = wifiInfo.getMacAddress();
        // Shown at start and dismissed by onPostExecute; it is made non-cancelable so it stays up
        // until the first load ends.
        progDialog = ProgressDialog.show(ConnectedUserList.this, null, null, false, true);
        progDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progDialog.setContentView(R.layout.progress_bar);
        progDialog.setCancelable(false);
        connectedList = findViewById(R.id.rvConnectedDevice);
        tvBlockedDevice  = findViewById(R.id.tvBlockedDevice);
        tvBlockedDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(),BlockedList.class);
                startActivity(intent);

            }
        });
        refresh = findViewById(R.id.ivRefresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progDialog.show();
                // onPostExecute appends rather than replaces, so the old entries are dropped
                // before the new task runs.
                if (adapter != null){
                    arrayList.clear();


                }
                // An AsyncTask instance can run only once, so each refresh builds a new Users.
                Users users = new Users();
                users.execute();

            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext(), LinearLayoutManager.VERTICAL, false);
        connectedList.setLayoutManager(layoutManager);
        // Set up before the first task starts, since onPostExecute calls notifyDataSetChanged on
        // adapter after filling arrayList.
        adapter = new ConnectedUserAdapter(ConnectedUserList.this, arrayList);
        connectedList.setAdapter(adapter);

        Users users = new Users();
        users.execute();



    }

    /**
     * Opened by onPostExecute when the result cannot be read, which includes a failed login: the
     * task then returns an empty string and new JSONArray("") throws.
     */
    public void showLoginMessage() {
        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.item_admin_login);

        dialog.setCancelable(false);
        ImageView close = dialog.findViewById(R.id.ivClose);
        final EditText username = dialog.findViewById(R.id.etUserName);
        final EditText password = dialog.findViewById(R.id.etPassword);

        Button btnLogin = dialog.findViewById(R.id.btnLogin);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be longer than six characters; shorter input leaves the dialog
                // open and does nothing.
                if (username.length()>6 && password.length()>6) {

                    // These are the keys doInBackground reads, falling back to administrator for
                    // both when they were never saved.
                    prefs.edit().putString("usernameAdmin",username.getText().toString()).apply();
                    prefs.edit().putString("passwordAdmin",password.getText().toString()).apply();
                    dialog.dismiss();
                    progDialog.show();
                    Users users = new Users();
                    users.execute();

                }
            }
        });

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();


    }


    /**
     * Does the network work off the main thread and returns the JSON text for the first model
     * branch; the other branches leave their output in userdetails and return an empty string.
     */
    private class Users extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String result = "";
            try {
                // Any failure here or later, such as a timeout, a missing element or an unexpected
                // page layout, lands in the catch block and leaves result empty.
                document = Jsoup.connect("http://jiofi.local.html/#").timeout(5000).get();
                element = document.getElementById("devicemodel");
                devicemodel = element.val();

                // The first branch logs in: GET the home page for cookies and the token, POST the
                // credentials, then GET the device page with all cookies collected so far.
                if (devicemodel.equals("JMR540")) {
                    act = prefs.getString("usernameAdmin","administrator");
                    pwd = prefs.getString("passwordAdmin","administrator");

                    loginForm = Jsoup.connect(urlhome)
                            .method(Connection.Method.GET)
                            .userAgent(USER_AGENT).timeout(6000).followRedirects(true).execute();
                    loginDoc = loginForm.parse();
                    // Cookies are stored before the POST so the login request is sent with the
                    // session cookies from the page that supplied the token.
                    cookies.putAll(loginForm.cookies());


                    RequestVerifyToken = loginDoc.getElementById("RequestVerifyToken").val();
                    loginformData.put("act",act);
                    loginformData.put("pwd",pwd);
                    loginformData.put("RequestVerifyToken",RequestVerifyToken);


                    logindo = Jsoup.connect(urllogin)
                            .cookies(cookies)
                            .data(loginformData)
                            .method(Connection.Method.POST)
                            .timeout(6000)
                            .userAgent(USER_AGENT).execute();
                    // Cookies set by the login response are merged in so the device-page request
                    // is sent with them as well.
                    cookies.putAll(logindo.cookies());

                    loginForm = Jsoup.connect(urluserconnected)
                            .method(Connection.Method.GET)
                            .cookies(cookies)
                            .userAgent(USER_AGENT).timeout(6000).execute();
                    loginDoc = loginForm.parse();
                    // Example for the step below: page text containing Array({...},{...}); becomes
                    // [{...},{...}], which onPostExecute parses as a JSON array; a page with no
                    // Array makes index 1 throw and result stays empty.
                    Log.i("currentValue", ":::" + loginDoc.toString());

                    // the device list is embedded in the page as a JavaScript Array(...) literal
                    result = loginDoc.toString().split("Array")[1].split(";")[0].replace("(", "[").replace(")", "]");


                }
                else if (devicemodel.equals("M2S")) {

                    // The second branch needs no login: it reads a LAN status page and cuts each
                    // device out of the text between tags.
                    LoginResponse = Jsoup.connect(urllan)
                            .method(Connection.Method.GET)
                            .userAgent(USER_AGENT).execute();
                    String wholeValue = LoginResponse.parse().toString();
                    // Piece 0 is the text before the first <user>, so the loop starts at 1 and the
                    // array gets 5*(length-1) slots; two users give three pieces and ten slots.
                    String []value =wholeValue.split("<user>");

                    userdetails = new String[5*(value.length-1)];
                    for (int i=1;i<value.length;i++){
                        // Each substring starts at the tag's index plus an offset and ends at the
                        // closing tag; for <name> the offset 6 is the tag's length, so the value
                        // starts right after it.
                        String hostname = value[i].substring(value[i].indexOf("<name>")+6,value[i].indexOf("</name>"));
                        String ipAddress = value[i].substring(value[i].indexOf("<ip>")+5,value[i].indexOf("</ip>"));
                        // This local macAddress shadows the field, so the phone's own MAC stored
                        // in onCreate is left unchanged.
                        String macAddress = value[i].substring(value[i].indexOf("<mac>")+6,value[i].indexOf("</mac>"));
                        String time = value[i].substring(value[i].indexOf("time>")+6,value[i].indexOf("</leased_time>"));
                        String status = value[i].substring(value[i].indexOf("<status>")+9,value[i].indexOf("</status>"));

                        Log.i("connectedJioDevice",hostname);
                        // Piece i lands at slot 5*(i-1), so the first user fills indexes 0 to 4.
                        userdetails[(i-1)*5] = hostname.trim();
                        userdetails[((i-1)*5)+1] = macAddress.trim();
                        userdetails[((i-1)*5)+2] = ipAddress.trim();
                        userdetails[((i-1)*5)+3] = time.trim();
                        userdetails[((i-1)*5)+4] = status.trim();

                    }
                }
                else if(devicemodel.equals("JMR1140")){
                    // The third branch posts a query to the CGI endpoint and cuts fields out of
                    // the JSON-like reply by text search.
                    loginformData.put("Page", "GetLANInfo");
                    loginformData.put("mask", "0");
                    loginformData.put("token", "0");
                    LoginResponse = Jsoup.connect(WEB_CGI)
                            .data(loginformData)
                            .method(Connection.Method.POST)
                            .userAgent(USER_AGENT)
                            .followRedirects(true).execute();
                    String wholeValue = LoginResponse.parse().toString();
                    // The offset 15 is the length of client_count plus the quote-colon-quote after
                    // it, so for client_count":"3","connected_client_count the count read is 3.
                    String noOfDevice = wholeValue.substring(wholeValue.indexOf("client_count\":\"")+15,wholeValue.indexOf("\",\"connected_client_count")).trim();

                    // Text after the first "entries" is split at each closing brace, so piece i
                    // holds the fields of device i; only the first client_count pieces are read.
                    String []userlist = wholeValue.split("entries")[1].split("\\}");
                    int deviceno = Integer.parseInt(noOfDevice);
                    userdetails = new String[5*(deviceno)];
                    for (int i=0;i<deviceno;i++) {
                        // Appending end makes the closing quote of the last field findable: a
                        // piece ending in status":"x" becomes status":"x"end, so status reads x.
                        userlist[i] = userlist[i]+"end";
                        // Each offset equals its key plus the quote-colon-quote after it, for
                        // example 7 for name and 9 for status, and each value ends where the next
                        // key begins.
                        String name = userlist[i].substring(userlist[i].indexOf("name")+7,userlist[i].indexOf("\",\"ipv4")).trim();
                        String ipv4 = userlist[i].substring(userlist[i].indexOf("ipv4\":\"")+7,userlist[i].indexOf("\",\"ipv6")).trim();
                        String mac = userlist[i].substring(userlist[i].indexOf("mac\":\"")+6,userlist[i].indexOf("\",\"time")).trim();
                        String time = userlist[i].substring(userlist[i].indexOf("time\":\"")+7, userlist[i].indexOf("\",\"status")).trim();
                        String status = userlist[i].substring(userlist[i].indexOf("status\":\"")+9, userlist[i].indexOf("\"end")).trim();
                        // Empty names become NA so no row shows a blank host.
                        if (name.equals("")){
                            name = "NA";

                        }
                        userdetails[(i*5)] = name.trim();
                        userdetails[((i*5))+1] = mac.trim();
                        userdetails[((i*5))+2] = ipv4.trim();
                        userdetails[((i*5))+3] = time.trim();
                        userdetails[((i*5))+4] = status.trim();
                    }


                }



            }
            catch (Exception e){
                // Errors are only printed; with userdetails still null, the empty result then
                // sends onPostExecute to the login dialog.
                System.out.println("Error " + e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            // a screen closed or rotated meanwhile has no window left for the dialogs
            if (getSupportFragmentManager().isDestroyed()) {
                return;
            }
            // Dismissed before parsing so the spinner goes away even when the login dialog
            // follows.
            progDialog.dismiss();

            try{
                // M2S and JMR1140: the devices parsed in doInBackground, five fields each
                if (userdetails != null) {
                    // Steps by five; each step reads one device's fields in the slot order used by
                    // doInBackground.
                    for (int i = 0; i < userdetails.length; i += 5) {
                        ConnectedUsers user = new ConnectedUsers();
                        user.setName(userdetails[i]);
                        user.setMACAddress(userdetails[i + 1]);
                        // The phone's own MAC goes into every item alongside the device's MAC.
                        user.setMyPhoneMacAddress(macAddress);
                        user.setIpAddress(userdetails[i + 2]);
                        user.setConnectedTime(userdetails[i + 3]);
                        user.setStatus(userdetails[i + 4]);
                        arrayList.add(user);
                    }
                    adapter.notifyDataSetChanged();
                    // Returning here skips the JSON path, which only applies to the first model
                    // branch.
                    return;
                }

                Log.i("resultCOming",s);
                // An empty s throws JSONException here, which the catch turns into the login
                // dialog.
                JSONArray jsonArray = new JSONArray(s);

                for(int i=0; i<jsonArray.length(); i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    ConnectedUsers user = new ConnectedUsers();
                    // A missing key throws and also ends in the login dialog, after any earlier
                    // items were already added to arrayList.
                    user.setName(jsonObject.getString("Host_name"));
                    Log.i("connectedJioDevice",jsonObject.getString("Host_name"));
                    user.setMACAddress(jsonObject.getString("MAC"));
                    user.setMyPhoneMacAddress(macAddress);
                    user.setIpAddress(jsonObject.getString("IP_address"));
                    user.setConnectedTime(jsonObject.getString("Lease_Time"));
                    arrayList.add(user);
                    // Called for each item, so the list updates as each entry is added.
                    adapter.notifyDataSetChanged();


                }

            }
            catch (Exception e){
                Log.i("connectedJioDevice",String.valueOf(e));
                // Any failure in either path asks for credentials; saving them starts a new Users
                // task.
                showLoginMessage();

            }
        }

        /**
         * Adds nothing to the superclass; the progress dialog is shown by the callers before
         * execute.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
