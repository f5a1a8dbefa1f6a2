package com.sollario.infinity.widgets;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.components.objectified.Tab;

import java.util.ArrayList;

/**
 * A tab bar: one equal-width tab per Tab, showing its title; tapping a tab opens its view. A tab
 * already on the bar (same title and view id) is not added again, as the bar is reused when the
 * template is rebuilt.
 */
public class TabViewWidget extends RelativeLayout {
    protected LinearLayout tabBar;
    protected ArrayList<String> addedTabs = new ArrayList<String>();

    public TabViewWidget(Context context) {
        super(context);
        tabBar = new LinearLayout(context);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addTab(final Tab tab) {
        // A null title or view id becomes "null" in the key, so two such tabs still differ by the
        // other part.
        String key = tab.title + "|" + tab.viewId;
        // Duplicates are checked before any view is made, so a rebuilt template adds no second
        // tab.
        if (addedTabs.contains(key)) return;
        addedTabs.add(key);

        TextView tabView = new TextView(getContext());
        tabView.setGravity(Gravity.CENTER);
        tabView.setText(tab.title);
        // The Tab is captured here; later changes to its fields are seen when it is tapped.
        tabView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openTab(tab);
            }
        });
        // Zero width with weight 1 shares the bar equally among all tabs.
        tabBar.addView(tabView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * Opens the tab's view: the cached template when there is one, else downloaded.
     */
    protected void openTab(Tab tab) {
        try {
            // A tab with no view id does nothing when tapped.
            if (tab.viewId == null) return;
            Intent intent = new Intent(getContext(), InfinityActivity.class);
            // The application is cast to InfinityApplication; any other class throws and is caught
            // below.
            InfinityApplication application = (InfinityApplication) getContext().getApplicationContext();
            // Keyed by view id: a cached template opens at once, any other is fetched first.
            if (application.cachedTemplates.containsKey(tab.viewId)) {
                intent.putExtra("viewId", tab.viewId);
            } else {
                intent.putExtra("viewIdDownload", tab.viewId);
            }
            // The intent has no NEW_TASK flag, so the context must be an activity.
            getContext().startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
