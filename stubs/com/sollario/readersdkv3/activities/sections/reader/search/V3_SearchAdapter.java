/*
 * Stand-in for the vendor reader SDK (com.sollario.readersdkv3), which can't be had:
 * the list adapter of reader search results.
 */
package com.sollario.readersdkv3.activities.sections.reader.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollario.readersdkv3.xml.searchresults.PS_SearchResult;

import java.util.ArrayList;

/**
 * One two-line row per search hit: the page, then the text snippet.
 */
public class V3_SearchAdapter extends BaseAdapter {

	protected Context context;
	protected ArrayList<PS_SearchResult> results;

	public V3_SearchAdapter(Context ctx, ArrayList<PS_SearchResult> results) {
		this.context = ctx;
		this.results = results;
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Object getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		PS_SearchResult result = results.get(position);
		((TextView) row.findViewById(android.R.id.text1)).setText("Page " + result.pnum);
		((TextView) row.findViewById(android.R.id.text2)).setText(result.text != null ? result.text : "");
		return row;
	}
}
