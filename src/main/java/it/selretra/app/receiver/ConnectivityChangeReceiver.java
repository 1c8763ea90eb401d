/*
 * Tracks the device's network type in a static field shared by all callers and, on any broadcast
 * it receives, queues tagging work and schedules daily checks. The state stays INIT until
 * updateConnectionState first runs, which happens here only for the connectivity-change action.
 * getConnectionState returns the last stored value without querying the system.
 */
package it.selretra.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import it.selretra.app.util.Logger;
import it.selretra.app.service.DailyCheckService;
import it.selretra.app.service.TagSaveService;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    public enum CONNECTION_STATE {INIT, WIFI_CONNECTED, MOBILE_CONNECTED, UNKNOWN_CONNECTED, NOTHING_CONNECTED};
    /**
     * Shared process-wide; every receiver instance and every static caller reads and writes this
     * same value.
     */
    private static CONNECTION_STATE connectionState = CONNECTION_STATE.INIT;
    public ConnectivityChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logDebug("ConnectivityChangeReceiver", "ConnectivityChangeReceiver.onReceive()");
        // Only this action refreshes the state; the tagging and scheduling calls below run for
        // every action delivered.
        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
            Logger.logDebug("ConnectivityChangeReceiver", ">>> Device data changed");
            updateConnectionState(context);
        }

        // Called with null ids and tag names, unlike the calls in CalendarEventsService, which
        // pass note ids and the calendar tag keys.
        TagSaveService.enqueueTagging(context, null, null, null);

        DailyCheckService.scheduleChecks(context);
    }

    public static void updateConnectionState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        Logger.logDebug("ConnectivityChangeReceiver", String.format("<<< network state : %s",activeNetwork != null? activeNetwork.isConnected() : "null"));

        // determine if the network is available.
        if ((activeNetwork != null) && (!activeNetwork.isAvailable())) {
            Logger.logDebug("ConnectivityChangeReceiver", "nothing is connected");
            // the network is not available.
            connectionState = CONNECTION_STATE.NOTHING_CONNECTED;
        } else {
            // A null active network skips the first branch and lands in the inner else, giving
            // NOTHING_CONNECTED, as does an available network that is not yet connected.
            if ((activeNetwork != null) && (activeNetwork.isConnected())) {
                Logger.logDebug("ConnectivityChangeReceiver", "<<< data is connected");
                int type = activeNetwork.getType();
                Logger.logDebug("ConnectivityChangeReceiver", String.format("<<< network type : %d", type));

                // Only mobile and Wi-Fi get their own state; any other type, such as Ethernet or
                // Bluetooth, maps to UNKNOWN_CONNECTED.
                switch (type) {
                    case ConnectivityManager.TYPE_MOBILE: {
                        Logger.logDebug("ConnectivityChangeReceiver", "MOBILE DATA is connected!");
                        connectionState = CONNECTION_STATE.MOBILE_CONNECTED;
                        break;
                    }
                    case ConnectivityManager.TYPE_WIFI:
                        Logger.logDebug("ConnectivityChangeReceiver", "WIFI is connected!");
                        connectionState = CONNECTION_STATE.WIFI_CONNECTED;
                        break;
                    default: {
                        Logger.logDebug("ConnectivityChangeReceiver", "something is connected, neither MOBILE DATA nor WIFI, it's WEIRD!");
                        connectionState = CONNECTION_STATE.UNKNOWN_CONNECTED;
                        break;
                    }
                }
            } else {
                Logger.logDebug("ConnectivityChangeReceiver", "nothing is connecting");
                connectionState = CONNECTION_STATE.NOTHING_CONNECTED;
            }
        }
    }

    /**
     * Returns INIT if no update has run in this process yet.
     */
    public static CONNECTION_STATE getConnectionState() {
        return connectionState;
    }

}
