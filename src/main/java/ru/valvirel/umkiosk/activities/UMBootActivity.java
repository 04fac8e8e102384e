package ru.valvirel.umkiosk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.valvirel.discovery.R;
import ru.valvirel.umkiosk.UMApplication;

public class UMBootActivity extends Activity {
    private TextView copyrightTextView;
    private ImageView bannerView=null;
    private int screenWidth;
	private int screenHeight;
    private String copyrightMessage;

    /**
     * Tries 16, 14, 12 and then 10 sp, stopping at the first size at which the measured width of
     * the untrimmed message fits the screen width; 10 sp is kept even if the text is still wider.
     */
    private void fitCopyrightText() {
        copyrightTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        if( (int) copyrightTextView.getPaint().measureText(copyrightMessage) > screenWidth)
        {
            copyrightTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            if ( (int) copyrightTextView.getPaint().measureText(copyrightMessage) > screenWidth)
            {
                if ( (int) copyrightTextView.getPaint().measureText(copyrightMessage) > screenWidth)
                {
                    copyrightTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    if ( (int) copyrightTextView.getPaint().measureText(copyrightMessage) > screenWidth)
                    {
                        copyrightTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    }
                }
            }
        }
        copyrightTextView.setText(copyrightMessage.trim());
    }

    @Override
	public void onConfigurationChanged(final Configuration newConfig) {
				    		super.onConfigurationChanged(newConfig);
				    		Display display;
				    		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				    		// Without a window manager or a display the point stays at 0x0, so
				    		// both sizes become zero.
				    		if(wm==null) display=null; else display=wm.getDefaultDisplay();
				    		Point point=new Point();
				    		if(display!=null) display.getSize(point);
				    		screenWidth=point.x;
				    		screenHeight=point.y;
                            if (bannerView!=null) {
                                // The banner keeps a 2048:426 ratio to the screen width: a width
                                // of 1024 gives a height of 1024*426/2048 = 213, with integer
                                // division.
                                bannerView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth,screenWidth*426/2048));
                                // Puts the banner's bottom edge at the vertical middle: a height
                                // of 768 gives y = 384 - 213 = 171.
                                bannerView.setY(screenHeight / 2 - screenWidth*426/2048);
                                bannerView.requestLayout();
                            }
                            if (copyrightTextView!=null) {
                                fitCopyrightText();
                            }
				    	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        final UMApplication app= (UMApplication) getApplication();
        copyrightMessage=getString(R.string.copyrightMessage);

		// Must come before setContentView, as Android requires for window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Get metrics
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Nothing can be measured without the window manager, so the activity closes without
		// starting the kiosk.
		if(wm==null){
		    finish();
            return;
        }
		Display display=wm.getDefaultDisplay();
		Point point=new Point();
		display.getSize(point);
		screenWidth=point.x;
		screenHeight=point.y;
        int min;
        int max;
        Point realSize=new Point();
        display.getRealSize(realSize);
        // min and max are the short and long sides of the full physical display, whatever the
        // orientation and system bars.
        min = (realSize.x < realSize.y) ? realSize.x : realSize.y;
        max = (realSize.x >= realSize.y) ? realSize.x : realSize.y;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Pixels divided by dots per inch give inches: a real size of 1920x1200 at 240 dpi on both
        // axes gives 8 and 5 inches and a diagonal of about 9.43, which is not below 7.6, so
        // smallScreen is false.
        float x = max / dm.xdpi;
        float y = min / dm.ydpi;
        app.screenDiagonal = (float) Math.sqrt(y * y + x * x);
		app.smallScreen =(app.screenDiagonal < 7.6f);

		if (app.showBootScreen) {

			setContentView(R.layout.boot);
			app.showBootScreen = false;

			// Get layouts
			final RelativeLayout bootLayout = (RelativeLayout) findViewById(R.id.bootLayout);

            copyrightTextView = (TextView) findViewById(R.id.copyrightTextView);
            copyrightTextView.setText(copyrightMessage);
            fitCopyrightText();

            bannerView = (ImageView) findViewById(R.id.bannerView);

            // The larger image is chosen when the longer side of the window is at least 1300
            // pixels, in either orientation.
            if (Math.max(screenWidth,screenHeight)>=1300)
                bannerView.setImageResource(R.drawable.banner2x);
            else
                bannerView.setImageResource(R.drawable.banner);

            bannerView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth,screenWidth*426/2048));

            bannerView.setY(screenHeight/2-screenWidth*426/2048);

            bootLayout.setVisibility(View.VISIBLE);

			// After 1000 ms the kiosk activity starts with the grow animation and this activity
			// finishes, so Back from the kiosk does not return to the banner.
			bootLayout.postDelayed(new Runnable() {

				@Override
				public void run() {
					// Back may have closed the boot screen already: then no kiosk follows it.
					if (isFinishing())
						return;
					Intent intent = new Intent(getBaseContext(),
							UMKioskActivity.class);
					UMBootActivity.this.startActivity(intent);
					UMBootActivity.this.overridePendingTransition(
							R.anim.grow_to_middle, R.anim.grow_to_middle);
					UMBootActivity.this.finish();
				}
			}, 1000);
		} else {
			// With the boot screen already shown, the kiosk opens at once and this activity
			// finishes without setting a layout.
			Intent intent = new Intent(getBaseContext(), UMKioskActivity.class);
			startActivity(intent);
			this.finish();
		}

	}
}
