/*
 * Shows each connected device in a RecyclerView row and, when a row's block button is tapped,
 * removes the row at once and adds the device's MAC to the hotspot's MAC filter from a background
 * task. blockADevice logs in to the router's web pages with Jsoup, reads the filter entries
 * already stored, and posts them back with the new rule appended. Cookies gathered at each request
 * are reused by the next one. If any step throws, UsersAsync puts the row back where it was and
 * shows a toast. prefs must be set by onCreateViewHolder before blockADevice reads the admin login
 * from it.
 */
package com.talrovia.jiofi.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.talrovia.jiofi.object.ConnectedUsers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ConnectedUserAdapter extends RecyclerView.Adapter<ConnectedUserAdapter.ViewHolder> {


    private int itemSize;
    Element VerifyToken;
    /**
     * This is the caller's list itself, not a copy: taps remove from it and failed blocks insert
     * back into it.
     */
    private List<ConnectedUsers> itemList;
    private Context context;
    Activity activity;
    String pwd, mode, token, act,
            RequestVerifyToken =
                    "",
            URLDEF =
                    "http://jiofi.local.html/status/QCMAP_Default_Status.html",
            USER_AGENT =
                    "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36",
            WEB_CGI =
                    "http://jiofi.local.html/cgi-bin/qcmap_web_cgi";
    Document portal, loginDoc, loginDone;

    public static final String MY_PREFS_NAME = "talroviaJio";
    String ADMIN_LOGIN =
            "http://jiofi.local.html/cgi-bin/qcmap_auth";
    String rulesTable = "", blockedlist =
            "http://jiofi.local.html/mark_network.w.xml";
    /**
     * cookies is never cleared, so cookies from earlier blocks are sent along with new ones;
     * putAll lets a later response replace a cookie of the same name.
     */
    HashMap<String, String> blockformData = new HashMap<>(),

    cookies = new HashMap<>(), loginformData = new HashMap<>();

    Connection.Response LoginResponse, ResponseData, loginForm, logindo;
    SharedPreferences prefs, defaultpass = null;
    Handler handler = new Handler();
    /**
     * Filter entries read from the settings page, kept in pairs: the quoted value found after each
     * address comes first, then the address, the same order as the new rule.
     */
    ArrayList<String> list = new ArrayList<>();
    ProgressDialog progress;
    HashMap<String, String> loginformData10 = new HashMap<>();
    HashMap<String, String> loginformData2 = new HashMap<>();
    HashMap<String, String> loginformData3 = new HashMap<>();
    HashMap<String, String> loginformData4 = new HashMap<>();
    HashMap<String, String> loginformData5 = new HashMap<>();
    HashMap<String, String> loginformData6 = new HashMap<>();
    HashMap<String, String> loginformData7 = new HashMap<>();
    HashMap<String, String> loginformData8 = new HashMap<>();
    HashMap<String, String> loginformData9 = new HashMap<>();
    String macAddresFiltered = "", macDetail = "", devicemodel;
    /**
     * These are static, so every adapter instance shares them and each tap overwrites them; the
     * task gets its own copies as parameters.
     */
    static String macID, deviceName;
    HashMap<String, String> macFilterformData = new HashMap<>();
    SharedPreferences storage = null;
    String urlMacFilter = "http://jiofi.local.html/cgi-bin/en-jio/mWMAC_Apply.html",
            urlMacSettings = "http://jiofi.local.html/cgi-bin/en-jio/mWMAC.html",
            urlhome = "http://jiofi.local.html/",
            urllogin = "http://jiofi.local.html/cgi-bin/en-jio/login_check.html",
            urlloginm2s = "http://jiofi.local.html/wxml/post_login.xml",
            urlmarklang = "http://jiofi.local.html/mark_lang.w.xml";

    public ConnectedUserAdapter(Context context,
                                List<ConnectedUsers> itemList) {
        this.itemList = itemList;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.name.setText(itemList.get(position).getName());
        holder.ipAddress.setText(itemList.get(position).getIpAddress());
        holder.macAddress.setText(itemList.get(position).getMACAddress());
        holder.connectionTime
                .setText(itemList.get(position).getConnectedTime());

        Log.i("myMacAddress", itemList.get(position).getMyPhoneMacAddress());
        // The phone's own connection cannot be blocked
        if (itemList.get(position).getMACAddress().equals(itemList.get(position)
                .getMyPhoneMacAddress())) {
            holder.block.setClickable(false);
            holder.block.setEnabled(false);
            holder.block.setBackground(
                    context.getResources()
                            .getDrawable(R.drawable.curved_edge_inactive));


        } else {
            holder.block.setClickable(true);
            holder.block.setEnabled(true);
            holder.block.setBackground(
                    context.getResources().getDrawable(R.drawable.curved_edge_red));

        }
        // setBackground can take the drawable's padding, so the padding is set again after the
        // drawable is chosen.
        holder.block.setPadding(15,15,15,15);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                  int viewType) {
        // Every holder that can be tapped is made here, so prefs is set before any blockADevice
        // call reads it.
        prefs = context
                .getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_connected_user, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name, ipAddress, macAddress, connectionTime, block;

        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tvName);
            ipAddress = itemView.findViewById(R.id.tvIpAddress);
            macAddress = itemView.findViewById(R.id.tvMacAddress);
            connectionTime = itemView.findViewById(R.id.tvConnectedTime);
            block = itemView.findViewById(R.id.tvBlock);
            block.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // a second tap while the row is being removed finds no position
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Log.i("clickedhere", getAdapterPosition() + itemList
                            .get(getAdapterPosition()).getName());
                    macID = itemList.get(getAdapterPosition()).getMACAddress();
                    // For example, MAC AA:BB:CC:DD:EE:FF gives the rule name
                    // "AA:BB:CC:DD:EE:FF::Bloked!".
                    deviceName =
                            itemList.get(getAdapterPosition()).getMACAddress()
                                    + "::Bloked!";
                    // The task is built before removeAt, because after the removal the adapter
                    // position no longer points at this row.
                    UsersAsync block = new UsersAsync(getAdapterPosition(), itemList.get(getAdapterPosition()));
                    removeAt(getAdapterPosition());
                    // execute() queues tasks on AsyncTask's serial executor, so blocks from quick
                    // successive taps run one after another over the shared fields.
                    block.execute(deviceName, macID);

                }
            });

        }

        public void removeAt(int position) {
            itemList.remove(position);
            notifyItemRemoved(position);
            // Rows from the removed position onward are rebound so that later taps read positions
            // that match the list.
            notifyItemRangeChanged(position, itemList.size());
        }
    }

    /**
     * Runs on the task's background thread and makes five requests in order, each with a 6 second
     * timeout. It returns true only if every step finishes without an IOException or
     * RuntimeException. A missing element, where getElementById gives null, or a missing slot
     * marker throws and gives false.
     */
    private boolean blockADevice(String deviceName, String macId) {
        act = prefs.getString("usernameAdmin", "administrator");
        pwd = prefs.getString("passwordAdmin", "administrator");


        try {

            // The first GET returns the session cookies and the login page, which carries the
            // token the login POST needs.
            loginForm = Jsoup.connect(urlhome).method(Connection.Method.GET)
                    .userAgent(USER_AGENT).timeout(6000).followRedirects(true)
                    .execute();





            loginDoc = loginForm.parse();
            cookies.putAll(loginForm.cookies());




            // The page must contain an element with this id; without one, the null result throws
            // and the method returns false.
            devicemodel = loginDoc.getElementById("devicemodel").val();
            LoginResponse = loginForm;


            cookies.putAll(loginForm.cookies());

            RequestVerifyToken =
                    loginDoc.getElementById("RequestVerifyToken").val();


            loginformData.put("act", act);
            loginformData.put("pwd", pwd);
            loginformData.put("RequestVerifyToken", RequestVerifyToken);

            // The cookies from the login answer are merged so that the settings requests that
            // follow are sent in the logged-in session.
            logindo = Jsoup.connect(urllogin).cookies(cookies).data(loginformData)
                    .method(Connection.Method.POST).timeout(6000)
                    .userAgent(USER_AGENT).execute();



            cookies.putAll(logindo.cookies());

            ////Check Existed MacFilter List
            loginForm = Jsoup.connect(urlMacSettings).method(Connection.Method.GET)
                    .cookies(cookies).userAgent(USER_AGENT).timeout(6000).execute();


            loginDoc = loginForm.parse();
            String macSettingsPage = loginDoc.toString();

            String[] slot;

            // Both are cleared on each call so that entries from an earlier block are not posted
            // twice.
            list.clear();
            rulesTable = "";

            int slotNumber = 1;
            // Reads slots 1 to 16. For slot 3, the page is split on the text
            // wlan_paed_acl_address_3 = " and the part after it is split on quotes. slot[0] is the
            // address up to the closing quote and slot[2] is the next quoted string. If a marker
            // or the following quotes are missing, the array index throws and the method returns
            // false.
            for (int i = 0; i < 16; i++) {
                slot = macSettingsPage.split("wlan_paed_acl_address_" + slotNumber + " = " +
                        "\"");

                slot = slot[1].split("\"");



                // An empty slot gives an empty slot[0], so only filled slots are kept.
                if (slot[0].length() > 2) {

                    list.add(slot[2]);
                    list.add(slot[0]);


                }

                slotNumber++;


            }


            // The page is fetched again so the apply form posts a fresh RequestVerifyToken, read
            // from the input of that name.
            loginForm = Jsoup.connect(urlMacSettings).method(Connection.Method.GET)
                    .cookies(cookies).userAgent(USER_AGENT).timeout(6000).execute();
            cookies.putAll(loginForm.cookies());
            loginDoc = loginForm.parse();
            VerifyToken =
                    loginDoc.select("input[name=RequestVerifyToken]").first();
            RequestVerifyToken = VerifyToken.attr("value");

            macFilterformData.put("RequestVerifyToken", RequestVerifyToken);

            macFilterformData.put("MACFILTER_ENABLE", "1");
            macFilterformData.put("MACFILTER_MODE", "0");


            blockeddata = new String[list.size()];

            for (int i = 0; i < blockeddata.length; i++) {
                blockeddata[i] = list.get(i);

            }

            // This steps by two and reads i + 1, which relies on list having an even size; entries
            // are always added in pairs. For example, list [a, A, b, B] gives "a,A;b,B;".
            for (int i = 0; i < blockeddata.length; i += 2) {

                rulesTable = rulesTable + blockeddata[i] + "," +
                        blockeddata[i +
                                1] + ";";


            }


            String newRule = deviceName + "," + macId + ";";

            // Posting the old entries plus the new rule keeps existing blocks, since this field
            // carries the whole table.
            macFilterformData.put("MF_RULES_TABLES", rulesTable + newRule);


            logindo = Jsoup.connect(urlMacFilter).cookies(cookies).data(macFilterformData)
                    .method(Connection.Method.POST).timeout(6000)
                    .userAgent(USER_AGENT).execute();
            cookies.putAll(logindo.cookies());
            // true means only that every request returned without an exception.
            return true;

        } catch (IOException | RuntimeException e) {
            Log.i("FoundException", String.valueOf(e));
            return false;
        }
    }

    /**
     * Runs blockADevice off the main thread and, on failure, restores the removed row on the main
     * thread in onPostExecute.
     */
    public class UsersAsync extends AsyncTask<String, String, String> {
        // the row that the tap took off the list, and its place, put back if the block fails
        private final int position;
        private final ConnectedUsers user;

        UsersAsync(int position, ConnectedUsers user) {
            this.position = position;
            this.user = user;
        }

        @Override
        protected String doInBackground(String... rule) {
            // the tapped row's name and MAC, which a later tap cannot change
            return blockADevice(rule[0], rule[1]) ? "blocked" : "error";
        }

        @Override
        protected void onPostExecute(String s) {
            if (s.equals("error")) {
                // The list may have shrunk since the tap. For example, a row removed at 5 from a
                // list that now holds 3 items goes back in at 3, the end.
                int at = Math.min(position, itemList.size());
                itemList.add(at, user);
                notifyItemInserted(at);
                Toast.makeText(context, "Could not block " + user.getName(), Toast.LENGTH_SHORT).show();
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * Filled from list on each block call, then read in pairs to build rulesTable.
     */
    String[] blockeddata;

}
