// Stand-in for the support library's GridLayoutManager: tells RecyclerView to lay its items out
// in rows (or, horizontally, columns) of spanCount items.
package android.support.v7.widget;

import android.content.Context;

/**
 * Lays a RecyclerView's items out in a grid: spanCount items per row when vertical, per column
 * when horizontal.
 */
public class GridLayoutManager extends LinearLayoutManager {

    protected int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
