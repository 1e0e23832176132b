/*
 * Feeds a ViewPager with one image page per photo entry and repeats the list ROUNDS times, so the
 * user can swipe past either end. Each page is a new ImageView that the app's image loader fills
 * from the photo's URL, and destroyed pages are dropped rather than reused.
 */
package com.ralmelor.bc.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.utils.ImageLoaderViewHolder;

import java.util.List;

/**
 * Pages of the photo slide show, one image per photo status. The pages go round: PhotoSlideShowLayout
 * starts in the middle (index + size*20) and folds positions with % size.
 */
public class PhotoSlideShowAdapter extends PagerAdapter {
	/**
	 * With 40 rounds and a start at index + size*20, there are 20 full lists of slack in each
	 * direction. For example, 3 photos give 120 pages, and photo 1 opens at page 61.
	 */
	private static final int ROUNDS = 40;

	private final Context context;
	private final List<BCStatus> listPhotos;

	public PhotoSlideShowAdapter(Context context, List<BCStatus> listPhotos) {
		this.context = context;
		this.listPhotos = listPhotos;
	}

	@Override
	public int getCount() {
		return listPhotos == null ? 0 : listPhotos.size() * ROUNDS;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Folds the position back onto the list: with 3 photos, page 61 shows photo 1 (61 % 3).
		BCStatus photo = listPhotos.get(position % listPhotos.size());
		ImageView image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		BCApplication.getImageLoader().DisplayImage(photo.photoGetImageUrl(), new ImageLoaderViewHolder(image));
		container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The page view is removed and not kept for reuse.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key returned by instantiateItem is the ImageView itself.
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		// the list may have changed (photo deleted or edited): rebuild the pages
		return POSITION_NONE;
	}
}
