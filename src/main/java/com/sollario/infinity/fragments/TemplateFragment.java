/*
 * Shows a screen built from a server-defined template, handing layout to a ViewMaker that it
 * creates and configures. onCreateView inflates an empty container, reads the optional item data
 * and light-box arguments, and wires the ViewMaker's reload, refresh and ready callbacks.
 * onActivityCreated then either lays out a template already held in activeTemplate or, given only
 * templateUrl, downloads one, caches it in the application and lays it out. The isLoaded and
 * isRefreshing flags are shared by loading, downloading and reload requests, so that only one
 * download runs at a time and an empty layout is reported only after a load has finished.
 */
package com.sollario.infinity.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Consts;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.TemplateDownloader;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.utils.StaticUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TemplateFragment extends BasicFragment {

    public String viewId;
    public String templateUrl;
    public Template activeTemplate;
    public Intent dataPacket;
    public int screenWidth;
    public int screenHeight;
    protected ViewGroup rootView;
    public ViewMaker viewMaker;
    public int orientation;
    public Listeners.ViewChangeListener viewChangeListener;
    /**
     * isLoaded is true only after a load has completed without an exception; isRefreshing is true
     * while a download or layout is in progress and blocks a second download from starting.
     */
    protected boolean isLoaded;
    protected boolean isPortrait;
    protected boolean isRefreshing;
    protected FeedContent itemData;
    protected ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    private boolean isLightBox;
    /**
     * The bundle is read in onCreateView; "itemDataBundle" supplies a parcelable FeedContent, and
     * the mere presence of "lightBox" turns on light-box mode.
     */
    public static TemplateFragment newInstance(Bundle arguments) {
        TemplateFragment f = new TemplateFragment();
        f.setArguments(arguments);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after every layout pass of rootView. The isLoaded check stops an empty container
        // from being reported while the first layout is still pending or after a failed load.
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout(){
                if(isLoaded && viewChangeListener != null && rootView.getChildCount() == 0)
                    viewChangeListener.viewIsEmpty();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        if(viewMaker != null)
            viewMaker.processOnResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(getLayout(), container, false);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);


        Bundle arguments = getArguments();
        if (arguments != null)
            parseArguements(arguments, container.getContext());


        // application is stored here because downloadTemplateJson reads it, so a download can only
        // work once this view has been created.
        application = (InfinityApplication)container.getContext().getApplicationContext();
        viewMaker = new ViewMaker(this, rootView);
        // reload clears isLoaded so that the guard in downloadTemplateJson lets a new download
        // through; refresh lays out the current template again without fetching anything.
        viewMaker.remakeListener = new Listeners.RemakeListener(){
            @Override
            public void reload(){
                isLoaded = false;
                downloadTemplateJson();
            }

            @Override
            public void refresh(){
                viewMaker.loadTemplate(false);
            }
        };
        viewMaker.readyListener = new Listeners.ReadyListener(){
            @Override
            public void viewsGenerated(View view) {
                if(viewChangeListener != null)
                    viewChangeListener.onViewLoaded(view);
            }
        };

        return rootView;
    }

    protected void parseArguements(Bundle arguments, Context context) {
        if (arguments.containsKey("itemDataBundle")) {
            this.itemData = arguments.getParcelable("itemDataBundle");
        }

        if(arguments.containsKey("lightBox"))
            isLightBox = true;
    }

    protected int getLayout() {
        return R.layout.fragment_container;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onCreateView, so viewMaker already exists. A template the fragment
        // already holds takes priority over downloading by URL; with neither set, nothing is
        // shown.
        if(!isLoaded && !isRefreshing){

            if (activeTemplate != null)
                loadTemplate();
            else if (templateUrl != null)
                downloadTemplateJson();
        }
    }

    public void loadTemplate() {
        try {

            // getActivity() is used below, so nothing is done while the fragment is detached.
            if (isAdded()) {

                isLoaded = false;
                isRefreshing = true;
                orientation = getActivity().getResources().getConfiguration().orientation;

                //Secondary (MUST BE INSTANTIATED BEFORE loadTemplate)
                viewMaker.screenWidth = screenWidth;
                viewMaker.screenHeight = screenHeight;
                viewMaker.isLightBox = isLightBox;
                viewMaker.orientation = orientation;
                viewMaker.isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
                viewMaker.screenDensity = StaticUtils.getScreenDensityScale(getActivity());

                //Primary
                viewMaker.template = this.activeTemplate;
                // A null activeTemplate throws here; the catch below then only clears
                // isRefreshing.
                viewMaker.viewConfigurations = activeTemplate.viewConfigurations;

                // The item data is keyed by the template's root identifier, so the root view can
                // bind to it.
                if(itemData != null)
                    viewMaker.feedContent.put(activeTemplate.rootIdentifier, itemData);

                viewMaker.loadTemplate(false);

                // Reached only on success; if an exception occurs, isRefreshing is cleared below
                // and the fragment stays not loaded.
                isLoaded = true;
                isRefreshing = false;

            }
        } catch (Exception e) {
            e.printStackTrace();
            isRefreshing = false;
        }
    }

    public void downloadTemplateJson() {

        try {

            // A download starts only when nothing is loaded and no other download or layout is in
            // progress; a repeated request only shows a toast.
            if (isAdded() && !isLoaded) {
                if(!isRefreshing) {
                    isRefreshing = true;
                    TemplateDownloader templateDownloader = new TemplateDownloader();
                    templateDownloader.context = getActivity();
                    templateDownloader.appId = templateDownloader.context.getString(R.string.config_appId);
                    templateDownloader.platformId = application.getApplicationPlatform();
                    templateDownloader.accountId = application.getAccountId();
                    templateDownloader.packageName = application.getPackageName();

                    // Only width and height swap with orientation; screenWidth and screenHeight
                    // always keep the field values. For example, with screenWidth 1080 and
                    // screenHeight 1920, landscape sends width "1920" and height "1080", but
                    // screenWidth "1080" and screenHeight "1920".
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        templateDownloader.width = Integer.toString(screenWidth);
                        templateDownloader.height = Integer.toString(screenHeight);
                        templateDownloader.screenWidth = templateDownloader.width;
                        templateDownloader.screenHeight = templateDownloader.height;
                    } else {
                        templateDownloader.width = Integer.toString(screenHeight);
                        templateDownloader.height = Integer.toString(screenWidth);
                        templateDownloader.screenWidth = templateDownloader.height;
                        templateDownloader.screenHeight = templateDownloader.width;
                    }

                    templateDownloader.templatesListener = new Listeners.TemplatesListener() {
                        @Override
                        public void templatesLoaded(HashMap<String, Template> templates) {

                            // Only the first entry is used, and the iteration order of a HashMap
                            // is not defined, so with several templates the one chosen is
                            // arbitrary. An empty map makes next() throw NoSuchElementException.
                            Map.Entry<String, Template> pair = templates.entrySet().iterator().next();
                            activeTemplate = pair.getValue();
                            application.cachedTemplates.put(pair.getKey(), activeTemplate);

                            // isRefreshing is still true from the download, and loadTemplate
                            // clears it once layout succeeds.
                            loadTemplate();
                        }

                        // On error isRefreshing is cleared, so a later download or reload can run.
                        @Override
                        public void errored() {
                            isRefreshing = false;
                        }
                    };

                    ArrayList<Object> viewIds = new ArrayList<>();
                    // A screen shown from a template the app holds reloads its own view id.
                    viewIds.add(templateUrl != null ? templateUrl : viewId);
                    viewIds.trimToSize();
                    templateDownloader.downloadTemplates(viewIds);
                }else
                    Toast.makeText(getActivity(), "Already refreshing...", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        try {
            // Only the orientation changes here; the stored screen sizes stay the same, and the
            // rotation is handled before the template is laid out again.
            viewMaker.isPortrait = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
            orientation = newConfig.orientation;
            viewMaker.orientation = this.orientation;

            viewMaker.eventMinion.doRotation();
            viewMaker.loadTemplate(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Consts.Requests.REQUEST_RETURNING_PACKET)
            viewMaker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // viewMaker is null if onCreateView never ran for this instance.
        if(viewMaker != null)
            viewMaker.destroy();

        super.onDestroy();
    }
}
