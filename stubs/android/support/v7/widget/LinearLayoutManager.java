// Stand-in for the support library's LinearLayoutManager: tells RecyclerView to lay its items out
// in one vertical or horizontal line.
package android.support.v7.widget;

import android.content.Context;

/**
 * Lays a RecyclerView's items out in a single vertical (default) or horizontal line.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    protected int orientation = VERTICAL;

    public LinearLayoutManager(Context context) {
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        if (recyclerView != null) {
            recyclerView.bindItems();
        }
    }

    public int getOrientation() {
        return orientation;
    }
}
