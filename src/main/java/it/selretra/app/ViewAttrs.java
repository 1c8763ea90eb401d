package it.selretra.app;

/**
 * The app's custom view attributes, by the names the views read them with.
 */
public final class ViewAttrs {

    private ViewAttrs() {
    }

    public static final class Styleable {

        /** 0 = cropBackgroundColor, 1 = cropCoverDrawable, 2 = cropRadius (float). */
        public static final int[] CropCoverView = R.styleable.CropCoverView;

        private Styleable() {
        }
    }
}
