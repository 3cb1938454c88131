/*
 * Adapts a list of GoogleImage objects for a grid view, showing each item's thumbnail in a plain
 * ImageView. The adapter keeps a reference to the caller's list, so changes to that list show up
 * once the owner notifies the view.
 */
package com.velverel.idolselfie.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows the thumbnails of the list it wraps, one ImageView each; the list is shared with its
 * owner, which calls notifyDataSetChanged after adding to it.
 */
public class GoogleImagesAdapter extends BaseAdapter {

	private final Context context;

	private final ArrayList<GoogleImage> images;

	public GoogleImagesAdapter(Context context, ArrayList<GoogleImage> images) {
		this.context = context;
		this.images = images;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public GoogleImage getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are only stable while the list is appended to and
		// not reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused and only its bitmap is replaced; the cast holds because this
		// adapter only ever creates ImageViews.
		ImageView view = convertView == null ? new ImageView(context) : (ImageView) convertView;
		view.setImageBitmap(images.get(position).getTbImage());
		return view;
	}
}
