/*
 * Behaves as a HorizontalScrollView that also passes every scroll position change to a single
 * optional listener. The callback fires after the base class has handled the change.
 */
package jp.selmetia.app.Selmetia0064ML;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class HorizontalScrollView2 extends HorizontalScrollView {
    public HorizontalScrollView2(Context context) {
        super(context);
    }

    public HorizontalScrollView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalScrollView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Null means no callback. Calling setOnScrollViewListener replaces any earlier listener, and
     * passing null stops the callbacks.
     */
    private HorizontalScrollViewListener scrollViewListener = null;

    public interface HorizontalScrollViewListener {
        void onHorizontalScrollChanged(HorizontalScrollView2 scrollView, int x, int y, int oldX, int oldY);
    }

    public void setOnScrollViewListener(HorizontalScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollViewListener != null) {
            // The current and previous x and y offsets are passed on unchanged, along with this
            // view.
            scrollViewListener.onHorizontalScrollChanged(this, x, y, oldX, oldY);
        }
    }
}
