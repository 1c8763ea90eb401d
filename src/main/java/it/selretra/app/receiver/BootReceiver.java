/*
 * Only writes two debug log lines when its broadcast arrives; it starts no service and schedules
 * no work.
 */
package it.selretra.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.selretra.app.util.Logger;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context and intent are never read, so every broadcast routed here behaves the same.
        Logger.logDebug("BootReceiver", ">>> Boot complete, will start SelretraXmppService ...");
        // do nothing, it.selretra.lite.realtime.XMPPBootReceiver will pick it up
        Logger.logDebug("BootReceiver", ">>> do nothing, it.selretra.lite.realtime.XMPPBootReceiver will pick it up...");
    }
}
