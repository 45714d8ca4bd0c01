package com.daltario.datausage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.daltario.datausage.net.NetworkMonitor;
import com.daltario.datausage.service.NetMonitorService;
import com.daltario.datausage.service.NetMonitorServiceLifeChecker;
import com.daltario.datausage.settings.SettingsMgr;

/**
 * Here we receive the message when the system boot is complete.
 */

public class BootCompletedIntentReceiver extends BroadcastReceiver {
    private static final String TAG = "3gw.BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, String.format("onReceive(%s)", intent));

        // Only boot completion is handled, and every other action is ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Reset the remembered last Rx&Tx values
            NetworkMonitor.requestResetRxTxLastAfterBoot(context);

            if (Log.isLoggable(TAG, Log.INFO))
                Log.i(TAG, "Starting 3GW service on boot");
            Intent service_intent = new Intent(context, NetMonitorService.class);
            // The service can read this flag to tell a start at boot from a start requested in
            // another way.
            service_intent.putExtra("autoStartedFromBoot", true);

            context.startService(service_intent);

            if (!SettingsMgr.getInstance(context).getForegroundService()) {
                // Start the service life checker when not running as a foreground service
                NetMonitorServiceLifeChecker.start(context);
            }
        }
    }
}
