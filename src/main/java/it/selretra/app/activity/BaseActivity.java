package it.selretra.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import it.selretra.app.analytics.FlurryAnalytics;
import it.selretra.app.analytics.UmengAnalytics;

/**
 * Root of every activity: keeps whether one of the app's screens is in front (read by the services to
 * choose between an in-app indicator and a notification), sets up Universal Image Loader and the analytics
 * agents on start, and keeps a Flurry session open while each screen is shown.
 */
public class BaseActivity extends AppCompatActivity {

    public static boolean resumed = false;
    private static boolean analyticsInited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initImageLoader(getApplicationContext());
        if (!analyticsInited) {
            analyticsInited = true;
            FlurryAnalytics.init(getApplicationContext());
            UmengAnalytics.init(getApplicationContext());
        }
    }

    public static void initImageLoader(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (imageLoader.isInited()) {
            return;
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
        imageLoader.init(new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options).build());
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAnalytics.startSession(this);
    }

    @Override
    protected void onStop() {
        FlurryAnalytics.endSession(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    public boolean canHandleIntent(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
