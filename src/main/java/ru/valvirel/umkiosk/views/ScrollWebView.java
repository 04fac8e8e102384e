/*
 * A WebView that adds vertical finger travel to the public scrollDelta field while still handing
 * every touch to WebView's own handling.
 */
package ru.valvirel.umkiosk.views;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

public class ScrollWebView extends WebView {

    public float downY = 0f, downX = 0f, scrollDelta = 0f, scrolledTotal = 0f;

    public ScrollWebView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Sent on every event so that parent views such as a pager do not take the gesture away.
        requestDisallowInterceptTouchEvent(true);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float y = ev.getY();
                float x = ev.getX();
                // a sideways move stops the vertical tracking
                if (Math.abs(downX - x) > 20.0F) {
                    // Both reference coordinates drop to zero, and later moves measure from zero
                    // until the next ACTION_DOWN.
                    downX = 0;
                    downY = 0;
                    break;
                }
                // Moving the finger up adds to the total: downY 300 to y 260 adds 40.
                scrollDelta += downY - y;
                downX = x;
                downY = y;
                break;
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                downY = 0;
                downX = 0;
                break;
        }

        return super.onTouchEvent(ev);
    }
}
