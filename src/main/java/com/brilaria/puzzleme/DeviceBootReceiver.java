/*
 * After a broadcast, re-arms the daily notification series through
 * PMUtils.setDailyNotificationSeries, handling every intent alike without checking its action.
 */
package com.brilaria.puzzleme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DeviceBootReceiver extends BroadcastReceiver {
    static final String TAG = "DeviceBootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        PMUtils.log(TAG, Log.INFO, "DeviceBootReceiver: setting daily notification series");
        PMUtils.setDailyNotificationSeries(context);
    }
}
