/*
 * Shows the MAC-address block list of a local router web interface in a scrolling list. onCreate
 * binds a RecyclerView adapter to arrayList, loads a banner ad, opens the preferences and starts
 * the BlockedUsers background task. The task reads the model name from the router home page and
 * takes one of three request paths. Only the JMR540 path, which logs in and fetches the MAC
 * settings page, returns text. onPostExecute pulls numbered entries out of that text into
 * arrayList on the UI thread and toggles the empty-list label. The fields hold the shared state,
 * such as cookies, form data and userdetails, and the background step writes them before the UI
 * step runs.
 */
package com.talrovia.jiofi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.talrovia.jiofi.adapter.BlockedUserAdapter;
import com.talrovia.jiofi.object.BlockedUsersObject;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class BlockedList extends AppCompatActivity {
    Document document;
    Document loginDoc;
    Document loginDone;
    Element element;
    Element VerifyToken;
    String act; // Variable for log in to jiofi
    String pwd;// Variable for log in to jiofi
    String devicemodel;
    String RequestVerifyToken = "";
    String SSID = "JioFi3_1A234B";

    String USER_AGENT="Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36";
    String WEB_CGI = "http://jiofi.local.html/cgi-bin/qcmap_web_cgi";
    String WPA_PSK_KEY = "YOUR_WPA_PSK_KEY";
    /**
     * Five slots per device, written by the M2S and JMR1140 paths: name, MAC, IP, time, status;
     * device i (from 0) uses indices 5*i to 5*i+4.
     */
    String[] userdetails;
    org.jsoup.Connection.Response LoginResponse;
    /**
     * Collects cookies from each JMR540 response so that the login POST and the MAC page GET carry
     * the session set up by the home page.
     */
    HashMap<String, String> cookies = new HashMap<String, String>();
    Connection.Response loginForm;
    Connection.Response logindo;
    Handler handler = new Handler();
    /**
     * Form fields reused across requests; JMR540 and JMR1140 each fill their own keys.
     */
    HashMap<String, String> loginformData = new HashMap<String, String>();
    String urlMacSettings="http://jiofi.local.html/cgi-bin/en-jio/mWMAC.html";
    String urlhome = "http://jiofi.local.html/";
    String urllan = "http://jiofi.local.html/st_lan.w.xml";
    String urllogin = "http://jiofi.local.html/cgi-bin/en-jio/login_check.html";
    Activity activity;
    BlockedUserAdapter adapter;
    RecyclerView blockedList;
   /**
    * Backs the adapter; rows are appended only in onPostExecute, followed by a
    * notifyDataSetChanged call.
    */
   ArrayList<BlockedUsersObject> arrayList=new ArrayList<BlockedUsersObject>();
    TextView noBlokedItem;
    public static final String MY_PREFS_NAME = "talroviaJio"; // SharedPrefs
    SharedPreferences prefs;

    private AdView mAdView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_list);

        blockedList=findViewById(R.id.rvBlockedDevice);
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // Credentials are read from these preferences in doInBackground, under the keys
        // usernameAdmin and passwordAdmin.
        prefs = getApplicationContext().getSharedPreferences(
                MY_PREFS_NAME, MODE_PRIVATE);

        noBlokedItem=findViewById(R.id.tvNoBlockedUser);
        // Hidden until onPostExecute finishes parsing and finds no entries.
        noBlokedItem.setVisibility(View.GONE);
        LinearLayoutManager layouManager = new LinearLayoutManager(getBaseContext(), LinearLayoutManager.VERTICAL, false);
        blockedList.setLayoutManager(layouManager);

        adapter=new BlockedUserAdapter(BlockedList.this,arrayList);
        blockedList.setAdapter(adapter);

        // Runs once per creation; the list fills only after the network work finishes.
        BlockedUsers blockedUsers=new BlockedUsers();
        blockedUsers.execute();
    }
    private class BlockedUsers extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected String doInBackground(Void... arg0) {
            String rawdataComing = "";
            try {
                // Connect to the web site
                document = Jsoup.connect("http://jiofi.local.html/#").timeout(5000).get();
                element= document.getElementById("devicemodel");
                devicemodel=element.val();
                 // Falls back to administrator for both fields when nothing is saved.
                 act=prefs.getString("usernameAdmin","administrator");
                pwd=prefs.getString("passwordAdmin","administrator");
                if(devicemodel.equals("JMR540")) {
                    loginForm = Jsoup.connect(urlhome)
                            .method(Connection.Method.GET)
                            .userAgent(USER_AGENT)
                            .timeout(6000)
                            .followRedirects(true)
                            .execute();
                    // The token and cookies must come from this same response, because the login
                    // POST below sends both of them.
                    loginDoc = loginForm.parse();
                    devicemodel=loginDoc.getElementById("devicemodel").val();
                    cookies.putAll(loginForm.cookies());
                    LoginResponse = loginForm;
                    RequestVerifyToken = loginDoc.getElementById("RequestVerifyToken").val();
                    loginformData.put("act", act);
                    loginformData.put("pwd", pwd);
                    loginformData.put("RequestVerifyToken", RequestVerifyToken);
                    // Login to the dashboard
                    logindo = Jsoup.connect(urllogin)
                            .cookies(cookies)
                            .data(loginformData)
                            .method(Connection.Method.POST)
                            .timeout(6000)
                            .userAgent(USER_AGENT)
                            .execute();
                    cookies.putAll(logindo.cookies());
                    loginForm = Jsoup.connect(urlMacSettings)
                            .method(Connection.Method.GET)
                            .cookies(cookies).userAgent(USER_AGENT)
                            .timeout(6000).execute();
                    loginDoc = loginForm.parse();
                    // The only assignment to the return value, so the other model branches hand an
                    // empty string to onPostExecute.
                    rawdataComing = loginDoc.toString();
                    Log.i("rawDataComing",rawdataComing);
                }
                else if(devicemodel.equals("M2S")){
                    LoginResponse = Jsoup.connect(urllan)
                            .method(Connection.Method.GET)
                            .userAgent(USER_AGENT)
                            .execute();
                    String rowdata= LoginResponse.parse().toString();
                    // str[0] is the text before the first user tag, so devices start at index 1
                    // and there are str.length - 1 of them.
                    String str[] = rowdata.split("<user>");
                    userdetails= new String[(str.length - 1) * 5];
                    String connectedJioDevice,connectedJioDeviceMACAddress;

                    for (int i = 1; i < str.length; i++) {
                        // Each field is cut from after its opening tag up to its closing tag; for
                        // name, +6 skips the six characters of the tag itself.
                        connectedJioDevice = str[i].substring(str[i].indexOf("<name>") + 6, str[i].indexOf("</name>"));
                        String connectedJioDeviceIP=str[i].substring(str[i].indexOf("<ip>")+5,str[i].indexOf("</ip>"));
                        connectedJioDeviceMACAddress = str[i].substring(str[i].indexOf("<mac>") + 6, str[i].indexOf("</mac>"));
                        String connectedJiodeviceTime = str[i].substring(str[i].indexOf("time>") + 6, str[i].indexOf("</leased_time>"));
                        String connectedJioDeviceStatus = str[i].substring(str[i].indexOf("<status>") + 9, str[i].indexOf("</status>"));
                        Log.i("connectedJioDevice",connectedJioDevice);
                        // For i = 2 this writes indices 5 to 9.
                        userdetails[5 * (i - 1)] = (connectedJioDevice.trim());
                        userdetails[5 * (i - 1) + 1] = (connectedJioDeviceMACAddress.trim());
                        userdetails[5 * (i - 1) + 2] = (connectedJioDeviceIP.trim());
                        userdetails[5 * (i - 1) + 3] = (connectedJiodeviceTime.trim());
                        userdetails[5 * (i - 1) + 4] = (connectedJioDeviceStatus.trim());
                    }

                }
                else if(devicemodel.equals("JMR1140")){

                    loginformData.put("Page", "GetLANInfo");
                    loginformData.put("mask", "0");
                    loginformData.put("token","0");
                    LoginResponse = Jsoup.connect(WEB_CGI)
                            .data(loginformData)
                            .method(Connection.Method.POST)
                            .userAgent(USER_AGENT)
                            .followRedirects(true)
                            .execute();
                    String rowdata= LoginResponse.parse().toString();
                    // The +15 skips the characters of client_count":" so that sub starts at the
                    // digits; for ..."client_count":"3","connected_client_count... sub is 3.
                    String sub=rowdata.substring(rowdata.indexOf("client_count\":\"")+15,rowdata.indexOf("\",\"connected_client_count"));
                    sub=sub.trim();
                    String arrUserdetails[]=rowdata.split("entries");
                    // Text after the first occurrence of entries, cut at each closing brace, so
                    // each piece holds one client's fields; it needs at least count pieces or the
                    // loop throws.
                    String arrForClientDevice[]=arrUserdetails[1].split("\\}");

                    int count=Integer.parseInt(sub);

                    userdetails= new String[count*5];
                    for(int i=0;i<count;i++){

                        // The added marker lets status be cut up to the quote before it: a piece
                        // ending "status":"1" becomes "status":"1"end and yields 1.
                        arrForClientDevice[i]=arrForClientDevice[i]+"end";
                        String name=arrForClientDevice[i].substring(arrForClientDevice[i].indexOf("name")+7,arrForClientDevice[i].indexOf("\",\"ipv4"));
                        String ipv4address=arrForClientDevice[i].substring(arrForClientDevice[i].indexOf("ipv4\":\"")+7,arrForClientDevice[i].indexOf("\",\"ipv6"));
                        String macaddress=arrForClientDevice[i].substring(arrForClientDevice[i].indexOf("mac\":\"")+6,arrForClientDevice[i].indexOf("\",\"time"));
                        String times=arrForClientDevice[i].substring(arrForClientDevice[i].indexOf("time\":\"")+7,arrForClientDevice[i].indexOf("\",\"status"));
                        String status=arrForClientDevice[i].substring(arrForClientDevice[i].indexOf("status\":\"")+9,arrForClientDevice[i].indexOf("\"end"));
                        name=name.trim();
                        ipv4address=ipv4address.trim();
                        macaddress=macaddress.trim();
                        times=times.trim();
                        // An unnamed client is stored as NA.
                        if(name.equals("")){
                            name="NA";
                        }
                        int k=5*i;
                        userdetails[k]=name.trim();
                        userdetails[k+1]=macaddress.trim();
                        userdetails[k+2]=ipv4address.trim();
                        userdetails[k+3]=times.trim();
                        userdetails[k+4]=status.trim();
                    }

                }

            } catch (Exception e) {
                System.out.println("Error " + e);
            }
            return rawdataComing;
        }

        @Override
        protected void onPostExecute(String result) {
            try{
                for(int i=0;i<16;i++){
                    // With no marker for number i+1, str has one element and str[1] throws, so the
                    // catch ends the loop and skips the label update below; an empty result, as
                    // from the M2S and JMR1140 paths, therefore leaves the list empty and the
                    // label hidden.
                    String str[]=result.split("wlan_paed_acl_address_"+(i+1)+" = \"");
                    // Splitting at quotes puts the value of the marked assignment in arr[0] and
                    // the next quoted value in arr[2]; for text X" ... "Y", arr[0] is X and arr[2]
                    // is Y.
                    String[] arr=str[1].split("\"");
                    Log.i("JsonFile",arr[0]+":"+arr[2]);
                    // Only values longer than three characters count as an entry, so empty or
                    // short placeholder slots are skipped.
                    if(arr[0].length()>3){
                        noBlokedItem.setVisibility(View.GONE);
                        BlockedUsersObject obj=new BlockedUsersObject();
                        obj.setMACAddress(arr[0]);
                        obj.setName(arr[2]);
                        arrayList.add(obj);
                        adapter.notifyDataSetChanged();
                    }
                }

                // Reached only when all 16 markers were found.
                if(arrayList.size() == 0)
                {
                    noBlokedItem.setVisibility(View.VISIBLE);
                }
               else
                {
                    noBlokedItem.setVisibility(View.GONE);
                }

            }
            catch (Exception e)
            {
                //Error Occured While Parsing Data
            }
        }
    }


}
