/*
 * Lets the user read and change the Wi-Fi name and password of a router by scraping its local
 * admin web pages with jsoup. On start, the activity fills the name field from the current
 * connection and runs ChangePassword once, which logs in and reads the current key and SSID.
 * Pressing save sets flag and runs the task again, which repeats that read and then logs in on a
 * fresh session and posts the new settings. onPostExecute then shows the key, a login dialog that
 * stores admin credentials in SharedPreferences, a toast, or a success dialog.
 */
package com.talrovia.jiofi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class PasswordChange extends AppCompatActivity {

    Document document;
    EditText etpassword;
    EditText confirmPassword;
    EditText wifiName;
    Connection.Response  loginForm;
    Connection.Response  logindo;
    /**
     * Form token scraped from the home page and sent with the first login post.
     */
    String RequestVerifyToken = "";
    String SSID = "";
    String USER_AGENT ="Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36";
    Element  VerifyToken;
    String WEB_CGI = "http://jiofi.local.html/cgi-bin/qcmap_web_cgi";
    /**
     * New password taken from the field on save and posted as the router's WPA key.
     */
    String WPA_PSK_KEY = "";
    /**
     * Session cookies for the first-phase requests, merged after each response so the login cookie
     * reaches the Wi-Fi page.
     */
    HashMap<String, String> cookies = new HashMap<>();
    Document loginDoc;
    /**
     * Current key scraped from the Wi-Fi page; it stays empty when the task fails before reading
     * it, and onPostExecute uses that to decide whether to ask for credentials.
     */
    String currentkey="";
    TextView currentPassword;
    Document loginDone;
    String[] userdetails;
    String currentssid;
    Handler handler = new Handler();
    HashMap<String,String> loginformData =new HashMap<String,String>();
    Element element;
    String devicemodel;
    public static final String MY_PREFS_NAME = "jiofiPrefs";
    SharedPreferences prefs;
    String act, pwd;
    ProgressDialog progDialog;
    private String urlwifiPage;
    private String urlchangePassword;
    private String urlsetwifi;

    String urlhome = "http://jiofi.local.html/", urllan = "http://jiofi.local.html/st_lan.w.xml",
        urllogin = "http://jiofi.local.html/cgi-bin/en-jio/login_check.html",
        urlloginm2s = "http://jiofi.local.html/wxml/post_login.xml",
        urlloginquery = "http://jiofi.local.html/cgi-bin/en-jio/login_Query.html",
        urlmarklang = "http://jiofi.local.html/mark_lang.w.xml",
        urluserconnected = "http://jiofi.local.html/cgi-bin/en-jio/mConnected_Devices.html",
        urlwificonfig = "http://jiofi.local.html/cgi-bin/en-jio/mWiFi_Config.html";
    private String urlchangepass;

    TextView save;
    int i = 0;
    String wifiNameValue;
    /**
     * False on the first run, so the task only reads; set true on the first valid save and never
     * reset, so every later run also posts.
     */
    Boolean flag = false;
    private InterstitialAd mInterstitialAd;
    private AdView mAdView;

    /**
     * Shows the interstitial if one is ready, but still calls super, so the activity closes either
     * way.
     */
    @Override
    public void onBackPressed() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_change);
        prefs = getApplicationContext().getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);

        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_AD_UNIT_ID");

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // Reloads after each close so the next back press or success dialog has an ad ready.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

        });

        // Shown at once to cover the initial read that starts below; it is dismissed in
        // onPostExecute.
        progDialog = ProgressDialog.show(this, null, null, false, true);
        progDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progDialog.setContentView(R.layout.progress_bar);
        // Not cancelable, so the user cannot dismiss it while the network requests run.
        progDialog.setCancelable(false);


            USER_AGENT ="Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36";
            urllogin = "http://jiofi.local.html/cgi-bin/en-jio/login_check.html";
            urlchangePassword = "http://jiofi.local.html/cgi-bin/en-jio/mWiFi_Config_Apply.html";
            urlhome = "http://jiofi.local.html/#";
            urlwifiPage = "http://jiofi.local.html/cgi-bin/en-jio/mWiFi_Config.html";
        urlmarklang = "http://jiofi.local.html/mark_lang.w.xml";
        urlloginm2s = "http://jiofi.local.html/wxml/post_login.xml";
        urlsetwifi = "http://jiofi.local.html/mark_set_wifi.w.xml";
        urlchangepass = "http://jiofi.local.html/wxml/setting_wifi.xml";


        etpassword = findViewById(R.id.etPassword);
        confirmPassword = findViewById(R.id.etConfrimPassword);
        currentPassword = findViewById(R.id.tvCurrentpswd);
        wifiName = findViewById(R.id.etWifiName) ;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        // getSSID returns the name wrapped in double quotes when it is UTF-8, so the first and
        // last characters are dropped; "\"HomeNet\"" becomes HomeNet.
        ssid = ssid.substring(1,ssid.length()-1);
        wifiName.setText(ssid);
        // First run with flag false: it only reads the current SSID and key, and returns an empty
        // result, so onPostExecute shows neither dialog.
        new ChangePassword().execute();

        save = findViewById(R.id.tvSave);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both fields must match exactly and be at least 6 characters before anything is
                // sent; otherwise only a toast appears.
                if (etpassword.getText().toString().equals(confirmPassword.getText().toString())) {
                    if (etpassword.getText().length()>=6) {
                        flag = true;
                        Log.i("exceptionCaught", "coing Here");
                        wifiNameValue = wifiName.getText().toString();
                        // Values are copied into fields here because doInBackground reads
                        // wifiNameValue and WPA_PSK_KEY rather than the views.
                        WPA_PSK_KEY = etpassword.getText().toString();
                        progDialog.show();
                        new ChangePassword().execute();

                    } else {
                        Toast.makeText(getBaseContext(), "Password length must be more than 6 character", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getBaseContext(), "Password does not match", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    /**
     * Asks for router admin credentials when a read failed; the task picks them up on its next run
     * through prefs.
     */
    public void showLoginMessage() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.item_admin_login);
        dialog.setCancelable(false);
        ImageView ivClose = dialog.findViewById(R.id.ivClose);
        final EditText username = dialog.findViewById(R.id.etUserName);
        final EditText password = dialog.findViewById(R.id.etPassword);
        Button loginButton = dialog.findViewById(R.id.btnLogin);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both entries must be longer than 6 characters; with shorter input the button
                // does nothing and the dialog stays open.
                if(username.length()>6&&password.length()>6) {
                    // Stored under the keys doInBackground reads, replacing the built-in default
                    // credentials from then on.
                    prefs.edit().putString("usernameAdmin", username.getText().toString()).apply();
                    prefs.edit().putString("passwordAdmin", password.getText().toString()).apply();
                    dialog.dismiss();
                }
            }
        });
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }

    /**
     * Both the close icon and the button show the interstitial if it is loaded and then finish the
     * activity.
     */
    public void showSuccessMessage() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.item_pssword_changes);
        dialog.setCancelable(false);
        ImageView ivClose = dialog.findViewById(R.id.ivClose);
        Button loginButton = dialog.findViewById(R.id.btnLogin);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }
                dialog.dismiss();
                finish();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }
                dialog.dismiss();
                finish();
            }
        });
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }


    /**
     * Runs the whole HTTP exchange off the main thread and hands a status string to onPostExecute:
     * "" for a read-only run, "Changed succesfully" after a post, or "error" from any exception.
     */
    private class ChangePassword extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... strings) {
            String result = "";
            // Reread on every run so credentials saved from the login dialog apply to the next
            // attempt.
            act = prefs.getString("usernameAdmin", "administrator");
            pwd = prefs.getString("passwordAdmin", "administrator");
            try {

                //login get
                loginForm = Jsoup.connect(urlhome)
                        .method(Connection.Method.GET)
                        .userAgent(USER_AGENT)
                        .timeout(6000)
                        .followRedirects(true)
                        .execute();
                loginDoc = loginForm.parse();
                // If the page lacks this element, getElementById returns null and the next line
                // throws, which ends in the catch with "error".
                element = loginDoc.getElementById("devicemodel");
                devicemodel = element.val();
                cookies.putAll(loginForm.cookies());
                RequestVerifyToken = loginDoc.getElementById("RequestVerifyToken").val();

                loginformData.put("act", act);
                loginformData.put("pwd", pwd);
                loginformData.put("RequestVerifyToken",RequestVerifyToken);

                // Posts the credentials and token using the home-page cookies; the response
                // cookies carry the logged-in session.
                logindo = Jsoup.connect(urllogin)
                        .cookies(cookies)
                        .data(loginformData)
                        .method(Connection.Method.POST)
                        .timeout(6000)
                        .userAgent(USER_AGENT)
                        .execute();
                cookies.putAll(logindo.cookies());

                //wifiPage GET
                loginForm = Jsoup.connect(urlwificonfig)
                        .method(Connection.Method.GET)
                        .cookies(cookies)
                        .userAgent(USER_AGENT)
                        .timeout(6000)
                        .execute();
                cookies.putAll(loginForm.cookies());
                loginDoc =loginForm.parse();
                VerifyToken =  loginDoc.select("input[name=RequestVerifyToken]").first();
                currentssid = loginDoc.getElementById("AP_SSID").val();
                // Takes the text after the first `var key = "` in the page and stops at the next
                // quote, so `var key = "pass1234";` gives pass1234; a page without that marker
                // throws here and the run reports "error".
                currentkey = loginDoc.toString().split("var key = \"")[1].split("\"")[0];
                Log.i("currentValue",String.valueOf(currentssid));

                // The post phase starts a new session instead of reusing cookies, fetching a fresh
                // home-page token and logging in again.
                if (flag) {

                    Connection.Response loginFormNew = Jsoup.connect(urlhome)
                            .userAgent(USER_AGENT)
                            .followRedirects(true)
                            .timeout(6000)
                            .execute();
                    Document loginDocT = loginFormNew.parse();
                    // This local VerifyToken shadows the Element field of the same name and holds
                    // the new login token.
                    String VerifyToken = loginDocT.getElementById("RequestVerifyToken").val();
                    HashMap<String, String> cookiesNew = new HashMap<String, String>();
                    cookiesNew.putAll(loginFormNew.cookies());


                    // Local map shadows the loginformData field so the first-phase form is left
                    // untouched.
                    Map<String, String> loginformData = new HashMap<>();

                    loginformData.put("act", act);
                    loginformData.put("pwd", pwd);
                    loginformData.put("RequestVerifyToken", VerifyToken);


                    Connection.Response responseNew1 = Jsoup.connect(urllogin)
                            .cookies(cookiesNew)
                            .data(loginformData)
                            .userAgent(USER_AGENT)
                            .method(Connection.Method.POST)
                            .timeout(6000)
                            .execute();

                    cookiesNew.putAll(responseNew1.cookies());
                    // Gets the Wi-Fi config page in the new session to read the token that the
                    // apply post requires; it allows a longer timeout than the other requests.
                    Connection.Response connectionNew1 = Jsoup.connect(urlwifiPage)
                            .cookies(cookiesNew)
                            .userAgent(USER_AGENT)
                            .method(Connection.Method.GET)
                            .timeout(10000)
                            .execute();

                    cookiesNew.putAll(connectionNew1.cookies());
                    String wifiPageBody = connectionNew1.parse().body().toString();



                    // The request token is the 10 characters inside the first value attribute of the page body
                    String requestToken = wifiPageBody.substring(wifiPageBody.indexOf("value"));
                    // indexOf("\"") finds the quote opening the attribute, so for
                    // `value="abcdefghij"` the slice from +1 to +11 gives abcdefghij.
                    requestToken = requestToken.substring(requestToken.indexOf("\"")+1, requestToken.indexOf("\"")+11);
                    Map<String, String> wifiConfigForm = new HashMap<>();
                    wifiConfigForm.put("RequestVerifyToken", requestToken);
                    // Only AP_SSID and WPA_PSK_KEY come from the user; every other field is sent
                    // as a fixed literal no matter what the page showed.
                    wifiConfigForm.put("AP_ENABLE", "1");
                    wifiConfigForm.put("AP_SSID",wifiNameValue );
                    wifiConfigForm.put("AP_HIDE", "0");
                    wifiConfigForm.put("AP_CHMODE", "b+g+n");
                    wifiConfigForm.put("AP_PRIMARY_CH", "0");

                        wifiConfigForm.put("CWMPAP1WMMENABLE", "1");
                        wifiConfigForm.put("PMM_SUSPEND_SYSTEM_TIMER_ENABLE", "0");
                    wifiConfigForm.put("AP_SECMODE", "WPA-PSK/WPA2-PSK");
                    wifiConfigForm.put("AP_CYPHER_WPA", "AES");
                    wifiConfigForm.put("WPA_PSK_KEY", WPA_PSK_KEY);


                    // The response is not examined; success is reported once this call returns
                    // without throwing.
                    Jsoup.connect(urlchangePassword)
                            .cookies(cookiesNew)
                            .data(wifiConfigForm)
                            .method(Connection.Method.POST)
                            .timeout(6000)
                            .userAgent(USER_AGENT)
                            .execute();

                    // Must match the literal compared in onPostExecute exactly, or the success
                    // dialog is not shown.
                    result = "Changed succesfully";

                }

            } catch (Exception e) {
                Log.i("exceptionCaught", String.valueOf(e));
                result =  "error";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // a screen closed or rotated meanwhile has no window left for the dialogs
            if (getSupportFragmentManager().isDestroyed()) {
                return;
            }
            // Shows the scraped key even after a failed save, so the user sees what the router
            // still has.
            currentPassword.setText(currentkey);
            progDialog.dismiss();
            // An empty key means the failure came before the Wi-Fi page was read, most likely at
            // login, so credentials are requested; otherwise the read worked and only the change
            // is reported as failed.
            if(s.equals("error")){
                if(currentkey.equals("")) {
                    showLoginMessage();
                } else {
                    Toast.makeText(getBaseContext(), "Password not changed", Toast.LENGTH_SHORT).show();
                }
            }else if(s.equals("Changed succesfully")){
                showSuccessMessage();
            }
        }

        /**
         * Adds nothing; the progress dialog is shown by the save handler and by onCreate instead.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

}
