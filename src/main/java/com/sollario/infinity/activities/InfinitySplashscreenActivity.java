/*
 * Template-driven splash screen that closes when the second of two signals arrives. The first
 * signal is a runnable posted with a delay once the template view has loaded. The second is the
 * application's splash listener, which is installed together with an edition download for the
 * default publication. updateJSONUrl turns a get_sub_project download URL into just its viewid
 * value. finish removes the splash listener from the application.
 */
package com.sollario.infinity.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.utils.StaticUtils;

public class InfinitySplashscreenActivity extends InfinityActivity {
    protected Handler handler;
    protected Runnable closeMeRunnable;
    protected boolean canDimiss;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        closeMeRunnable = new Runnable() {
            @Override
            public void run() {
                // The first signal only sets canDimiss; whichever comes second finishes the
                // activity.
                if (canDimiss) {
                    finish();
                }
                canDimiss = true;
            }
        };
        // The listener and the edition download are set up only when a default publication is
        // configured.
        if (StaticUtils.isNotEmptyOrNull(application.defaultPublication)) {
            application.splashListener = new Listeners.SplashListener() {
                @Override
                public void dismiss() {
                    if (canDimiss) {
                        finish();
                    }
                    canDimiss = true;
                }
            };
            application.downloadEditions(null, application.defaultPublication);
        }
    }

    @Override
    protected void updateJSONUrl() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            jsonUrl = extras.getString("viewIdDownload");
        }
        // Only http URLs naming get_sub_project.aspx are changed; for any other URL templateUrl is
        // left as it was.
        if (jsonUrl != null && jsonUrl.startsWith("http://") && jsonUrl.contains("get_sub_project.aspx")) {
            String id = "viewid=";
            int start = jsonUrl.indexOf(id);
            int end = jsonUrl.indexOf("&", start + 1);
            // viewid may be the last query parameter
            if (end < 0) {
                end = jsonUrl.length();
            }
            // Takes the text after "viewid=" up to the next "&" or the end, e.g. "?viewid=42&x=1"
            // and "?viewid=42" both give "42".
            String viewId = jsonUrl.substring(start + id.length(), end);

            templateFragment.templateUrl = viewId;
        }
    }

    @Override
    protected void viewLoaded(final View v) {
        super.viewLoaded(v);
        if (application.splashDelay != 0) {
            // splashDelay is in seconds, so 3 posts the runnable after 3000 ms; zero posts
            // nothing.
            handler.postDelayed(closeMeRunnable, application.splashDelay * 1000);
        }
    }

    @Override
    public void finish() {
        // Removing the listener first keeps the application from calling dismiss on an activity
        // that has finished.
        application.splashListener = null;
        super.finish();
    }
}
