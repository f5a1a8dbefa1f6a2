package com.sollario.infinity.widgets;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves space between the cells of a list or grid (pixels): interItemSpacing between
 * horizontal neighbours, lineSpacing between vertical neighbours, as ViewMaker counts them when
 * it works out the span. Nothing is added before the first row or column.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    protected int interItemSpacing;
    protected int lineSpacing;

    public SpacesItemDecoration(int interItemSpacing, int lineSpacing) {
        this.interItemSpacing = interItemSpacing;
        this.lineSpacing = lineSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // outRect is reused between calls, so it is cleared before anything is set.
        outRect.set(0, 0, 0, 0);
        int position = parent.getChildAdapterPosition(view);
        // The position is NO_POSITION (-1) while a view is being removed; such a view gets no
        // offset.
        if (position < 0) return;

        int spanCount = 1;
        boolean horizontal = false;
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            horizontal = ((LinearLayoutManager) parent.getLayoutManager()).getOrientation() == LinearLayoutManager.HORIZONTAL;
        }
        // GridLayoutManager extends LinearLayoutManager, so the orientation check above covers
        // grids too.
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        }

        // Vertical: rows of spanCount cells. Horizontal: columns of spanCount cells.
        int indexInLine = position % spanCount;
        int line = position / spanCount;
        if (horizontal) {
            if (line > 0) outRect.left = interItemSpacing;
            if (indexInLine > 0) outRect.top = lineSpacing;
        } else {
            if (indexInLine > 0) outRect.left = interItemSpacing;
            if (line > 0) outRect.top = lineSpacing;
        }
    }
}
