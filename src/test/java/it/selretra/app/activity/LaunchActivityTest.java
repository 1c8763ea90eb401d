package it.selretra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import it.selretra.app.service.SvcTestSupport;
import it.selretra.app.util.Prefs;

/** The launcher's start records the launch, logs it, creates the shortcut once and hands its intent to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void launchOpensMainActivityWithItsIntent() {
        // an upgrade: this build's version code is above the one last launched, so the tutorials show again
        shadowOf(SvcTestSupport.app().getPackageManager()).getInternalMutablePackageInfo(SvcTestSupport.app().getPackageName()).versionCode = 2;
        Prefs.saveBoolean(SvcTestSupport.app(), "tutorial_grid_finished", true);
        FlurryAgent.EVENTS.clear(); // the stand-ins keep events across tests
        com.umeng.analytics.b.EVENTS.clear();
        AppsFlyerLib.EVENTS.clear();
        Intent notification = new Intent("daily_check").putExtra("title", "t");
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class, notification).setup();

        Intent next = shadowOf(SvcTestSupport.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("daily_check", next.getAction());
        assertEquals("t", next.getStringExtra("title"));
        assertTrue(launch.get().isFinishing());
        assertTrue(Prefs.loadLong(SvcTestSupport.app(), "date_of_last_launch", 0) > 0);
        assertEquals(1, shortcutsMade());
        assertFalse(Prefs.loadBoolean(SvcTestSupport.app(), "tutorial_grid_finished", true));
        // the launch event reaches the analytics stand-ins
        assertTrue(FlurryAgent.EVENTS.contains("Launch_App"));
        assertTrue(com.umeng.analytics.b.EVENTS.contains("Launch_App"));
        assertTrue(AppsFlyerLib.EVENTS.contains("Launch_App"));

        // the shortcut is made only on the first start; the same version keeps the tutorials done
        Prefs.saveBoolean(SvcTestSupport.app(), "tutorial_grid_finished", true);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertEquals(1, shortcutsMade());
        assertTrue(Prefs.loadBoolean(SvcTestSupport.app(), "tutorial_grid_finished", false));
    }

    private static int shortcutsMade() {
        int count = 0;
        for (Intent intent : shadowOf(SvcTestSupport.app()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) count++;
        }
        return count;
    }
}
