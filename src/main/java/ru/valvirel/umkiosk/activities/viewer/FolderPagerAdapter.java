package ru.valvirel.umkiosk.activities.viewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FolderPagerAdapter extends PagerAdapter {
	private final List<String> imagePaths = new ArrayList<String>();

	/**
	 * Every file in the folder becomes a page, unfiltered, ordered by File's natural path order.
	 */
	public FolderPagerAdapter(String folderPath) {
		File folder = new File(folderPath);
		File[] files = folder.listFiles();

		Arrays.sort(files);
		for (File f : files) {
			imagePaths.add(f.getAbsolutePath());
		}

	}

	@Override
	public int getCount() {
		return imagePaths.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(container.getContext());
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int width = container.getWidth();
		int height = container.getHeight();

		Bitmap bitmap = BitmapFactory.decodeFile(imagePaths.get(position));
		// Before the container is laid out its size is 0. In that case the bitmap is shown
		// unscaled rather than scaled to 0x0. A file that is no image decodes to null and leaves
		// its page empty. The scaled bitmap keeps the image's proportions.
		if (bitmap != null && width != 0 && height != 0) {
			float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
			imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true));
		} else
			imageView.setImageBitmap(bitmap);

		container.addView(imageView, 0);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((ImageView) object);

		// Free up the memory
		((ImageView) object).setImageBitmap(null);
		((ImageView) object).destroyDrawingCache();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
