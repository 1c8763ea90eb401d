package it.selretra.app.cache;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.androidquery.AQuery;

/**
 * The app's name for android-query's AQuery (view lookup, image and AJAX helper).
 */
public class CacheConfig extends AQuery {

    public CacheConfig(Activity activity) {
        super(activity);
    }

    public CacheConfig(View root) {
        super(root);
    }

    public CacheConfig(Context context) {
        super(context);
    }
}
