/*
 * Robolectric tests of the help and support screen: each test builds the activity, clicks a row
 * and reads the intent that click started. The first test runs with no accounts registered. It
 * checks a mail chooser, web addresses for the social rows, a plain-text share and a store web
 * page. The second registers Facebook, Twitter and Google accounts and a resolver for market links
 * before building the screen. It then checks that those rows use the fb, twitter and market
 * schemes instead.
 */
package it.selretra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.selretra.app.R;

@RunWith(RobolectricTestRunner.class)
public class HelpSupportActivityTest {

    /**
     * Each test builds its own screen before the first click.
     */
    private HelpSupportActivity activity;

    /**
     * getNextStartedActivity takes the oldest recorded intent off the queue, so each click's
     * intent is read exactly once, in click order.
     */
    private Intent click(int row) {
        activity.findViewById(row).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachRowFiresItsIntent_webPagesWithoutAccounts() {
        activity = Robolectric.buildActivity(HelpSupportActivity.class).setup().get();

        Intent chooser = click(R.id.vtv_send_feedback);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped in the chooser's EXTRA_INTENT rather than started directly.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(true, mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Android "));

        assertEquals("https://m.facebook.com/ExampleDeckApp", click(R.id.vtv_like_facebook).getData().toString());
        assertEquals("plus.google.com", click(R.id.vtv_join_google).getData().getHost());
        assertEquals("https", click(R.id.vtv_follow_twitter).getData().getScheme());

        Intent share = click(R.id.vtv_share_friends);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(true, share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://play.google.com/store/apps/details"));

        Intent rate = click(R.id.vtv_rate_write_review);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("play.google.com", rate.getData().getHost());
    }

    @Test
    public void socialAndRateRowsOpenTheAppsWhereTheAccountExists() {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // Accounts and the market resolver are added before the activity is built, then the same
        // rows are clicked as in the first test.
        shadowOf(accounts).addAccount(new Account("me", "com.facebook.auth.login"));
        shadowOf(accounts).addAccount(new Account("me", "com.twitter.android.auth.login"));
        shadowOf(accounts).addAccount(new Account("me", "com.google"));
        // Makes the market details intent resolve to an activity, which the rate row needs in
        // order to use the market scheme.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Details";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=your.package.name")), store);
        activity = Robolectric.buildActivity(HelpSupportActivity.class).setup().get();

        assertEquals("fb", click(R.id.vtv_like_facebook).getData().getScheme());
        assertEquals("twitter", click(R.id.vtv_follow_twitter).getData().getScheme());
        assertEquals("market", click(R.id.vtv_rate_write_review).getData().getScheme());
    }
}
