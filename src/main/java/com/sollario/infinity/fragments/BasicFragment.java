package com.sollario.infinity.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.sollario.infinity.InfinityApplication;

/**
 * Base for the app's fragments: holds the application, set as soon as the fragment is attached.
 */
public class BasicFragment extends Fragment {
    public InfinityApplication application;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Null until onAttach runs. The cast throws ClassCastException unless the app's
        // Application object is an InfinityApplication.
        application = (InfinityApplication) activity.getApplication();
    }

    /**
     * The support library in use has no nested fragments, so child fragments go to the
     * activity's fragment manager.
     */
    public FragmentManager getChildFragmentManager() {
        // getActivity() is null before attach and after detach, so this works only while attached.
        return getActivity().getSupportFragmentManager();
    }
}
