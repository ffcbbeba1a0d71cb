/*
 * Extends the platform WebView so that one optional listener hears of every scroll change.
 * onScrollChanged first lets the platform handle the change, then passes the listener both the
 * change since the last position and the new absolute offsets.
 */
package de.galnora.a7nord.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

/**
 * A WebView that reports every scroll change of its page to a listener.
 */
public class WebView extends android.webkit.WebView {

    private OnScrollListener scrollListener;

    public WebView(@NonNull Context context) {
        super(context);
    }

    public WebView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Passing null stops the reports, because onScrollChanged skips a null listener.
     */
    public void setScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        if (scrollListener != null) {
            // Each delta is the new offset minus the old one: scrolling from y 100 to y 140
            // reports deltaY 40 with scrollY 140.
            scrollListener.onScrolled(this, scrollX - oldScrollX, scrollY - oldScrollY, scrollX, scrollY);
        }
    }

    public interface OnScrollListener {
        /**
         * The deltas are positive when the page moves down or right.
         */
        void onScrolled(WebView view, int deltaX, int deltaY, int scrollX, int scrollY);
    }
}
