package com.sollario.infinity.reader.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.sollario.infinity.R;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.objectified.ReaderPage;

import java.util.ArrayList;

/**
 * The reader's thumbnail strip: one item per page group. Single paged an item is a ListView of
 * the column's sub-pages; double paged it is the thumbnail_group layout with a left and a right
 * ListView. The selected group is backed with highlightColour, and a tap on a thumbnail reports
 * (sub-page, group) to pageClickListener.
 */
public class ThumbnailGroupAdapter extends BaseAdapter {

	public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;
	public boolean isDoublePaged;
	public int selectedGroup;
	public String highlightColour;
	public String rootDir;
	public Listeners.ThumbClickListener pageClickListener;

	@Override
	public int getCount() {
		return pageGroups == null ? 0 : pageGroups.size();
	}

	@Override
	public Object getItem(int position) {
		return pageGroups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ArrayList<ArrayList<ReaderPage>> group = pageGroups.get(position);
		// convertView is not used: a fresh layout or ListView is built on every call.
		View view;
		if (isDoublePaged) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.thumbnail_group, parent, false);
			// Column 0 is the left page, column 1 the right; a group of one column leaves the
			// right list hidden.
			setupList((ListView) view.findViewById(R.id.thumbnails_listView_left), group, 0, position);
			setupList((ListView) view.findViewById(R.id.thumbnails_listView_right), group, 1, position);
		}
		else {
			view = new ListView(parent.getContext());
			setupList((ListView) view, group, 0, position);
		}

		int background = Color.TRANSPARENT;
		if (position == selectedGroup) {
			try {
				// parseColor throws on a null or malformed colour; the group then stays
				// transparent.
				background = Color.parseColor(highlightColour);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		view.setBackgroundColor(background);
		return view;
	}

	/**
	 * Gives a list the thumbnails of one column of the group; a spread with no right page gets an
	 * empty, hidden list.
	 */
	protected void setupList(ListView list, ArrayList<ArrayList<ReaderPage>> group, int column, final int position) {
		// A missing column gives an empty list instead of an IndexOutOfBoundsException.
		ArrayList<ReaderPage> pages = column < group.size() ? group.get(column) : new ArrayList<ReaderPage>();
		list.setAdapter(new ThumbnailAdapter(pages, rootDir));
		list.setVisibility(pages.size() > 0 ? View.VISIBLE : View.GONE);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int page, long id) {
				if (pageClickListener != null) {
					pageClickListener.pageClicked(page, position);
				}
			}
		});
	}
}
