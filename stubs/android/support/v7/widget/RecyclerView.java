// Stand-in for the support library's RecyclerView (android.support.v7.widget): a small working
// replacement that binds all of the adapter's items at once inside a scroll view and lays them out
// as a vertical or horizontal list, or a grid with a span count; item decorations become margins.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * A scrolling list of the adapter's items. Every item is created and bound whenever the adapter,
 * layout manager or decorations change and on notifyDataSetChanged(); nothing is recycled.
 */
public class RecyclerView extends FrameLayout {

    public static final int NO_POSITION = -1;

    /** Makes and binds the item views. */
    public abstract static class Adapter<VH extends ViewHolder> {

        protected RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.bindItems();
            }
        }
    }

    /** Holds one item view. */
    public abstract static class ViewHolder {

        public final View itemView;
        protected int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /** Arranges the items; see LinearLayoutManager and GridLayoutManager. */
    public abstract static class LayoutManager {

        protected RecyclerView recyclerView;
    }

    /** Adds space around items. */
    public abstract static class ItemDecoration {

        /**
         * Sets outRect to the space to leave on each side of the item view.
         */
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    /** Layout state handed to decorations. */
    public static class State {
    }

    protected Adapter adapter;
    protected LayoutManager layoutManager;
    protected final ArrayList<ItemDecoration> itemDecorations = new ArrayList<ItemDecoration>();
    protected final ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();
    protected FrameLayout scroller;
    protected LinearLayout content;

    public RecyclerView(Context context) {
        super(context);
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
        }
        bindItems();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setAdapter(Adapter newAdapter) {
        if (adapter != null) {
            adapter.recyclerView = null;
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        bindItems();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void addItemDecoration(ItemDecoration decor) {
        itemDecorations.add(decor);
        bindItems();
    }

    public void removeItemDecoration(ItemDecoration decor) {
        itemDecorations.remove(decor);
        bindItems();
    }

    /**
     * @return the adapter position of an item view, or NO_POSITION
     */
    public int getChildAdapterPosition(View child) {
        for (ViewHolder holder : holders) {
            if (holder.itemView == child) return holder.position;
        }
        return NO_POSITION;
    }

    /**
     * Scrolls so that the item at the position starts at the top (or left) edge.
     */
    public void smoothScrollToPosition(int position) {
        if (scroller == null || position < 0 || position >= holders.size()) return;
        View item = holders.get(position).itemView;
        int x = item.getLeft();
        int y = item.getTop();
        if (item.getParent() != content) { // grid: the item sits in a row or column
            View line = (View) item.getParent();
            x += line.getLeft();
            y += line.getTop();
        }
        if (scroller instanceof ScrollView) {
            ((ScrollView) scroller).smoothScrollTo(0, y);
        } else {
            ((HorizontalScrollView) scroller).smoothScrollTo(x, 0);
        }
    }

    /**
     * Throws away the item views and makes, binds and places every item again.
     */
    protected void bindItems() {
        removeAllViews();
        holders.clear();
        scroller = null;
        content = null;
        if (adapter == null || !(layoutManager instanceof LinearLayoutManager)) return;

        Context ctx = getContext();
        LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
        boolean horizontal = manager.getOrientation() == LinearLayoutManager.HORIZONTAL;
        int spanCount = manager instanceof GridLayoutManager ? ((GridLayoutManager) manager).getSpanCount() : 1;

        scroller = horizontal ? new HorizontalScrollView(ctx) : new ScrollView(ctx);
        content = new LinearLayout(ctx);
        content.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        scroller.addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        State state = new State();
        LinearLayout line = null;
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(i));
            holder.position = i;
            holders.add(holder);
            adapter.onBindViewHolder(holder, i);

            View item = holder.itemView;
            ViewGroup.LayoutParams old = item.getLayoutParams();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    old != null ? old.width : LayoutParams.WRAP_CONTENT,
                    old != null ? old.height : LayoutParams.WRAP_CONTENT);
            Rect offsets = new Rect();
            Rect sum = new Rect();
            for (ItemDecoration decor : itemDecorations) {
                decor.getItemOffsets(offsets, item, this, state);
                sum.left += offsets.left;
                sum.top += offsets.top;
                sum.right += offsets.right;
                sum.bottom += offsets.bottom;
            }
            params.setMargins(sum.left, sum.top, sum.right, sum.bottom);

            if (spanCount > 1) {
                if (i % spanCount == 0) {
                    line = new LinearLayout(ctx);
                    line.setOrientation(horizontal ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                    content.addView(line, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }
                line.addView(item, params);
            } else {
                content.addView(item, params);
            }
        }
    }
}
