/*
 * Hosts one TemplateFragment that renders a template into this screen. onCreate reads the width,
 * height and viewId extras and builds a listener that passes the fragment's empty, changed and
 * loaded events to hooks that subclasses can override. setup runs once, from the first
 * onPostResume. There createTemplate adds the fragment with its size set for the current rotation;
 * the code then either reuses a template the application has cached under viewId or sets the
 * download URL and starts the download. On rotation the two sizes are swapped and the template is
 * loaded again. Activity results go to the purchase helper first.
 */
package com.sollario.infinity.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.fragments.TemplateFragment;
import com.sollario.infinity.utils.StaticUtils;

public class InfinityActivity extends BasicActivity {
    protected Template currentTemplate;
    /**
     * The sizes are kept as strings and parsed each time they reach the fragment; a non-numeric
     * extra makes parseInt throw, and the surrounding try only prints the error.
     */
    protected String screenWidth, screenHeight;
    protected String jsonUrl;
    protected TemplateFragment templateFragment;
    /**
     * Makes setup run only on the first onPostResume, not on every resume.
     */
    protected boolean isSetup;
    protected TextView loadingText;
    protected Listeners.ViewChangeListener viewChangeListener;
    /**
     * When the viewId extra is present, setup takes the template from the application's cache
     * under this key and downloads nothing.
     */
    protected String existingViewId;
    protected ViewGroup rootView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) findViewById(R.id.relativeLayout);
        loadingText = (TextView) findViewById(R.id.layout_loadingText);
        // Created in onCreate, before setup, so that createTemplate can hand it to the fragment.
        viewChangeListener = new Listeners.ViewChangeListener() {
            @Override
            public void viewIsEmpty() {
                viewEmpty();
            }

            @Override
            public void onViewChanged() {
                viewChanged();
            }

            @Override
            public void onViewLoaded(final View view) {
                // Only the first load changes the loading text's visibility; after it is gone the
                // check skips the call.
                if (loadingText != null && loadingText.getVisibility() != View.GONE) {
                    loadingText.setVisibility(View.GONE);
                }
                viewLoaded(view);
            }
        };

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            screenWidth = extras.getString("width");
            screenHeight = extras.getString("height");
            existingViewId = extras.getString("viewId");
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (!isSetup) {
            // The flag is set before setup is called, so setup is not retried on a later resume
            // even if it throws.
            isSetup = true;
            setup();
        }

    }

    protected void setup() {
        createTemplate();
        if (existingViewId != null) {
            // createTemplate must already have run, because both the cached template and the view
            // id are written into its fragment.
            templateFragment.activeTemplate = application.cachedTemplates.get(existingViewId);
            templateFragment.viewId = existingViewId;
        } else {
            // The URL has to be on the fragment before the download starts.
            updateJSONUrl();
            downloadTemplate();
        }
    }

    protected void updateJSONUrl() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            jsonUrl = extras.getString("viewIdDownload");
        }
        // With no viewIdDownload extra the fragment's templateUrl is left as it was.
        if (jsonUrl != null) {
            templateFragment.templateUrl = jsonUrl;
        }
    }

    protected void createTemplate() {
        try {
            // Only the first call builds and adds the fragment; later calls do nothing.
            if (templateFragment == null) {
                Bundle args = new Bundle();
                if (getIntent().getExtras() != null) {
                    // All launch extras are passed to the fragment as its arguments.
                    args.putAll(getIntent().getExtras());
                }
                templateFragment = TemplateFragment.newInstance(args);
                templateFragment.viewChangeListener = viewChangeListener;
                // When either size is missing the screen is measured, in portrait form; the result is
                // in density-independent units, e.g. 1080 px at scale 3.0 gives "360".
                if (screenWidth == null || screenHeight == null) {
                    int[] size = StaticUtils.getScreenSize(this);
                    double screenDensity = StaticUtils.getScreenDensityScale(this);
                    int widthIndex = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0 : 1;

                    screenWidth = Integer.toString((int) (size[widthIndex] / screenDensity));
                    screenHeight = Integer.toString((int) (size[1 - widthIndex] / screenDensity));
                }
                // The fragment gets the size for the current rotation: in landscape the portrait
                // values are swapped, so width "360" and height "640" become 640 wide and 360
                // high.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    templateFragment.screenWidth = Integer.parseInt(screenWidth);
                    templateFragment.screenHeight = Integer.parseInt(screenHeight);
                } else {
                    templateFragment.screenWidth = Integer.parseInt(screenHeight);
                    templateFragment.screenHeight = Integer.parseInt(screenWidth);
                }


                FragmentManager manager = getSupportFragmentManager();
                // commitAllowingStateLoss lets the add go ahead even after the activity's state
                // has been saved, at the cost of the transaction being lost if that state is
                // restored.
                manager.beginTransaction()
                        .add(R.id.layout_fragmentContainer, templateFragment)
                        .commitAllowingStateLoss();
            }
        } catch (Exception ex) {
            // Failures are only printed, and setup carries on with whatever state had been
            // reached.
            ex.printStackTrace();
        }
    }

    protected void downloadTemplate() {
        if (templateFragment != null) {
            templateFragment.downloadTemplateJson();
        }
    }

    protected void viewChanged() {
    }

    /**
     * By default, an empty view from the fragment closes the activity.
     */
    protected void viewEmpty() {
        finish();
    }

    protected void viewLoaded(final View v) {
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (templateFragment != null) {
                // The same swap as in createTemplate, now keyed on the new orientation;
                // loadTemplate then runs again with the new size.
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    templateFragment.screenWidth = Integer.parseInt(screenHeight);
                    templateFragment.screenHeight = Integer.parseInt(screenWidth);
                } else {
                    templateFragment.screenWidth = Integer.parseInt(screenWidth);
                    templateFragment.screenHeight = Integer.parseInt(screenHeight);
                }
                templateFragment.loadTemplate();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // The action-bar home button closes this screen, and super still gets the item
            // afterwards.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_infinity;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The purchase helper sees the result first; super handles it only when there is no
        // application, subscription manager, billing manager or helper, or when
        // handleActivityResult returns false.
        if (application != null && application.mSubscriptionManager != null && application.mSubscriptionManager.getBillingManager() != null) {
            if (application.mSubscriptionManager.getBillingManager().getGooglePurchaseHelper() != null) {
                if (!application.mSubscriptionManager.getBillingManager().getGooglePurchaseHelper().handleActivityResult(requestCode, resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
