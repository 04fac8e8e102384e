/*
 * A WebView carrying a public loaded flag, false by default, with constructors that only pass
 * their arguments on to WebView.
 */
package ru.valvirel.umkiosk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ReaderWebView extends WebView {

    public boolean loaded;

    public ReaderWebView(Context context) {
        super(context);
    }

    public ReaderWebView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public ReaderWebView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }
}
