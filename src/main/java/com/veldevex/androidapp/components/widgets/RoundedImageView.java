/*
 * Clips an ImageView's normal drawing to a circle. onDraw rebuilds the circle from the current
 * size on every draw, so the clip follows size changes without any layout hook.
 */
package com.veldevex.androidapp.components.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its picture clipped to a circle centred in the view, with the diameter of
 * the view's shorter side.
 */
public class RoundedImageView extends ImageView {

    /**
     * Kept as a field and reset on each draw, so drawing allocates no new Path.
     */
    private final Path clipPath = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        clipPath.reset();
        // For a 200x120 view the circle is centred at (100, 60) with radius 60: it touches the top
        // and bottom edges, and the sides fall outside it.
        clipPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);

        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        // Restoring to the saved count removes the clip before anything else is drawn on the same
        // canvas after this view.
        canvas.restoreToCount(saveCount);
    }
}
