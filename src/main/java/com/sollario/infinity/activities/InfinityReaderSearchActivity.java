package com.sollario.infinity.activities;

import android.os.Bundle;

import com.sollario.infinity.R;
import com.sollario.infinity.reader.fragments.InfinitySearchFragment;

/**
 * Hosts the reader's search screen. The intent extras ("eGuid", "query", "foregroundColor")
 * become the InfinitySearchFragment's arguments; the fragment sets the result (780 or 781 with
 * "position") and closes the activity.
 */
public class InfinityReaderSearchActivity extends BasicActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // On re-creation the fragment manager restores the fragment, so adding it again would
            // stack a second copy.
            if (savedInstanceState == null) {
                InfinitySearchFragment searchFragment = new InfinitySearchFragment();
                // The whole extras bundle is passed on, and it is null when the intent has no
                // extras.
                searchFragment.setArguments(getIntent().getExtras());
                // This does not throw if state is already saved; the transaction may then be lost.
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, searchFragment).commitAllowingStateLoss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_container;
    }

    /**
     * Rotates freely, as the reader does.
     */
    @Override
    protected void setRotationLock() {
        // Do nothing
    }
}
