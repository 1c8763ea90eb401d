/*
 * Plain data holder for an icon drawable, its x and y offsets, and an order.
 */
package it.selretra.app.widgets;

import android.graphics.drawable.Drawable;

public final class IconItem {

    public Drawable icon;
    public double offsetX;
    public double offsetY;
    public int order;
}
