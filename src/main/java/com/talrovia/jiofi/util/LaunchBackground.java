/*
 * Starts the polling notification service each time a broadcast this receiver is registered for
 * arrives, using an intent that carries no extras.
 */
package com.talrovia.jiofi.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LaunchBackground extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("ComingHere","comngOnBroadcastReciver");
        Intent serviceIntent = new Intent(context, service.class);
        context.startService(serviceIntent);
    }
}
