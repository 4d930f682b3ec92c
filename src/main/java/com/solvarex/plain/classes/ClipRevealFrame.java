package com.solvarex.plain.classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that can clip itself to a circle, so that MenuUtils can reveal the arc menu it
 * holds as a growing circle.
 */
public class ClipRevealFrame extends FrameLayout {
    private Path revealPath = new Path();
    private boolean clipOutlines = false;
    private float centerX;
    private float centerY;
    private float radius;

    public ClipRevealFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClipOutLines(boolean clip) {
        clipOutlines = clip;
        invalidate();
    }

    public void setClipCenter(float x, float y) {
        centerX = x;
        centerY = y;
    }

    public void setClipRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    // Clips the background as well as the children, so the whole frame grows as a circle
    @Override
    public void draw(Canvas canvas) {
        if (!clipOutlines) {
            super.draw(canvas);
            return;
        }

        int state = canvas.save();
        revealPath.reset();
        revealPath.addCircle(centerX, centerY, radius, Path.Direction.CW);
        canvas.clipPath(revealPath);
        super.draw(canvas);
        canvas.restoreToCount(state);
    }
}
