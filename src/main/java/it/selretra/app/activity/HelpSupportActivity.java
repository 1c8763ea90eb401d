/*
 * Shows a help screen whose rows each start an outside app or web page: a feedback email, social
 * pages, a share of the store link and a store review. Every click first logs an analytics event
 * and then builds an Intent for that row. For the social and review rows, the account name that
 * AccountUtils returns decides the target: a non-null name selects an app-scheme URI, and a null
 * one selects a web URL.
 */
package it.selretra.app.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import it.selretra.app.R;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.analytics.UmengAnalytics;
import it.selretra.app.db.AccountUtils;
import it.selretra.app.util.Logger;
import it.selretra.app.util.PackageUtils;
import it.selretra.app.util.VersionUtils;
import it.selretra.app.widgets.SelretraTextView;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class HelpSupportActivity extends BaseActivity implements View.OnClickListener {

    /**
     * This activity, used for analytics calls, account lookups and intent checks.
     */
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug("HelpSupportActivity", "onCreate");

        context = this;
        setContentView(R.layout.activity_help_feedback);

        // Only the back icon is null-checked; the six row views below are assumed to exist in the
        // layout.
        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        if (iv_back != null) {
            iv_back.setOnClickListener(this);
        }

        SelretraTextView vtv_send_feedback = (SelretraTextView) findViewById(R.id.vtv_send_feedback);
        vtv_send_feedback.setOnClickListener(this);

        SelretraTextView vtv_like_facebook = (SelretraTextView) findViewById(R.id.vtv_like_facebook);
        vtv_like_facebook.setOnClickListener(this);

        SelretraTextView vtv_join_google = (SelretraTextView) findViewById(R.id.vtv_join_google);
        vtv_join_google.setOnClickListener(this);

        SelretraTextView vtv_follow_twitter = (SelretraTextView) findViewById(R.id.vtv_follow_twitter);
        vtv_follow_twitter.setOnClickListener(this);

        SelretraTextView vtv_share_friends = (SelretraTextView) findViewById(R.id.vtv_share_friends);
        vtv_share_friends.setOnClickListener(this);

        SelretraTextView vtv_rate_write_review = (SelretraTextView) findViewById(R.id.vtv_rate_write_review);
        vtv_rate_write_review.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UmengAnalytics.onPageStart("HelpSupportActivity");
        UmengAnalytics.onResume(context);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UmengAnalytics.onPageEnd("HelpSupportActivity");
        UmengAnalytics.onPause(context);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                AnalyticsTracker.logEvent(context, "Click_GlobalTopBar_Back");
                if (VersionUtils.isLollipopOrLater()) {
                    finishAfterTransition();
                } else {
                    finish();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

        // One Intent variable is shared by the cases, and each case assigns a new intent before
        // starting it.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.iv_back:
                AnalyticsTracker.logEvent(context, "Click_GlobalTopBar_Back");
                finish();
                break;
            case R.id.vtv_send_feedback:
                AnalyticsTracker.logEvent(context, "Click_HelpSupport_SendFeedback");

                Logger.logDebug("HelpSupportActivity", "send feedback ...");
                Uri uri = Uri.parse("mailto:support@deckapp.example");
                intent = new Intent(Intent.ACTION_SENDTO, uri);

                // The subject format receives three strings in order: device model, app version
                // name, and "Android" plus the OS release, so the format resource needs three
                // matching placeholders.
                String subject = String.format(getResources().getString(R.string.subject_feedback_email)
                        , "" + Build.MODEL, PackageUtils.getVersionName(context), "Android " + Build.VERSION.RELEASE);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, "");
                // Wrapped in a chooser so the user picks which mail app handles the sendto URI.
                startActivity(Intent.createChooser(intent, "Send email ..."));
                break;
            case R.id.vtv_like_facebook:
                AnalyticsTracker.logEvent(context, "Click_HelpSupport_LikeFacebook");
                intent = new Intent(Intent.ACTION_VIEW);
                String FACEBOOK_URL_2 = "https://m.facebook.com/ExampleDeckApp";
                String FACEBOOK_PAGE_ID = "YOUR_FACEBOOK_PAGE_ID";
                String url = null;
                // A non-null account name selects the app-scheme page URI built from the page id;
                // otherwise the mobile web page is opened.
                if (AccountUtils.getFacebookAccountName(context) != null) {
                    intent.setData(Uri.parse("fb://page/" + FACEBOOK_PAGE_ID));
                } else {
                    url = FACEBOOK_URL_2;
                    intent.setData(Uri.parse(url));
                }
                startActivity(intent);

                break;
            case R.id.vtv_join_google:
                AnalyticsTracker.logEvent(context, "Click_HelpSupport_JoinGooglePlus");
                String GOOGLE_URL = "https://plus.google.com/YOUR_GOOGLE_PLUS_ID/posts";
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_URL));
                startActivity(intent);
                break;
            case R.id.vtv_follow_twitter:
                AnalyticsTracker.logEvent(context, "Click_HelpSupport_FollowTwitter");
                intent = new Intent(Intent.ACTION_VIEW);
                String TWITTER_1 = "twitter://user?screen_name=ExampleDeckApp";
                String TWITTER_2 = "https://m.twitter.com/#!ExampleDeckApp";
                String TWITTER = null;
                // Same choice as the page above: the app-scheme profile URI when an account name
                // is found, otherwise the mobile web address.
                if (AccountUtils.getTwitterAccountName(context) != null) {
                    TWITTER = TWITTER_1;
                } else {
                    TWITTER = TWITTER_2;
                }
                intent.setData(Uri.parse(TWITTER));
                startActivity(intent);
                break;
            case R.id.vtv_share_friends:
                AnalyticsTracker.logEvent(context, "Click_HelpSupport_ShareFriends");
                String ANDROID_MARKET = "https://play.google.com/store/apps/details?id=your.package.name";
                intent = new Intent();
                // Sends the store link as plain text through ACTION_SEND without a chooser,
                // leaving the system to resolve which app receives it.
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, ANDROID_MARKET);
                intent.setType("text/plain");
                startActivity(intent);

                break;
            case R.id.vtv_rate_write_review:
                AnalyticsTracker.logEvent(context, "Click_HelpSupport_RateReview");
                intent = new Intent(Intent.ACTION_VIEW);
                // With an account name, the market-scheme URI is tried first and replaced by the
                // web store URL if canHandleIntent reports no handler; without one, the web URL is
                // used directly.
                if (AccountUtils.getGoogleAccountName(context) != null) {
                    intent.setData(Uri.parse("market://details?id=your.package.name"));
                    if (!canHandleIntent(context, intent)) {
                        String GOOGLE_MARKET = "https://play.google.com/store/apps/details?id=your.package.name";
                        intent.setData(Uri.parse(GOOGLE_MARKET));
                    }
                } else {
                    String GOOGLE_MARKET = "https://play.google.com/store/apps/details?id=your.package.name";
                    intent.setData(Uri.parse(GOOGLE_MARKET));
                }
                startActivity(intent);
                break;

        }
    }
}
