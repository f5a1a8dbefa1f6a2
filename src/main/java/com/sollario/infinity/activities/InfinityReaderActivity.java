/*
 * Template activity that finds a ReaderView inside the loaded template and drives it. onCreate
 * wires up a tutorial overlay, which the reader's tutorial listener shows and a tap on the overlay
 * or its close button hides, and reads an optional readerBundle extra. When the template view
 * loads, the element tagged with the application's readerComponentId is looked up. If it is a
 * ReaderView, it either re-fires its value events for the edition already shown or is updated with
 * the new bundle; page taps are then set to toggle that component. onDestroy empties the static
 * click-listener collections. Rotation is not locked.
 */
package com.sollario.infinity.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.sollario.infinity.R;
import com.sollario.infinity.reader.ClickListeners;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.widgets.ReaderView;

public class InfinityReaderActivity extends InfinityActivity {
    protected ReaderView readerView;

    protected Bundle readerBundle;
    protected Listeners.TutorialClickListener tutorialClickListener;
    protected ViewGroup readerTutorial;
    protected ImageButton closeButton;
    /**
     * Hides InfinityActivity's rootView field; here it holds the loaded template view passed to
     * viewLoaded.
     */
    protected View rootView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            tutorialClickListener = new Listeners.TutorialClickListener() {
                @Override
                public void toggleVisibility(final boolean theSetting) {
                    // Always shows the overlay; theSetting is not read.
                    readerTutorial.setVisibility(View.VISIBLE);
                }
            };
            readerTutorial = (ViewGroup) findViewById(R.id.readerTutorial);
            readerTutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    readerTutorial.setVisibility(View.GONE);
                }
            });
            closeButton = (ImageButton) readerTutorial.findViewById(R.id.readerTutorial_closeButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    readerTutorial.setVisibility(View.GONE);
                }
            });

            Bundle extras = getIntent().getExtras();
            // Without this extra readerBundle stays null, and viewLoaded then keeps the reader's
            // current content.
            if (extras != null && extras.containsKey("readerBundle")) {
                readerBundle = extras.getBundle("readerBundle");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_reader;
    }

    @Override
    protected void setRotationLock() {
        // Do nothing
    }

    @Override
    protected void viewLoaded(final View v) {
        super.viewLoaded(v);
        try {

            rootView = v;

            // The reader is found by tag, using the application's readerComponentId, and is used
            // only if it is a ReaderView.
            View element = rootView.findViewWithTag(application.readerComponentId);
            if (element != null && element instanceof ReaderView) {
                readerView = (ReaderView) element;
                readerView.readerFragment.tutorialClickListener = tutorialClickListener;
                // Same edition as already loaded, or none given: only re-fire value events instead
                // of reloading the reader.
                if (readerView.readerBundle != null && (readerBundle == null || readerView.readerFragment.edition.editionguid.equalsIgnoreCase(readerBundle.getString("eGuid", "")))) {
                    if (readerView.readerFragment != null) {
                        readerView.readerFragment.triggerOnValueChangedEvents();
                    }
                } else {
                    // Reached when the view has no bundle or the eGuid differs from the loaded
                    // edition: for a loaded edition "AB12", an eGuid of "ab12" re-fires the
                    // events, while "CD34" stores the new bundle and updates the reader.
                    readerView.readerBundle = readerBundle;
                    readerView.readerFragment.updateReader(readerBundle);
                }
                // A page tap toggles the reader component's visibility in the template; the same
                // toggle also runs once straight after loading.
                readerView.readerFragment.publicPageClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        templateFragment.viewMaker.toggleVisibility(application.readerComponentId, rootView);
                    }
                };
                templateFragment.viewMaker.toggleVisibility(application.readerComponentId, rootView);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        try {
            // The ClickListeners collections are static and so outlive this activity; destroying
            // it empties every one that exists.
            if (ClickListeners.clickListeners != null) {
                ClickListeners.clickListeners.clear();
            }
            if (ClickListeners.downClickListeners != null) {
                ClickListeners.downClickListeners.clear();
            }
            if (ClickListeners.rightClickListeners != null) {
                ClickListeners.rightClickListeners.clear();
            }
            if (ClickListeners.upClickListeners != null) {
                ClickListeners.upClickListeners.clear();
            }
            if (ClickListeners.leftClickListeners != null) {
                ClickListeners.leftClickListeners.clear();
            }
            // The reader reference is dropped before super.onDestroy runs.
            readerView = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    public ReaderView getReaderView() {
        return readerView;
    }

    public void setReaderView(final ReaderView readerView) {
        this.readerView = readerView;
    }
}
