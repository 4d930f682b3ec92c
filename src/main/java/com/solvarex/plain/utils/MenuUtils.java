package com.solvarex.plain.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import com.ogaclejapan.arclayout.ArcLayout;
import com.solvarex.plain.classes.ClipRevealFrame;

/**
 * The long press arc menu of the lists.
 */
public class MenuUtils {

    /**
     * Toggles the arc menu: when the frame is not shown it is revealed, with its arc items, as a
     * circle growing from the FAB; when it is shown it is hidden. The state lives in the frame's
     * visibility, so each call undoes the one before.
     */
    public static void longClickMenu(View root, final ClipRevealFrame menuLayout, FloatingActionButton fab, ArcLayout arcLayout) {
        if (menuLayout.getVisibility() == View.VISIBLE) {
            menuLayout.setClipOutLines(false);
            menuLayout.setVisibility(View.INVISIBLE);
            arcLayout.setVisibility(View.INVISIBLE);
            return;
        }

        for (int i = 0; i < arcLayout.getChildCount(); i++) {
            arcLayout.getChildAt(i).setVisibility(View.VISIBLE);
        }
        arcLayout.setVisibility(View.VISIBLE);
        menuLayout.setVisibility(View.VISIBLE);

        // The FAB's centre in the frame's coordinates
        int[] fabLocation = new int[2];
        int[] frameLocation = new int[2];
        fab.getLocationInWindow(fabLocation);
        menuLayout.getLocationInWindow(frameLocation);
        float x = fabLocation[0] - frameLocation[0] + fab.getWidth() / 2f;
        float y = fabLocation[1] - frameLocation[1] + fab.getHeight() / 2f;
        // Large enough to cover the whole screen from any point of it
        float endRadius = (float) Math.hypot(root.getWidth(), root.getHeight());

        menuLayout.setClipCenter(x, y);
        menuLayout.setClipRadius(0);
        menuLayout.setClipOutLines(true);

        ValueAnimator reveal = ValueAnimator.ofFloat(0, endRadius);
        reveal.setDuration(300);
        reveal.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                menuLayout.setClipRadius((Float) animation.getAnimatedValue());
            }
        });
        reveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                menuLayout.setClipOutLines(false);
            }
        });
        reveal.start();
    }
}
