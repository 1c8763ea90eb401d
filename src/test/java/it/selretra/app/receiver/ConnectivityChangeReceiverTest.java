/*
 * Sends one CONNECTIVITY_ACTION intent straight into ConnectivityChangeReceiver.onReceive and
 * checks three effects: the connection state leaves INIT, exactly one TagSaveService start is
 * queued with no note id list, and an alarm aimed at DailyCheckService is scheduled.
 */
package it.selretra.app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.selretra.app.service.DailyCheckService;
import it.selretra.app.service.SvcTestSupport;
import it.selretra.app.service.TagSaveService;

/** A connectivity change updates the state, queues a full tagging scan and arms the daily checks. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityChangeReceiverTest {

    @Test
    public void connectivityChangeQueuesTaggingAndSchedulesDailyChecks() throws Exception {
        Context app = SvcTestSupport.app();
        new ConnectivityChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // Whatever the connection status, the state must no longer be INIT once a change is
        // received.
        assertNotEquals(ConnectivityChangeReceiver.CONNECTION_STATE.INIT, ConnectivityChangeReceiver.getConnectionState());
        List<Intent> tagging = SvcTestSupport.started(TagSaveService.class);
        assertEquals(1, tagging.size());
        // A null note id list is the full-scan request, unlike CalendarEventsService's list of
        // specific ids.
        assertNull(tagging.get(0).getStringArrayListExtra(TagSaveService.INTENT_EXTRA_NOTE_ID_KEY));
        // nextAlarm yields the scheduled alarm, and its saved intent shows which service it
        // targets.
        Intent check = shadowOf(SvcTestSupport.nextAlarm().operation).getSavedIntent();
        assertEquals(DailyCheckService.class.getName(), check.getComponent().getClassName());
    }
}
