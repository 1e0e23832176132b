/*
 * Feeds a list view with one row per title: getView inflates a row or reuses a recycled one,
 * caching its text and image views in a ViewHolder tag, then sets the title and passes the row's
 * URL to the application's image loader. urls is matched to titles by index and may be shorter, in
 * which case the extra rows show no image.
 */
package com.ralmelor.bc.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;

/**
 * List of titles with photos loaded lazily by the ImageLoader; rows use the given layout with
 * R.id.text and R.id.image.
 */
public class LazyAdapter extends BaseAdapter {
	private final String[] titles;
	private final String[] urls;
	private final int layoutId;
	private final LayoutInflater inflater;

	/**
	 * Stored in the row's tag so that a recycled row skips the findViewById lookups.
	 */
	public static class ViewHolder {
		public TextView text;
		public ImageView image;
	}

	/**
	 * titles alone fixes the row count. urls is read by the same index in getView.
	 */
	public LazyAdapter(Activity activity, String[] titles, String[] urls, int layoutId) {
		this.titles = titles;
		this.urls = urls;
		this.layoutId = layoutId;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, boxed as an Integer, rather than the title.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		if (vi == null) {
			// attachToRoot is false because the list view adds the row itself.
			vi = inflater.inflate(layoutId, parent, false);
			holder = new ViewHolder();
			holder.text = (TextView) vi.findViewById(R.id.text);
			holder.image = (ImageView) vi.findViewById(R.id.image);
			vi.setTag(holder);
		}
		else
			holder = (ViewHolder) vi.getTag();

		holder.text.setText(titles[position]);
		// A null URL, or a position past the end of urls, clears the image. This matters because a
		// recycled row would otherwise keep the previous row's picture.
		String url = position < urls.length ? urls[position] : null;
		if (url == null)
			holder.image.setImageDrawable(null);
		else
			BCApplication.getImageLoader().DisplayImage(url, new ImageLoaderViewHolder(holder.image));
		return vi;
	}
}
