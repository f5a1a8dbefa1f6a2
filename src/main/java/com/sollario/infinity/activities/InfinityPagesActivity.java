/*
 * Lists page numbers 1 to pageCount for one edition and returns the tapped row's position to the
 * caller as the activity result before closing. The count arrives as a string inside the
 * pagesBundle extra. The list view is built in code and given to setContentView.
 */
package com.sollario.infinity.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sollario.infinity.R;
import com.sollario.infinity.components.Consts;

import java.util.ArrayList;

/**
 * Page picker for one edition: lists its pages from the "pagesBundle" extra ("eGuid",
 * "pageCount") and returns result 780 with the chosen 0-based "position".
 */
public class InfinityPagesActivity extends BasicActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            int pageCount = 0;
            Bundle pagesBundle = getIntent().getBundleExtra("pagesBundle");
            // A missing bundle or count leaves pageCount at 0 and an empty list. A count that is
            // not an integer makes parseInt throw, which is caught below, so the list is never
            // set.
            if (pagesBundle != null && pagesBundle.getString("pageCount") != null) {
                pageCount = Integer.parseInt(pagesBundle.getString("pageCount"));
            }

            ArrayList<String> pages = new ArrayList<String>();
            // Labels are 1-based while positions are 0-based: with pageCount 3 the rows read 1, 2,
            // 3, and tapping "2" returns position 1.
            for (int i = 1; i <= pageCount; i++) {
                pages.add(Integer.toString(i));
            }

            ListView list = new ListView(this);
            list.setAdapter(new ArrayAdapter<String>(this, R.layout.listitem, pages));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    Intent result = new Intent();
                    result.putExtra("position", position);
                    // The result code is the request constant, not RESULT_OK, so the caller must
                    // check for that constant.
                    setResult(Consts.Requests.REQUEST_PAGES_RESULT, result);
                    finish();
                }
            });
            setContentView(list);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_container;
    }
}
