package com.sollario.infinity.concurrent;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.State;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.minions.StateMinion;

import java.util.HashMap;

/**
 * Task that re-applies states to an already inflated view tree for a recycled list item, posting
 * the work to the view's UI thread. All public fields must be set before execute(), since the task
 * reads them without checks.
 */
public class ViewRecycleTask extends AsyncTask<View, Void, Void> {

    public StateMinion stateMinion;
    public FeedContent itemData;
    public HashMap<String, State> chosenStates;
    public ViewConfiguration viewConfiguration;
    public int position;
    public HashMap<String, ViewConfiguration> uniqueConfigurations;
    public HashMap<String,FeedContent> feedContent;

    @Override
    protected Void doInBackground(View... views) {

        try {
            // Only the first view is processed; any further views passed to execute() are ignored.
            final View inflatedView = views[0];

            //Update view with latest content object, on the UI thread that owns the view
            inflatedView.post(new Runnable() {
                @Override
                public void run() {
                    updateView(inflatedView, viewConfiguration);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Recurses through the tree, applying each view's chosen state, then descends into tagged
     * children.
     */
    protected void updateView(View generatedView, ViewConfiguration viewConfiguration) {

        try {

            String viewIdentifier = (String) generatedView.getTag();

            // Children whose template is missing get a null config here and are skipped with their
            // subtrees.
            if (viewConfiguration == null)
                return;

            //Get correct state
            State state;

            // A state chosen when the view was created wins; only otherwise is the "default" state
            // looked up.
            if (chosenStates.containsKey(viewIdentifier))
                state = chosenStates.get(viewIdentifier); //Reuse state selected on create
            else
                state = stateMinion.getChosenState(viewConfiguration, "default");

            //Apply configuration
            stateMinion.applyState(generatedView, state, itemData, viewConfiguration);

            //Check for children
            if (generatedView instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) generatedView;
                int childCount = viewGroup.getChildCount();

                if (childCount > 0) {
                    for (int i = 0; i < childCount; i++) {
                        View view = viewGroup.getChildAt(i);

                        String currentIdentifier = (String) view.getTag();

                        // Untagged children, and everything under them, are left untouched.
                        if (view.getTag() != null) {

                            //Add in  position to list item identifiers
                            if (viewIdentifier.contains("_"))
                                currentIdentifier = currentIdentifier.split("_")[0] + "_" + Integer.toString(position);

                            //Update view tag
                            view.setTag(currentIdentifier);


                            ViewConfiguration childConfig = uniqueConfigurations.get(currentIdentifier);
                            if (childConfig == null) {
                                // Templates are keyed by the bare identifier, the part before the
                                // first underscore.
                                childConfig = viewConfiguration.childTemplates.get(currentIdentifier.split("_")[0]);
                                // The first time an identifier is seen, its config and content are
                                // cached so later passes reuse them.
                                uniqueConfigurations.put(currentIdentifier, childConfig);
                                feedContent.put(currentIdentifier, itemData);
                            }

                            updateView(view, childConfig);
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
