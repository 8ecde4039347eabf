/*
 * Lists blocked devices in a RecyclerView and lets the user unblock one by tapping its row's
 * unblock text. A tap removes the row at once and starts UsersAsync, whose background step calls
 * unblockDevice. That method logs into the admin web pages at the fixed local host, reads the MAC
 * filter slots, drops the tapped device's rule and posts the rest back. If any step throws,
 * onPostExecute puts the row back where it was and shows a toast. Login data, cookies, tokens and
 * the parsed rules live in fields that each call overwrites or adds to.
 */
package com.talrovia.jiofi.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talrovia.jiofi.R;
import com.talrovia.jiofi.object.BlockedUsersObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class BlockedUserAdapter extends RecyclerView.Adapter<BlockedUserAdapter.ViewHolder>{

    private Context context;
    /**
     * The list passed to the constructor is kept, not copied, so rows removed and re-added here
     * change the caller's list as well.
     */
    private List<BlockedUsersObject> itemList;
    public static final String MY_PREFS_NAME = "talroviaJio";
    SharedPreferences prefs;



    private int itemSize;
    //login
    String RequestVerifyToken = "";
    String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36";
    String rulesTable = "";

    Connection.Response LoginResponse;

    /**
     * Only ever added to with putAll and never cleared, so later calls also send cookies from
     * earlier ones, with newer values replacing same-named entries.
     */
    HashMap<String, String> cookies = new HashMap<>();
    Connection.Response loginForm, logindo;
    Element VerifyToken;
    Document logCred;




    Handler handler = new Handler();
    /**
     * Holds name, MAC pairs in page order; unblockDevice clears it at the start of each call.
     */
    ArrayList<String> list = new ArrayList<>();
    HashMap<String, String> loginformData = new HashMap<String, String>();
    HashMap<String, String> macFilterformData= new HashMap<String,String>();

    String devicemodel;


    String[]blockeddata;
    /**
     * Static, so shared by every instance; set on each tap just before the task starts.
     */
    static String deviceName;
    static String macID;


    String urlMacFilter = "http://jiofi.local.html/cgi-bin/en-jio/mWMAC_Apply.html";
    String urlMacSettings = "http://jiofi.local.html/cgi-bin/en-jio/mWMAC.html";
    String urlhome ="http://jiofi.local.html/";
    String urllogin ="http://jiofi.local.html/cgi-bin/en-jio/login_check.html";

    String act;
    String pwd;


    public BlockedUserAdapter(Context context, List<BlockedUsersObject> itemList) {
        this.itemList = itemList;
        this.context = context;

    }


    @Override
    public BlockedUserAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // unblockDevice reads prefs, and taps only come from holders created here, so prefs is set
        // before any unblock runs.
        prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_blocked, parent, false);
        return new ViewHolder(itemView);
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(BlockedUserAdapter.ViewHolder holder, final int position) {
        holder.description.setText(itemList.get(position).getName());
        holder.macAddress.setText(itemList.get(position).getMACAddress());


    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }


    /**
     * Returns true once the filter POST completes without an exception. Any IOException or
     * RuntimeException returns false, including a page missing an expected element or slot marker.
     * Credentials default to "administrator" when none are stored.
     */
    private boolean unblockDevice(String name, String macAddress){
        act = prefs.getString("usernameAdmin", "administrator");
        pwd = prefs.getString("passwordAdmin", "administrator");

        // start from a fresh rule list on every call
        list.clear();
        rulesTable = "";

        try {
            // The first GET of the home page supplies session cookies plus the devicemodel and
            // RequestVerifyToken fields.
            loginForm = Jsoup.connect(urlhome).method(Connection.Method.GET)
                    .userAgent(USER_AGENT)
                    .timeout(6000)
                    .followRedirects(true)
                    .execute();

            logCred = loginForm.parse();
            cookies.putAll(loginForm.cookies());
            // Jsoup's getElementById returns null when the id is absent, so a page without this
            // field ends in a caught exception and false.
            devicemodel = logCred.getElementById("devicemodel").val();

            //Login to jiofi
            LoginResponse = loginForm;
            cookies.putAll(loginForm.cookies());
            RequestVerifyToken = logCred.getElementById("RequestVerifyToken").val();



            loginformData.put("act", act);
            loginformData.put("pwd", pwd);
            loginformData.put("RequestVerifyToken", RequestVerifyToken);


            // The login POST carries the token read above; its cookies are merged so the settings
            // page requests are made as the logged-in session.
            logindo = Jsoup.connect(urllogin).cookies(cookies)
                    .data(loginformData)
                    .method(Connection.Method.POST)
                    .timeout(6000).userAgent(USER_AGENT)
                    .execute();

            cookies.putAll(logindo.cookies());

            loginForm = Jsoup.connect(urlMacSettings).method(Connection.Method.GET)
                    .cookies(cookies)
                    .userAgent(USER_AGENT)
                    .timeout(6000)
                    .execute();

            logCred = loginForm.parse();
            String macSettingsPage = logCred.toString();
            int slotNumber = 1;
            // Reads slots 1 through 16. Each is the text after `wlan_paed_acl_address_N = "`,
            // split on quotes, so slot[0] is the quoted address and slot[2] the next quoted
            // string. Slots of 2 characters or fewer are skipped. If any marker is missing, index
            // [1] throws and the whole unblock returns false.
            for (int j = 0; j < 16; j++) {
                String[] slot = macSettingsPage.split("wlan_paed_acl_address_" + slotNumber + " = \"")[1].split("\"");
                if (slot[0].length() > 2) {
                    list.add(slot[2]);
                    list.add(slot[0]);

                }
                slotNumber += 1;
            }
            // Fetches the same page again to get a fresh RequestVerifyToken for the apply form.
            loginForm = Jsoup.connect(urlMacSettings).method(Connection.Method.GET)
                    .cookies(cookies)
                    .userAgent(USER_AGENT)
                    .timeout(6000)
                    .execute();

            cookies.putAll(loginForm.cookies());
            logCred = loginForm.parse();
            VerifyToken = logCred.select("input[name=RequestVerifyToken]").first();
            RequestVerifyToken = VerifyToken.attr("value");

            macFilterformData.put("RequestVerifyToken", RequestVerifyToken);
            macFilterformData.put("MACFILTER_ENABLE", "1");
            macFilterformData.put("MACFILTER_MODE", "0");


            blockeddata = new String[list.size()];
            for (int i = 0; i < blockeddata.length; i++) {
                blockeddata[i] = list.get(i);

            }
            // Pairs are added two at a time, so the size is even and i + 1 stays in range; for
            // example [a, 11, b, 22] gives "a,11;b,22;".
            for (int i = 0; i < blockeddata.length; i += 2) {
                rulesTable += blockeddata[i] + "," + blockeddata[i + 1] + ";";

            }
            // The name comes from the caller; a tap passes the MAC followed by "::Bloked!". Only
            // an entry whose stored name and MAC both match is removed. For example, "a,11;b,22;"
            // without "b,22;" becomes "a,11;". replace drops every occurrence, and when nothing
            // matches the table is posted unchanged.
            String ruleToUnblock = name + "," + macAddress + ";";

            // The rule always contains "," and ";", so its length is at least 2 and passes
            // whenever the name or MAC is non-empty.
            if (ruleToUnblock.length() > 2) {
                String MFAllowed = rulesTable.replace(ruleToUnblock, "");
                macFilterformData.put("MF_RULES_TABLES", MFAllowed);
            } else {
                macFilterformData.put("MF_RULES_TABLES", "");
            }
            logindo = Jsoup.connect(urlMacFilter).cookies(cookies)
                    .data(macFilterformData)
                    .method(Connection.Method.POST)
                    .timeout(6000).userAgent(USER_AGENT)
                    .execute();

            cookies.putAll(logindo.cookies());
            return true;
        }
        catch (IOException | RuntimeException d) {

            Log.i("FoundException", String.valueOf(d));
            return false;
        }

    }


    public class UsersAsync extends AsyncTask<String, String, String> {
        // the row that the tap took off the list, and its place, put back if the unblock fails
        private final int position;
        private final BlockedUsersObject user;

        UsersAsync(int position, BlockedUsersObject user) {
            this.position = position;
            this.user = user;
        }

        @Override
        protected String doInBackground(String... rule) {
            // the tapped row's name and MAC, which a later tap cannot change
            return unblockDevice(rule[0], rule[1]) ? "unblocked" : "error";
        }

        @Override
        protected void onPostExecute(String s) {
            // On success the row stays removed and nothing more is done.
            if (s.equals("error")) {
                // Clamped because rows may have been removed meanwhile: a row taken from index 2
                // of 3 goes back at min(2, 1) = 1 if one more row has since gone.
                int at = Math.min(position, itemList.size());
                itemList.add(at, user);
                notifyItemInserted(at);
                Toast.makeText(context, "Could not unblock " + user.getName(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView description,macAddress,unblock;

        public ViewHolder(View itemView) {
            super(itemView);
            description = itemView.findViewById(R.id.tvDescription);
            macAddress = itemView.findViewById(R.id.tvMacAddress);
            unblock = itemView.findViewById(R.id.tvUnblock);
            unblock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // a second tap while the row is being removed finds no position
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Log.i("clickedhere",getAdapterPosition()+itemList.get(getAdapterPosition()).getName());

                    // The name sent is built from the MAC, not from getName(), so it matches a
                    // stored rule only if that rule's name has this form.
                    macID = itemList.get(getAdapterPosition()).getMACAddress();
                    deviceName = itemList.get(getAdapterPosition()).getMACAddress()+"::Bloked!";
                    // The position and object are captured before removeAt, since onPostExecute
                    // needs them to put the row back.
                    UsersAsync unblock = new UsersAsync(getAdapterPosition(), itemList.get(getAdapterPosition()));
                    removeAt(getAdapterPosition());

                    unblock.execute(deviceName, macID);

                }
            });


        }
        public void removeAt(int position) {
            itemList.remove(position);
            notifyItemRemoved(position);
            // Rebinds the rows from the removed position on, so the shifted rows report their new
            // adapter positions when tapped.
            notifyItemRangeChanged(position, itemList.size());
        }
    }


}
