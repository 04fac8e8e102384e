/*
 * Pager adapter whose pages are bare image views scaled with CENTER_INSIDE and with no image set;
 * it reports a count of zero pages. Each view is added to the container and also returned as the
 * page key, which isViewFromObject compares by identity.
 */
package ru.valvirel.umkiosk.activities.viewer;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class SingleImagePagerAdapter extends PagerAdapter {

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Context context = container.getContext();
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		container.addView(imageView, 0);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((ImageView) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
