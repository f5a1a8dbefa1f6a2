package com.sollario.infinity.components.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinity.components.objectified.ChildTemplate;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Feeds a collection or table view: one cell per feed item, each cell built from its cell
 * template by the ViewMaker and bound to its item. Row types: 0 is the default template, the
 * others are the typeMap indices ViewMaker gives rows that rules send to other templates.
 */
public class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.CellHolder> {
    public float screenDensity;
    public ArrayList<FeedContent> items;
    public HashMap<String, ViewConfiguration> templates;
    public ViewMaker viewMaker;
    public SparseArray<ChildTemplate> nonDefaultTemplates;
    public ChildTemplate defaultTemplate;
    public SparseIntArray typeMap;

    /**
     * Holds one generated cell.
     */
    public static class CellHolder extends RecyclerView.ViewHolder {
        public CellHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Rows missing from typeMap get type 0, the default template.
        return typeMap == null ? 0 : typeMap.get(position, 0);
    }

    /**
     * The cell template of a row: the one its rule chose, else the default.
     */
    protected ViewConfiguration getCellConfiguration(int position) {
        // nonDefaultTemplates is keyed by row position.
        ChildTemplate template = nonDefaultTemplates == null ? null : nonDefaultTemplates.get(position);
        if (template == null) template = defaultTemplate;
        // This gives null when templates lacks the id. Callers then throw into their own catch
        // blocks.
        return templates.get(template.id);
    }

    @Override
    public CellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View cell = null;
        try {
            // The type alone names no template, so the first row of that type stands for it.
            int row = 0;
            // This is a linear scan over all items for every new holder, so its cost grows with
            // the list length.
            for (int i = 0; i < getItemCount(); i++) {
                if (getItemViewType(i) == viewType) {
                    row = i;
                    break;
                }
            }
            ViewConfiguration cellConfiguration = getCellConfiguration(row);
            // The tag is the identifier plus the row, e.g. "cell_4" for row 4 of a "cell"
            // configuration.
            cell = viewMaker.generateView(cellConfiguration.identifier + "_" + row, cellConfiguration, items.get(row), true);

            // The template's x/y arrive as margins; inside a list they would offset the cell.
            if (cell != null && cell.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cell.getLayoutParams();
                params.leftMargin = 0;
                params.topMargin = 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A ViewHolder rejects a null view, so an empty placeholder stands in when generation
        // fails.
        if (cell == null) cell = new View(parent.getContext());
        return new CellHolder(cell);
    }

    @Override
    public void onBindViewHolder(CellHolder holder, int position) {
        try {
            ViewConfiguration cellConfiguration = getCellConfiguration(position);
            // ViewMaker re-tags the children for the row; the cell itself is tagged here.
            holder.itemView.setTag(cellConfiguration.identifier + "_" + position);
            // The holder may have been built for another row of the same type, so it is rebound to
            // this row's item.
            viewMaker.updateView(holder.itemView, cellConfiguration, position, items.get(position));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
