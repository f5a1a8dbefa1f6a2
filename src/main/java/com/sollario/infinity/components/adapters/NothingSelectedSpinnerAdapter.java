package com.sollario.infinity.components.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * Wraps a spinner adapter and puts a "nothing selected" row in front of its rows: row 0 shows
 * nothingSelectedText and its item is null, row n is the wrapped adapter's row n-1.
 */
public class NothingSelectedSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    /**
     * This is the number of rows put in front; every wrapped position is shifted back by it.
     */
    protected static final int EXTRA = 1;

    protected SpinnerAdapter adapter;
    protected int nothingSelectedLayout;
    protected LayoutInflater layoutInflater;

    public String nothingSelectedText = "";
    /** 0 keeps the layout's own colour. */
    public int nothingSelectedTextColour;
    public Typeface nothingSelectedTypeFace;

    public NothingSelectedSpinnerAdapter(SpinnerAdapter adapter, int nothingSelectedLayout, Context context) {
        this.adapter = adapter;
        this.nothingSelectedLayout = nothingSelectedLayout;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // This is inflated fresh every time; convertView is never reused for this row.
            View view = layoutInflater.inflate(nothingSelectedLayout, parent, false);
            // A layout whose root is not a TextView is shown as inflated, without the text, colour
            // or typeface.
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setText(nothingSelectedText);
                if (nothingSelectedTextColour != 0) textView.setTextColor(nothingSelectedTextColour);
                if (nothingSelectedTypeFace != null) textView.setTypeface(nothingSelectedTypeFace);
            }
            return view;
        }
        // The rows differ in kind, so none is recycled.
        return adapter.getView(position - EXTRA, null, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The "nothing selected" row is not offered in the drop down.
        if (position == 0) return new View(parent.getContext());
        // convertView is not passed on, since it may be the empty placeholder from row 0.
        return adapter.getDropDownView(position - EXTRA, null, parent);
    }

    @Override
    public int getCount() {
        // An empty wrapped adapter still yields one row, the "nothing selected" row.
        return adapter.getCount() + EXTRA;
    }

    @Override
    public Object getItem(int position) {
        // A null item tells code reading the selection that nothing was chosen.
        return position == 0 ? null : adapter.getItem(position - EXTRA);
    }

    @Override
    public long getItemId(int position) {
        // Row 0 gets id -1 (0 - EXTRA).
        return position >= EXTRA ? adapter.getItemId(position - EXTRA) : position - EXTRA;
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public boolean isEnabled(int position) {
        // The "nothing selected" row can be shown but not picked.
        return position != 0;
    }
}
