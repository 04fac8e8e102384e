/*
 * A ViewPager that considers intercepting touches only within the outer 15% of its width on each
 * side, leaving the middle to its children.
 */
package ru.valvirel.umkiosk.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class BorderedViewPager extends ViewPager {

    public BorderedViewPager(Context context) {
        super(context);
    }

    public BorderedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        float x = event.getX();
        int w = getWidth();
        // With a width of 1000 the border is 150, so any x from 150 to 850 inclusive returns
        // false.
        float border = 0.15f * w;
        // only touches near the left or right edge may start a page swipe
        if (!(x >= border && x <= w - border))
            return super.onInterceptTouchEvent(event);
        return false;
    }
}
