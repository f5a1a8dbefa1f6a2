/*
 * Adapts one column's ReaderPage list for a ListView, reusing row views and decoding each
 * thumbnail from disk on every bind.
 */
package com.sollario.infinity.reader.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.infinity.R;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.utils.StaticUtils;

import java.util.ArrayList;

/**
 * The thumbnails of one page column, top to bottom: each shows the thumbnail file stored in
 * rootDir under md5(thumbnailUrl) when it has been downloaded (a placeholder until then), and the
 * page number. The item at
 * selectedItem is marked.
 */
public class ThumbnailAdapter extends BaseAdapter {

	/**
	 * -1 matches no position, so no row is marked; a change shows once the list binds its rows
	 * again.
	 */
	public int selectedItem = -1;
	protected ArrayList<ReaderPage> pages;
	protected String rootDir;

	public ThumbnailAdapter(ArrayList<ReaderPage> pages, String rootDir) {
		this.pages = pages;
		this.rootDir = rootDir;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Object getItem(int position) {
		return pages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused row keeps the last page's image and background, so each of them is set again
		// below.
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.thumbnail_item, parent, false);
		}
		ReaderPage page = pages.get(position);
		ImageView image = (ImageView) view.findViewById(R.id.thumbnail_image);
		TextView text = (TextView) view.findViewById(R.id.thumbnail_text);

		Bitmap bitmap = null;
		try {
			if (StaticUtils.isNotEmptyOrNull(page.thumbnailUrl)) {
				// decodeFile runs on the calling thread and returns null for a missing or
				// undecodable file, which leads to the placeholder. rootDir must end with a
				// separator, because the hash is appended to it directly.
				bitmap = BitmapFactory.decodeFile(rootDir + StaticUtils.makeMd5(page.thumbnailUrl));
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
		}
		else {
			image.setImageResource(R.drawable.thumbnail_placeholder);
		}
		// Integer.toString is needed because setText(int) would look the number up as a string
		// resource.
		text.setText(Integer.toString(page.pageNumber));
		// Transparent is set explicitly so a reused, earlier marked row loses its mark.
		view.setBackgroundColor(position == selectedItem ? Color.LTGRAY : Color.TRANSPARENT);
		return view;
	}
}
