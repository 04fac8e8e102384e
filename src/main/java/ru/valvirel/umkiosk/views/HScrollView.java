/*
 * A horizontal scroll view that applies a pending horizontal offset after layout.
 */
package ru.valvirel.umkiosk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class HScrollView extends HorizontalScrollView {

    private int pendingScrollX = 0;

    public HScrollView(Context context) {
        super(context);
    }

    public HScrollView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The scroll waits until super.onLayout has sized the children; zero means nothing is
        // pending, and the value is cleared so it applies once.
        if(pendingScrollX > 0){
            scrollTo(pendingScrollX, 0);
            pendingScrollX = 0;
        }
    }
}
