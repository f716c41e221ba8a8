/*
 * Forwards every scroll change to the one listener set through setScrollViewListener. Setting
 * another listener replaces the first, and setting null stops the reports.
 */
package plobalapps.android.baselib.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scroll position changes to a listener.
 */
public class PlobalScrollView extends ScrollView {

    /** Told each time the view scrolls. */
    public interface CheckScroll {
        void onScrollChanged(int x, int y, int oldX, int oldY);
    }

    private CheckScroll scrollViewListener;

    public PlobalScrollView(Context context) {
        super(context);
    }

    public PlobalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(CheckScroll scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // The ScrollView's own handling runs first, and the listener then gets the same new and
        // old positions.
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(x, y, oldX, oldY);
        }
    }
}
