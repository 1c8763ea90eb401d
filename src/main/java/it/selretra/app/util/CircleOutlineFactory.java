/*
 * Creates the circular view outline provider; the factory method is marked for API level 21.
 */
package it.selretra.app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.ViewOutlineProvider;

public final class CircleOutlineFactory {

    @TargetApi(21)
    public static ViewOutlineProvider createCircleOutline(Context context) {
        return new CircleOutlineProvider(context);
    }
}
