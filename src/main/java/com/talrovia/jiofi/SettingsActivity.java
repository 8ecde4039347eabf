/*
 * Shows the notification settings screen and keeps each switch and spinner in step with the
 * preferences file named by MY_PREFS_NAME. onCreate binds the views and fills the two spinners.
 * For each setting it first copies the stored value into its control and only then attaches a
 * listener, which writes changes back through editor with apply(). Every boolean setting defaults
 * to true when absent, so with nothing stored all notifications start on. The main switch also
 * shows or hides the block of sub-settings and starts or stops the background service, and two
 * other switches show or hide the panel that holds their spinner.
 */
package com.talrovia.jiofi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.talrovia.jiofi.util.service;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends MainActivity {
    /**
     * Same file name as in BlockedUserAdapter, so both classes read and write one preferences
     * file.
     */
    public static final String MY_PREFS_NAME = "talroviaJio";
    TextView highDownload;
    LinearLayout mainLayoutForOnNotification;
    Switch mainNotification;
    Switch fullcharge;
    Switch lowbattery;
    Switch noNetwork;
    Switch clientAdded;

    Switch maxNumberOfClient;
    Switch swNotificationHighDownload;

    /**
     * Read side of the preferences; editor is the write side of the same file, so values applied
     * through editor are what later reads return.
     */
    SharedPreferences prefs;
    private Spinner lowBatteryLevel;
    private Spinner limitOfmaxClient;
    SharedPreferences.Editor editor;
    LinearLayout lowBatteryLevelShowSpace;
    LinearLayout maxNumbOfClientShowSpace;




    /**
     * Called before fullcharge gets its listener, so this first setChecked writes nothing back to
     * the preferences.
     */
    private void checkFullCharge() {
        boolean checkfullChargePref = prefs.getBoolean("fullCharge",true);
        if (checkfullChargePref) {
            fullcharge.setChecked(true);
        } else {
            fullcharge.setChecked(false);
        }

    }

    /**
     * Also called from its own switch's listener; setChecked with the value the switch already has
     * does not fire the listener again, so there is no loop.
     */
    private void checkHighSpeed() {
        boolean checkFlagHighDownload = prefs.getBoolean("highDownload",true);
        if (checkFlagHighDownload) {
            swNotificationHighDownload.setChecked(true);
        } else {
            swNotificationHighDownload.setChecked(false);
        }

    }

    //method to check for on/off of notification flag
    private void checkMainNotificationStatus() {
        // Besides the switch, this drives the sub-settings layout and the service: true shows the
        // layout and starts the service with a "name" extra, false hides it and stops the service.
        // It runs at startup and on every toggle, so startService can reach a service that is
        // already running, which Android delivers as another start request.
        final boolean checkPref = prefs.getBoolean("notificationMain",true);
        if (checkPref) {
            mainNotification.setChecked(true);
            mainLayoutForOnNotification.setVisibility(View.VISIBLE);
            Intent intent = new Intent(SettingsActivity.this, service.class);
            intent.putExtra("name", "SurvivingwithAndroid");
            startService(intent);
        } else {
            mainLayoutForOnNotification.setVisibility(View.GONE);
            stopService(new Intent(SettingsActivity.this, service.class));
        }

    }

    //method to check client added notification status
    private void clientAddedStatsuCheck() {
        boolean checkPref = prefs.getBoolean("clientAdded",true);
        if (checkPref) {
            clientAdded.setChecked(true);
        } else {
            clientAdded.setChecked(false);
        }


    }

    private void limitMAxClient() {
        // Only switches the control on when true; when false it hides the spinner panel and leaves
        // the switch as it is, which after a user toggle is already off.
        boolean checkPref = prefs.getBoolean("maxNumberOfClient",true);
        if (checkPref) {
            maxNumberOfClient.setChecked(true);
            maxNumbOfClientShowSpace.setVisibility(View.VISIBLE);

        } else {
            maxNumbOfClientShowSpace.setVisibility(View.GONE);
        }


    }

    private void lowBatteryLevelFn() {
        // Same pattern as limitMAxClient: true shows the level spinner's panel, false only hides
        // it.
        boolean checkPref = prefs.getBoolean("lowBatteryLevel",true);
        if (checkPref) {
            lowbattery.setChecked(true);
            lowBatteryLevelShowSpace.setVisibility(View.VISIBLE);

        } else {
            lowBatteryLevelShowSpace.setVisibility(View.GONE);
        }
    }

    //method to check no network status
    private void noNetworkStatusCheck() {
        boolean checkPref = prefs.getBoolean("noNetWork",true);
        if (checkPref) {
            noNetwork.setChecked(true);
        } else {
            noNetwork.setChecked(false);
        }
    }

    //set values of percentage of battery low battery method
    private void setLowBatteryNumber(ArrayAdapter<String> lowBatteryList) {
        // Stored as text such as "25"; with nothing stored the spinner keeps its first entry.
        // getPosition gives -1 for a value not in the adapter, for example one outside "11" to
        // "49".
        String lowBattery = prefs.getString("lowBatteryLevelValue", null);
        if (lowBattery != null) {
            int spinnerPosition = lowBatteryList.getPosition(lowBattery);
            lowBatteryLevel.setSelection(spinnerPosition);
        }

    }

    //set spinner of value alloked to get notification for connected client
    private void setMaxNumberOfClient(ArrayAdapter<String> maxClient) {
        // Same lookup as setLowBatteryNumber, against the "2" to "9" list.
        String maxClientNumb = prefs.getString("limitMaxNumberOfClientValue", null);
        if (maxClientNumb != null) {
            int spinnerPosition = maxClient.getPosition(maxClientNumb);
            limitOfmaxClient.setSelection(spinnerPosition);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        prefs = getApplicationContext().getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        mainNotification = findViewById(R.id.swNotification);
        mainLayoutForOnNotification = findViewById(R.id.llMainLayoutForOnNotification);
        fullcharge = findViewById(R.id.fulcharges);
        lowbattery = findViewById(R.id.lowbatteryNotificationS);
        noNetwork = findViewById(R.id.swLowNetWorkNotification);
        clientAdded = findViewById(R.id.claddedNoti);
        maxNumberOfClient = findViewById(R.id.notificationForMaxReachdS);

        //swtich to turn on/off notificatio for high download speed
        swNotificationHighDownload = findViewById(R.id.swNotificationHighDownload);

        lowBatteryLevelShowSpace = findViewById(R.id.llNobetteryNotificationLevel);
        maxNumbOfClientShowSpace = findViewById(R.id.llMaxNumberClient);

        highDownload = findViewById(R.id.HighDownload);
        /*Go to data limit activity*/
        highDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent like = new Intent(getBaseContext(), DataLimitActivity.class);
                startActivity(like);
                finish();
            }
        });



        lowBatteryLevel = findViewById(R.id.lowbatteryLevel);
        limitOfmaxClient = findViewById(R.id.notForMaxSpinner);

        editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();

        //adapter set on values for max number of connected client
        List<String> maxClientValues = new ArrayList<String>();
        // i runs 2 through 9, giving 8 entries; the values are strings, so the stored limit is
        // text, not a number.
        for (int i = 2; i < 10; i++) {
            maxClientValues.add("" + i);

        }
        final ArrayAdapter<String> dataAdapterForMaxClient = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, maxClientValues);
        dataAdapterForMaxClient
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        limitOfmaxClient.setAdapter(dataAdapterForMaxClient);

        //values for low battery level.
        List<String> lowBatteryLevelValues = new ArrayList<String>();
        // i runs 11 through 49, giving 39 entries.
        for (int i = 11; i < 50; i++) {
            lowBatteryLevelValues.add("" + i);
        }

        //adapter set on values for low battery level.
        final ArrayAdapter<String> dataAdapterForBatteryLevel = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, lowBatteryLevelValues);

        dataAdapterForBatteryLevel
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lowBatteryLevel.setAdapter(dataAdapterForBatteryLevel);


        //low battery list listener to get value from spinner
        lowBatteryLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                //editior to store data(string) in shared preference
                editor.putString("lowBatteryLevelValue", lowBatteryLevel.getSelectedItem().toString()).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //limit max client spinner listener to get value from spinner
        limitOfmaxClient.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                editor.putString("limitMaxNumberOfClientValue", limitOfmaxClient.getSelectedItem().toString()).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //to check low battery level in shared preference
        setLowBatteryNumber(dataAdapterForBatteryLevel);

        //to check number of connected client in shared preference
        setMaxNumberOfClient(dataAdapterForMaxClient);

        //to check battery status for on/off of notification
        lowBatteryLevelFn();

        //listener for off/off buttom to storea data in shared and perform further if conditions
        lowbattery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Store first, then lowBatteryLevelFn re-reads the new value to show or hide the
                // level panel.
                editor.putBoolean("lowBatteryLevel", b).apply();
                lowBatteryLevelFn();
            }
        });

        //method to  check weather full charge nitification is on of off
        checkFullCharge();
        fullcharge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only stored; nothing on this screen depends on this flag.
                editor.putBoolean("fullCharge", b).apply();
            }
        });

        //check no network status noticifation on /off
        noNetworkStatusCheck();
        noNetwork.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                editor.putBoolean("noNetWork", b).apply();

            }
        });


        clientAddedStatsuCheck();
        //method to on /of when new client is connected
        clientAdded.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                editor.putBoolean("clientAdded", b).apply();
            }
        });


        //check the status to on/off fro main notification
        checkMainNotificationStatus();
        //to start services to notify user
        mainNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Store first, because checkMainNotificationStatus re-reads the preference to
                // decide between starting and stopping the service.
                editor.putBoolean("notificationMain", b).apply();
                checkMainNotificationStatus();
            }
        });

        //to check max number of client notification on/off
        limitMAxClient();

        //to notify when client reached the limit alloked
        maxNumberOfClient.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Store, then refresh the visibility of the client-limit panel from the new value.
                editor.putBoolean("maxNumberOfClient", b).apply();
                limitMAxClient();

            }
        });

        //check high speed download
        checkHighSpeed();
        swNotificationHighDownload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Store, then checkHighSpeed re-reads the flag; the switch already shows it, so
                // this only confirms the state.
                editor.putBoolean("highDownload", b).apply();
                checkHighSpeed();
            }
        });

    }
}
