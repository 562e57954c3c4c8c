/*
 * Switches a view's visibility, optionally with a 100 ms alpha fade: showing makes the view
 * visible first and fades in, while hiding fades out and applies GONE or INVISIBLE only when the
 * fade ends.
 */
package com.evletix.life.tpsl.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * view 显示、隐藏带有动画的工具类
 */
public class AppVisibilityUtils {


    /**
     * setVisibility
     *
     * @param view       view
     * @param visibility visibility(View.GONE or View.VISIBLE or View.INVISIBLE)
     * @param anim       anim open or close
     */
    public static void setVisibility(final View view, final int visibility, boolean anim) {
        // A view already in the target state is left alone, so a repeated call does not restart
        // the fade.
        if (view == null || view.getVisibility() == visibility) return;

        if (anim) {
            float dest = 0;
            if (visibility != View.VISIBLE) {
                dest = 0;
            } else {
                dest = 1;
            }
            // Made visible before fading so the fade-in can be seen, starting from the alpha an
            // earlier fade-out left, normally 0.
            if (visibility == View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
            view.animate().alpha(dest).setDuration(100).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(visibility);
                }
            }).start();
        } else {
            // Alpha is reset because an earlier animated hide leaves it at 0, which would keep a
            // non-animated show invisible.
            view.setAlpha(1f);
            view.setVisibility(visibility);
        }
    }

    /**
     * false maps to GONE rather than INVISIBLE, and this never animates.
     */
    public static void setVisibility(View view, boolean show) {
        setVisibility(view, show ? View.VISIBLE : View.GONE, false);
    }

    public static void setVisibility(View view, int visibility) {
        setVisibility(view, visibility, false);
    }
}
