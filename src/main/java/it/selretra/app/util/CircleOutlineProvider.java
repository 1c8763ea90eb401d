/*
 * Outlines a view as a circle whose diameter comes from a dimension resource, read on every
 * outline request.
 */
package it.selretra.app.util;

import android.content.Context;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import it.selretra.app.R;

final class CircleOutlineProvider extends ViewOutlineProvider {
    final Context context;
    final int diameterResId;

    CircleOutlineProvider(Context context) {
        super();
        this.context = context;
        diameterResId = R.dimen.detail_card_edit_icon_diameter;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        int diameter = context.getResources().getDimensionPixelSize(diameterResId);
        // The oval fills a diameter-by-diameter square at the view's top-left corner, whatever the
        // view's own size.
        outline.setOval(0, 0, diameter, diameter);
    }
}
