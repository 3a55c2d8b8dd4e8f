/*
 * Moves a view in a straight line over `duration` milliseconds by re-laying it out on each
 * animation frame. Because layout changes the view's real position, the view stays at (toX, toY)
 * afterwards.
 */
package jp.selmetia.app.Selmetia0064ML;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * Moves a view from (fromX, fromY) to (toX, toY) by laying it out, as a drag does, and leaves it
 * there.
 */
public class TranslateAnimationEx {
    private final View view;
    private final int duration;
    private final int fromX, toX, fromY, toY;

    public TranslateAnimationEx(View v, int duration, int fromX, int toX, int fromY, int toY) {
        this.view = v;
        this.duration = duration;
        this.fromX = fromX;
        this.toX = toX;
        this.fromY = fromY;
        this.toY = toY;
    }

    public void animate() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                // The fraction is interpolated; halfway from 10 to 50 gives 10 + 40 × 0.5 = 30,
                // and the cast truncates.
                int x = (int) (fromX + (toX - fromX) * fraction);
                int y = (int) (fromY + (toY - fromY) * fraction);
                // Keeps the view's current width and height; only its position changes.
                view.layout(x, y, x + view.getWidth(), y + view.getHeight());
            }
        });
        animator.start();
    }
}
