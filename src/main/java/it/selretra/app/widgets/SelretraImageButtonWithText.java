package it.selretra.app.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageButton;

import it.selretra.app.R;

/**
 * A class that handles an ImageButton with additional text.
 */
public class SelretraImageButtonWithText extends ImageButton {
    private String text = null;
    private int color;
    public Boolean selected = false;

    /**
     * Paint, bounds and matrix are kept as fields and reused on every draw rather than allocated
     * inside onDraw.
     */
    Paint paint = new Paint();
    Rect  textBounds = new Rect();
    Matrix matrix = new Matrix();

    public SelretraImageButtonWithText(Context context) {
        super(context);
    }

    public SelretraImageButtonWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelretraImageButtonWithText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Method that sets the text variable with the equivalent of the given String.
     * @param text the String to put in text.
     */
    public final void setText(String text) {
        this.text = text;
    }

    /**
     * Method that sets the color variable with the given color.
     * @param color the color
     */
    public final void setColor(int color) {
        this.color = color;
    }

    /**
     * Draws the text centred in the button, or a chevron when there is no text.
     * @param canvas the canvas on which the drawing happens.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!TextUtils.isEmpty(this.text)) {
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setTextAlign(Paint.Align.CENTER);
            this.paint.setTextSize(this.getResources().getDimension(R.dimen.text_size_button_create_deck));
            // A color of 0 counts as unset and falls back to the white resource, so fully
            // transparent black cannot be chosen.
            if (this.color == 0) {
                this.paint.setColor(this.getResources().getColor(R.color.white));
            } else {
                this.paint.setColor(this.color);
            }

            // The bounds are measured on every draw because the text can change between draws.
            this.paint.getTextBounds(this.text, 0, this.text.length(), this.textBounds);

            // Centre the text vertically using its measured bounds.
            int textTopSpace = (this.getHeight() - this.textBounds.height())/2;
            // drawText takes the baseline as y. With height 100 and text height 20, textTopSpace
            // is 40 and the baseline is at 60.
            canvas.drawText(this.text, this.getWidth() / 2, textTopSpace + this.textBounds.height(), this.paint);
            // The image is cleared so only the text shows; clearing an empty image redraws nothing.
            this.setImageDrawable(null);
        } else {
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(3);

            if (this.color == 0) {
                this.paint.setColor(this.getResources().getColor(R.color.white));
            } else {
                this.paint.setColor(this.color);
            }

            // Two perpendicular lines meeting at the centre, rotated by 45 degrees to form a chevron.
            final float centerX = this.getWidth() / 2;
            final float centerY = this.getHeight() / 2;
            // Each arm is 24 px and ends at the centre. After the rotation, the arms run from
            // upper-left and lower-left to the centre.
            float[] upperArm = new float[]{centerX - 24.0f, centerY, centerX, centerY};
            float[] lowerArm = new float[]{centerX, centerY, centerX, centerY + 24.0f};
            this.matrix.setRotate(45.0f, centerX, centerY);
            this.matrix.mapPoints(upperArm);
            this.matrix.mapPoints(lowerArm);
            canvas.drawLine(upperArm[0], upperArm[1], upperArm[2], upperArm[3], this.paint);
            canvas.drawLine(lowerArm[0], lowerArm[1], lowerArm[2], lowerArm[3], this.paint);
        }
    }
}
