/*
 * Builds an Android view tree from a template of view configurations keyed by identifier, and
 * keeps that tree bound to states, feed data, events, downloads and form fields. loadTemplate
 * takes the root configuration from viewConfigurations and calls generateView, which recurses
 * through child configurations. For each view it picks the orientation's layout and states,
 * applies state and feed content through the minions, and queues viewDidLoad events to run once
 * the whole tree exists. Feed-backed views are filled through displayFeedContent, which uses a
 * RecyclerView adapter or a Spinner adapter, or through loadScrollView, which builds rows inside a
 * scroll view. All of this state is shared through per-identifier maps: chosenStates,
 * uniqueConfigurations, feedContent and formFieldViews. template, viewConfigurations and
 * isPortrait must be set before loadTemplate, and destroy must come last because it nulls the
 * minions the other methods use.
 */
package com.sollario.infinity.components.viewmaker;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Consts;
import com.sollario.infinity.components.adapters.ContentAdapter;
import com.sollario.infinity.components.adapters.NothingSelectedSpinnerAdapter;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.objectified.ChildTemplate;
import com.sollario.infinity.components.objectified.Event;
import com.sollario.infinity.components.objectified.EventBubble;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.LayoutConfiguration;
import com.sollario.infinity.components.objectified.Padding;
import com.sollario.infinity.components.objectified.Position;
import com.sollario.infinity.components.objectified.State;
import com.sollario.infinity.components.objectified.Tab;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.rules.Expression;
import com.sollario.infinity.components.viewmaker.minions.DownloadMinion;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.components.viewmaker.minions.FeedMinion;
import com.sollario.infinity.components.viewmaker.minions.FontsMinion;
import com.sollario.infinity.components.viewmaker.minions.ObjectMinion;
import com.sollario.infinity.components.viewmaker.minions.StateMinion;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.concurrent.FormPostTask;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.widgets.ProgressBarTextView;
import com.sollario.infinity.widgets.PuzzleView;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.infinity.widgets.SpacesItemDecoration;
import com.sollario.infinity.widgets.TabViewWidget;
import com.sollario.readersdkv3.core.IndexedHashMap;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.xml.links.PS_Link;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/********************************************************************
 * The ViewMaker generates views based on a UI template.
 * ******************************************************************
 */
public class ViewMaker {
    public static final String TAG = "ViewMaker";
    /**
     * True only while loadTemplateVerticalFrag's single loadTemplate call runs; in that call
     * loadTemplate turns qualifying shapes into page links instead of leaving them as plain
     * tappable views.
     */
    private boolean launchFromVertical = false;
    /**
     * Receives the page links gathered by loadTemplate; it must be non-null whenever
     * launchFromVertical is set and the root has child templates.
     */
    private Listeners.GetPageLinksListener getPageLinksListener;
    public Template template; //UI Template
    /**
     * Top-level configurations keyed by view identifier; it must be filled before loadTemplate.
     * generateView clones a configuration into uniqueConfigurations only for identifiers that are
     * missing here, such as row cells like "title_3".
     */
    public HashMap<String, ViewConfiguration> viewConfigurations;
    /**
     * Views whose configuration has a viewDidLoad event, gathered while the tree is generated and
     * drained at the end of loadTemplate, so their events run only after the whole hierarchy
     * exists.
     */
    public Stack<View> viewsDidLoad;
    public BasicFragment fragment;
    /**
     * Container every tag lookup searches through findViewWithTag; while it is null, generateView
     * returns null and nothing is built.
     */
    public ViewGroup rootView;
    /**
     * Bound to the main looper, so runnables posted from background threads, such as updateView's
     * state updates, run on the UI thread.
     */
    protected Handler handler;
    /**
     * Maps a view identifier to the name of its current state. loadTemplate clears it, and views
     * without an entry fall back to "default" or to the application's global default state.
     */
    public HashMap<String, String> chosenStates; //Keep a list of elements and their currently chosen states
    /**
     * Holds per-identifier copies of shared configurations, such as one copy per row cell, so that
     * events parsed for row 3 bind to that row's copy and not to the shared template.
     */
    public HashMap<String, ViewConfiguration> uniqueConfigurations; //used to store unique configurations for grids etc
    /**
     * Maps each view identifier to the feed item last bound to it. generateView and updateView
     * write it when they receive item data.
     */
    public HashMap<String, FeedContent> feedContent;
    public View generatedView;
    /**
     * Each template unit is multiplied by this value and by zoom to give pixels. For example, a
     * width of 100 at density 2 and zoom 1 gives 200 px.
     */
    public float screenDensity = 1;
    /**
     * A value of -1 means unset. loadTemplate resizes the root container only when both
     * screenWidth and screenHeight are set and isLightBox is true.
     */
    public int screenWidth = -1;
    public int screenHeight = -1;
    public boolean isLightBox = false;
    protected ProgressDialog progressDialog;
    /**
     * Set to false at the start of loadTemplate and to true only after every load step succeeds.
     * processOnResume skips viewWillAppear events while it is false.
     */
    protected boolean isReady = false;
    /**
     * Maps a form field's identifier to four strings, read by submitFormEvent as the parameter
     * name, an optional flag, a background colour and a capture type, in that order. loadTemplate
     * clears it.
     */
    public HashMap<String, String[]> formFieldViews;
    /**
     * Holds the feed items behind each Spinner, keyed by its target identifier. submitFormEvent
     * reads a spinner's selection only when that spinner has an entry here.
     */
    protected HashMap<String, ArrayList<FeedContent>> adapterFeedContent; //Any adapter based content will be stored here.
    public String passwordField;
    public String usernameField;
    /**
     * Remembers the spacing decoration added to each RecyclerView, so that a later relayout
     * removes it before adding a new one instead of stacking spacings.
     */
    public HashMap<RecyclerView, SpacesItemDecoration> recyclerDecorations;
    /**
     * Extra scale applied with screenDensity to every size, margin and padding. It is read as a
     * double, so fractional zooms such as 1.5 are allowed.
     */
    public double zoom = 1;
    /**
     * Told about the generated root before the root is attached to rootView and before any
     * viewDidLoad event runs.
     */
    public com.sollario.infinity.components.Listeners.ReadyListener readyListener; //Notify any listener that we are ready.
    public com.sollario.infinity.components.Listeners.RemakeListener remakeListener;
    public long timeStamp = System.currentTimeMillis();

    //Store these here, just for convenience
    public boolean isPortrait;
    public int orientation;

    //Minions
    public FeedMinion feedMinion;
    /**
     * Helper objects that each hold a back reference to this ViewMaker. destroy nulls them, after
     * which any call that reaches a minion throws and is caught by that method's own handler.
     */
    public EventMinion eventMinion;
    public StateMinion stateMinion;
    public DownloadMinion downloadMinion;
    public ObjectMinion objectMinion;
    public TrackingMinion trackingMinion;

    /**
     * Builds the view maker for one fragment and root container. Its handler posts to the UI
     * thread, and destroy() drops what it still holds. Each minion gets a back reference to this
     * instance before any template is loaded.
     */
    public ViewMaker(BasicFragment templateFragment, ViewGroup rootViewGroup) {
        //Create a Handler for passing certain events from other threads to the UI thread
        handler = new Handler(Looper.getMainLooper());
        fragment = templateFragment;
        rootView = rootViewGroup;
        chosenStates = new HashMap<>();
        uniqueConfigurations = new HashMap<>();
        feedContent = new HashMap<>();
        adapterFeedContent = new HashMap<>();
        formFieldViews = new HashMap<>();
        recyclerDecorations = new HashMap<>();
        viewsDidLoad = new Stack<>();

        // The minions get their back reference in two ways: DownloadMinion and EventMinion through
        // their constructors, and the others through their viewMaker field. All of them are wired
        // before any template can be loaded.
        trackingMinion = new TrackingMinion(templateFragment.application);
        trackingMinion.viewMaker = this;
        downloadMinion = new DownloadMinion(this); //Hold a reference to any created views for download events
        stateMinion = new StateMinion();
        stateMinion.viewMaker = this;
        eventMinion = new EventMinion(this);
        feedMinion = new FeedMinion();
        feedMinion.viewMaker = this;
        objectMinion = new ObjectMinion();
        objectMinion.viewMaker = this;
    }

    /**
     * Loads the template once with page-link collection switched on. Because loadTemplate catches
     * its own exceptions, the flag is reset after the call returns. The listener stays stored for
     * later use.
     */
    public void loadTemplateVerticalFrag(Listeners.GetPageLinksListener getPageLinksListener) {
        Log.d("PageLink", "load template from vertical fragment.");
        this.getPageLinksListener = getPageLinksListener;
        launchFromVertical = true;
        loadTemplate(false);
        launchFromVertical = false;
    }

    /***************************
     * loadTemplate()
     * Generates the interface based on the template.
     **************************/
    public void loadTemplate(boolean makeNewEachTime) {
        // Runs its steps in a fixed order: clear state, collect page links, generate the tree,
        // switch off link shapes, notify the listener, attach the root, set the background, run
        // viewDidLoad events, size the lightbox, mark ready, and then fire viewWillAppear. Any
        // exception ends the remaining steps and leaves isReady false.
        try {
            isReady = false;

            // Without makeNewEachTime, generateView finds the existing tagged views and reuses
            // them. The old children are removed only when a fresh tree is requested, so new views
            // don't pile onto the old root.
            if (generatedView != null && makeNewEachTime && generatedView instanceof ViewGroup) {
                ((ViewGroup) generatedView).removeAllViews();
            }

            // Clearing chosenStates makes every view start again from its default or global
            // default state. formFieldViews is rebuilt from scratch during generation.
            chosenStates.clear();
            formFieldViews.clear();

            //-- Create root view --
            ViewConfiguration rootConfig = viewConfigurations.get(template.rootIdentifier);

            // Identifiers of shapes that became page links; they are switched to not clickable
            // after generation so the tap belongs to the link.
            ArrayList<String> linkShapes = new ArrayList<>();
            // A child qualifies only if its type is PSLShape, its first onTouch event is openURL,
            // and it has a non-empty url. Its link takes position and size from the portrait
            // layout, and opacity and colour from the default portrait state.
            if (launchFromVertical && rootConfig.childTemplates != null) {
                if (rootConfig.childTemplates.size() > 0) {
                    ArrayList<PS_Link> psLinksForPage = new ArrayList<>();
                    Set<Map.Entry<String,ViewConfiguration>> entrySet = rootConfig.childTemplates.entrySet();
                    for (Map.Entry<String,ViewConfiguration> subViewConf : entrySet) {
                        ViewConfiguration svc = subViewConf.getValue();
                        if(svc.type.equals("PSLShape") && svc.events != null && svc.events.size() > 0) {
                            ArrayList<Event> touchEvents = svc.events.get("onTouch");
                            if (touchEvents != null && touchEvents.size() > 0) {
                                Event touchEvent = touchEvents.get(0);
                                if (touchEvent != null && touchEvent.actionType != null) {
                                    if (touchEvent.actionType.equals("openURL")) {
                                        HashMap<String, String> params = touchEvent.params;
                                        if (params != null) {
                                            String url = params.get("url");
                                            if (url != null && !url.equals("")) {
                                                PS_Link link = new PS_Link();
                                                LayoutConfiguration layoutConfiguration = svc.portraitConfiguration;
                                                State state = svc.portraitStates.get("default");
                                                // The compiled bindings replace the event params. If
                                                // they lack a numeric opacity, parseDouble throws,
                                                // and the outer catch ends the whole load before the
                                                // root is generated.
                                                params = stateMinion.compileBindings(svc,state);
                                                link.tran = Double.parseDouble(params.get("opacity"));
                                                link.color = params.get("backgroundColor");
                                                link.url = url;
                                                // The link geometry is copied in raw template units,
                                                // without zoom or screenDensity scaling, unlike the
                                                // generated views.
                                                link.x = layoutConfiguration.position.x;
                                                link.y = layoutConfiguration.position.y;
                                                link.h = layoutConfiguration.position.height;
                                                link.w = layoutConfiguration.position.width;
                                                link.desc = "Interactive";
                                                link.form = false;
                                                psLinksForPage.add(link);
                                                linkShapes.add(svc.identifier);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The listener is called whenever the root has at least one child template,
                    // even when no shape qualified, in which case it receives an empty list.
                    psLinksForPage.trimToSize();
                    getPageLinksListener.gotLinkObjects(psLinksForPage);
                }
            }
            // The root's own feed item, if any, is passed down the whole recursion, so every child
            // without its own data binds to the same item.
            generatedView = generateView(rootConfig.identifier, rootConfig, feedContent.get(template.rootIdentifier), makeNewEachTime);

            // A shape that became a page link leaves the tap to the link.
            for (String linkShape : linkShapes) {
                View shape = generatedView.findViewWithTag(linkShape);
                if (shape != null) shape.setClickable(false);
            }

            // The listener sees the finished tree before it is attached and before any viewDidLoad
            // event has run.
            if (readyListener != null) readyListener.viewsGenerated(generatedView);

            // On a reload that reused views, the root is still attached, so it is added only when
            // it has no parent.
            if (generatedView.getParent() == null && rootView != null) {
                rootView.addView(generatedView); //Add the root view to the rootview
            }

            //Render background image if provided
            if (isPortrait) {
                // URLUtil.isValidUrl rejects null and malformed strings, so a missing image is
                // skipped. Each orientation reads only its own image field, with no fallback to
                // the other orientation.
                if (URLUtil.isValidUrl(rootConfig.portraitBackgroundImage)) {
                    setBackgroundImage(rootConfig.portraitBackgroundImage);
                }
            } else {
                if (URLUtil.isValidUrl(rootConfig.landscapeBackgroundImage)) {
                    setBackgroundImage(rootConfig.landscapeBackgroundImage);
                }
            }

            // Views are added after their children return from recursion, so a parent R with child
            // C gives the stack [C, R]. After the reverse it is [R, C], and popping fires C first
            // and R last: children before parents, in the order they were added.
            if (viewsDidLoad.size() > 0) {
                Collections.reverse(viewsDidLoad);
                while (viewsDidLoad.size() > 0) {
                    View basicView = viewsDidLoad.pop();
                    eventMinion.doEvents(basicView, "viewDidLoad");
                }
            }

            // For example, screenWidth 320 at density 2 gives a root container 640 px wide.
            // rootView must already have layout params for this step to work.
            if (screenWidth != -1 && screenHeight != -1 && isLightBox) {
                //Set the size of render window if special width and height given
                ViewGroup.LayoutParams params = rootView.getLayoutParams();
                params.width = (int) ((screenWidth * screenDensity));
                params.height = (int) ((screenHeight * screenDensity));
                rootView.setLayoutParams(params);
            }

            isReady = true;

            // Because isReady was just set, this fires viewWillAppear on the new root and
            // re-registers the download listener.
            processOnResume();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /***************
     * setBackgroundImage
     * Sets the background image with full bleed if specified in the template.
     **************/
    protected void setBackgroundImage(String imageUrl) {
        // Each call adds another image view at index 0 with MATCH_PARENT size. FIT_CENTER keeps
        // the image's aspect ratio, and the generated root is cleared to transparent so the image
        // shows through it. generatedView must already exist when this is called.
        try {
            NetworkImageView background = new NetworkImageView(fragment.getActivity());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            background.setLayoutParams(params);
            background.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The image view is added first, so it is drawn below the generated root.
            rootView.addView(background, 0);
            ImageLoader imageLoader = RequestQueueSingleton.getInstance().getImageLoader();
            background.setImageUrl(imageUrl,imageLoader);
            generatedView.setBackgroundColor(Color.TRANSPARENT); //root view should not fass up background colour if image is the backgrund
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**********************************
     * generateView()
     * Generates a view hierarchy based on the provided view configuration.
     *
     * @param viewIdentifier    the identifier to assign to this view
     * @param viewConfiguration the view configuration containing the properties for this view
     **********************************/
    public View generateView(String viewIdentifier, ViewConfiguration viewConfiguration, FeedContent itemData, boolean makeNewEachTime) {
        // Returns the configured view, or null when rootView is null or a step throws. The item
        // data is recorded under the identifier before anything else, so state application further
        // down can find it.
        try {
            //Set the view feed content
            if (itemData != null) feedContent.put(viewIdentifier, itemData);

            if (rootView != null) {
                //Check if this configuration already exists in the hierarchy
                View basicView = rootView.findViewWithTag(viewIdentifier);

                //--- Set the position for this view---
                LayoutConfiguration layoutConfiguration;
                // Uses the current orientation's layout, falling back to the other orientation's.
                // For example, in landscape a view with only a portrait layout uses that portrait
                // layout.
                if(isPortrait) {
                    layoutConfiguration = viewConfiguration.portraitConfiguration;
                } else {
                    layoutConfiguration = viewConfiguration.landscapeConfiguration;
                }

                if(layoutConfiguration == null) {
                    if (!isPortrait) {
                        layoutConfiguration = viewConfiguration.portraitConfiguration;
                    } else {
                        layoutConfiguration = viewConfiguration.landscapeConfiguration;
                    }
                }

                // States are chosen with the same fallback as the layout. Only this states map's
                // default state is read below to detect horizontal scrolling.
                HashMap<String, State> states;
                if (isPortrait) {
                    states = viewConfiguration.portraitStates;
                } else {
                    states = viewConfiguration.landscapeStates;
                }

                if(states == null) {
                    if (isPortrait) {
                        states = viewConfiguration.landscapeStates;
                    } else {
                        states = viewConfiguration.portraitStates;
                    }
                }

                // Set from the default state's "scrollHorizontally" binding. It matters only for
                // PSLScrollView, which then gets the PSLScrollViewHorizontal component.
                boolean isHorizontalScroller = false;

                //Check if we're a horizontal scroller
                if(states != null) {
                    State defaultState = states.get("default");
                    if (defaultState != null) {
                        String scrollState = defaultState.bindings.get("scrollHorizontally");
                        if (scrollState != null) {
                            isHorizontalScroller = Boolean.parseBoolean(scrollState);
                        }
                    }
                }

                // An existing view with this tag is reused unless a fresh one is requested. For
                // example, a PSLScrollView with children keeps its own type, or becomes
                // PSLScrollViewHorizontal when its binding says so, while any other type with
                // children becomes a PSLViewController.
                if (basicView == null || makeNewEachTime) {
                    // Any configuration with child views becomes a PSLViewController container,
                    // unless it is a scroll view, which keeps its own type.
                    if (viewConfiguration.childViews != null && viewConfiguration.childViews.size() > 0
                            && !viewConfiguration.type.equals("PSLScrollView") && !viewConfiguration.type.equals("PSLScrollViewHorizontal")) {
                        basicView = objectMinion.getComponentForType("PSLViewController", layoutConfiguration);
                    } else if(isHorizontalScroller && viewConfiguration.type.equals("PSLScrollView")) {
                        basicView = objectMinion.getComponentForType("PSLScrollViewHorizontal", layoutConfiguration);
                    } else {
                        basicView = objectMinion.getComponentForType(viewConfiguration.type, layoutConfiguration);
                    }
                    // The identifier tag is the key every later findViewWithTag lookup relies on,
                    // including child retagging in updateView.
                    basicView.setTag(viewIdentifier);
                }

                // Size is rounded and margins are truncated after scaling. For example, width 160
                // with zoom 1.5 and density 2 gives 480 px, and x 10 gives a left margin of 30 px.
                // The view is placed absolutely through top and left margins.
                Position position = layoutConfiguration.position;

                //Set the child screen params
                int width = (int) Math.round(position.width * zoom * screenDensity);
                int height = (int) Math.round(position.height * zoom * screenDensity);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);

                params.topMargin = (int) (position.y * zoom * screenDensity);
                params.leftMargin = (int) (position.x * zoom * screenDensity);

                //Set the layout configuration
                basicView.setLayoutParams(params);

                //Set the padding
                if (layoutConfiguration.padding != null) {
                    // Border widths are added to the padding so content sits inside the borders.
                    // For example, padding.left 5 plus a leftBorder width of 2 at zoom 1 and
                    // density 2 gives 14 px. A view with borders but no padding object gets no
                    // padding at all.
                    Padding padding = layoutConfiguration.padding;
                    int leftOffset = 0;
                    if (layoutConfiguration.leftBorder != null)
                        leftOffset = layoutConfiguration.leftBorder.width;
                    int rightOffset = 0;
                    if (layoutConfiguration.rightBorder != null)
                        rightOffset = layoutConfiguration.rightBorder.width;
                    int topOffset = 0;
                    if (layoutConfiguration.topBorder != null)
                        topOffset = layoutConfiguration.topBorder.width;
                    int bottomOffset = 0;
                    if (layoutConfiguration.bottomBorder != null)
                        bottomOffset = layoutConfiguration.bottomBorder.width;

                    int paddingLeft = (int) ((padding.left + leftOffset) * zoom * screenDensity);
                    int paddingTop = (int) ((padding.top + topOffset) * zoom * screenDensity);
                    int paddingRight = (int) ((padding.right + rightOffset) * zoom * screenDensity);
                    int paddingBottom = (int) ((padding.bottom + bottomOffset) * zoom * screenDensity);

                    basicView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                }

                // A configuration with childViews must produce a ViewGroup. For scroll types,
                // children go into a single inner LinearLayout: vertical for PSLScrollView, and
                // the default horizontal orientation otherwise. An existing inner layout is reused
                // and emptied; when the child count isn't exactly one, a new layout is created.
                if (viewConfiguration.childViews != null && viewConfiguration.childViews.size() > 0) {
                    ViewGroup parent = (ViewGroup) basicView;

                    if (viewConfiguration.type.equals("PSLScrollView") ||
                            viewConfiguration.type.equals("PSLScrollViewHorizontal")) {

                        LinearLayout linearLayout;

                        if (parent.getChildCount() != 1) {
                            linearLayout = new LinearLayout(basicView.getContext());

                            if (viewConfiguration.type.equals("PSLScrollView")) {
                                linearLayout.setOrientation(LinearLayout.VERTICAL);
                                linearLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                            } else {
                                linearLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
                            }

                            parent.addView(linearLayout);
                        } else {
                            linearLayout = (LinearLayout) parent.getChildAt(0);
                            if (linearLayout.getChildCount() > 0) {
                                linearLayout.removeAllViews();
                            }
                        }
                        parent = linearLayout;
                    }

                    // Children are built in childViews order, and each inherits the row suffix
                    // from the first underscore on. For example, parent "cell_3" with child
                    // "title" gives "title_3". Names missing from childTemplates are skipped, and
                    // reused children that already have a parent aren't added twice.
                    for (String identifier : viewConfiguration.childViews) {
                        ViewConfiguration childViewConfiguration = viewConfiguration.childTemplates.get(identifier);
                        if(childViewConfiguration != null) {
                            String childIdentifier = childViewConfiguration.identifier;
                            if(viewIdentifier.contains("_")) {
                                childIdentifier += viewIdentifier.substring(viewIdentifier.indexOf("_"));
                            }
                            View childView = generateView(childIdentifier, childViewConfiguration, itemData, makeNewEachTime);
                            if (childView != null && childView.getParent() == null)
                                parent.addView(childView);
                        }
                    }
                }

                // For example, a view marked PORTRAIT shown in landscape becomes GONE.
                // TabViewWidget views are exempt and always become visible, and anything visible
                // in both orientations is reset to VISIBLE in case it was reused.
                if (viewConfiguration.visiblity != Consts.ORIENTATION_VISIBILITY.BOTH && !(basicView instanceof TabViewWidget)) {
                    if (isPortrait && viewConfiguration.visiblity != Consts.ORIENTATION_VISIBILITY.PORTRAIT)
                        basicView.setVisibility(View.GONE);
                    else if (!isPortrait && viewConfiguration.visiblity != Consts.ORIENTATION_VISIBILITY.LANDSCAPE)
                        basicView.setVisibility(View.GONE);
                    else
                        basicView.setVisibility(View.VISIBLE);
                } else
                    basicView.setVisibility(View.VISIBLE); //Set visible just in case this is a recycled view

                //Check to see if we need to keep a record of this view configuration. We may have already received some child views.
                if (!viewConfigurations.containsKey(viewIdentifier) && !uniqueConfigurations.containsKey(viewIdentifier)) {
                    // Only the first clone for an identifier is kept, so later regenerations of
                    // "title_3" reuse the copy that was made first.
                    uniqueConfigurations.put(viewIdentifier, viewConfiguration.clone());
                }


                //Construct events if we have any, on this row's own copy of a shared cell template
                if (viewConfiguration.events != null) {
                    //-- Add events for this view --
                    ViewConfiguration rowConfiguration = uniqueConfigurations.get(viewIdentifier);
                    // For a top-level identifier with no cached copy, this falls back to the
                    // shared configuration itself.
                    eventMinion.parseEvents(rowConfiguration != null ? rowConfiguration : viewConfiguration, basicView, viewIdentifier, itemData);
                }

                //Add any tabs if this is a TabViewWidget type
                if (viewConfiguration.tabs != null && basicView instanceof TabViewWidget) {
                    // Tabs are added in template order on every pass that reaches this view.
                    TabViewWidget tabViewWidget = (TabViewWidget) basicView;
                    for (Tab tab : viewConfiguration.tabs) {
                        tabViewWidget.addTab(tab);
                    }
                }

                //Apply default state and set elements with their respective states
                HashMap<String, State> currentStateMap;
                // The same orientation fallback as above. Purchase and download checks below run
                // only when some states map exists.
                if (isPortrait) {
                    currentStateMap = viewConfiguration.portraitStates;
                } else {
                    currentStateMap = viewConfiguration.landscapeStates;
                }
                
                if(currentStateMap == null) {
                    if(!isPortrait)
                        currentStateMap = viewConfiguration.portraitStates;
                    else
                        currentStateMap = viewConfiguration.landscapeStates;
                }

                if(currentStateMap != null) {

                    //If default global state has been set, apply to all elements
                    if(StaticUtils.isNotEmptyOrNull(fragment.application.defaultState) && !chosenStates.containsKey(viewIdentifier)) {
                        // The application's global default state is applied only to views that
                        // have no chosen state yet.
                        stateMinion.updateView(viewIdentifier,fragment.application.defaultState);
                    }

                    // The checks use the top-level configuration when there is one, and otherwise
                    // the per-identifier copy.
                    ViewConfiguration currentViewConfiguration = viewConfigurations.get(viewIdentifier);
                    if(currentViewConfiguration == null) currentViewConfiguration = uniqueConfigurations.get(viewIdentifier);

                    //Check if we've purchased this, otherwise download progress etc
                    checkPurchased(basicView,currentViewConfiguration,itemData);
                    checkDownloaded(basicView,currentViewConfiguration,itemData);
                }

                //Check if we have any additional content to apply state changes for this view
                updateFeedContent(viewIdentifier, viewConfiguration, basicView, itemData);

                // The state applied above shows the view again: an orientation-restricted view stays
                // hidden in the other orientation.
                if (viewConfiguration.visiblity != Consts.ORIENTATION_VISIBILITY.BOTH && !(basicView instanceof TabViewWidget)
                        && viewConfiguration.visiblity != (isPortrait ? Consts.ORIENTATION_VISIBILITY.PORTRAIT : Consts.ORIENTATION_VISIBILITY.LANDSCAPE))
                    basicView.setVisibility(View.GONE);

                //If viewDidLoad event has been found, push to stack so it can be executed on the end of template setup
                if(viewConfiguration.events != null && viewConfiguration.events.containsKey("viewDidLoad")) {
                    if(!viewsDidLoad.contains(basicView))
                        viewsDidLoad.add(basicView);
                }

                return basicView;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Checks whether this element is purchased. If so, update the target so it shows appropriately.
     * @param basicView
     * @param currentViewConfiguration
     * @param itemData
     */
    protected void checkPurchased(View basicView, ViewConfiguration currentViewConfiguration, FeedContent itemData) {
        try {
            // With item data, only the feed's "state" value counts, compared ignoring case.
            // Without item data, every event's params are scanned for downloadIdentifier. The
            // break leaves only the params loop, so a later event carrying the key replaces an
            // earlier one.
            String identifier = (String)basicView.getTag();
            if(itemData != null) {
                //Compare if state is set to "purchased" in the feed
                String state = itemData.strings.get("state");
                if(state != null) {
                    if(state.equalsIgnoreCase("purchased")) {
                        stateMinion.updateView(identifier,"purchased");
                    }
                }
            } else {
                //Check if this view has an event with a downloadIdentifier
                String downloadIdentifier = "";
                if(currentViewConfiguration.events != null) {
                    Set<Map.Entry<String,ArrayList<Event>>> entrySet = currentViewConfiguration.events.entrySet();
                    for (Map.Entry<String,ArrayList<Event>> events : entrySet) {
                        ArrayList<Event> eventsList = events.getValue();
                        for (Event event : eventsList) {
                            if(event.params != null) {
                                Set<Map.Entry<String,String>> paramsEntrySet = event.params.entrySet();
                                for (Map.Entry<String,String> entry : paramsEntrySet) {
                                    if(entry.getKey().equals("downloadIdentifier")) {
                                        downloadIdentifier = entry.getValue();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // An empty identifier means no event carried one, so access isn't checked and the
                // view keeps its current state.
                if(!downloadIdentifier.equals("")) {
                    boolean isPurchased = fragment.application.isAccessAllowed(null,downloadIdentifier);
                    if(isPurchased) {
                        stateMinion.updateView(identifier,"purchased");
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks whether this element is being currently downloaded or downloaded.
     * @param basicView
     * @param currentViewConfiguration
     * @param itemData
     */
    protected void checkDownloaded(View basicView, ViewConfiguration currentViewConfiguration, FeedContent itemData) {
        try {
            // The identifier comes from the DownloadComplete event. A value wrapped in percent
            // signs names a feed key; for example, "%editionguid%" reads
            // itemData.strings.get("editionguid"). Without item data, the wrapped text is used as
            // it stands.
            String downloadIdentifier = eventMinion.getEventParam(currentViewConfiguration, "DownloadComplete", "downloadIdentifier");
            if(!downloadIdentifier.equals("")) {
                if (downloadIdentifier.startsWith("%") && downloadIdentifier.endsWith("%")) {
                    //Get feed item target dynamic download identifier
                    if(itemData != null) {
                        downloadIdentifier = itemData.strings.get(downloadIdentifier.replace("%", ""));
                    }
                }

                boolean isDownloaded = downloadMinion.isDownloadedTarget(downloadIdentifier);
                boolean isDownloading = downloadMinion.isDownloadingTarget(downloadIdentifier);

                // Downloaded takes precedence over downloading. Each target registered for the
                // identifier gets the matching state and then the event of the same name, in the
                // order the minion's map lists them.
                if(isDownloaded) {
                    ArrayList<String> targets = downloadMinion.downloadViewMap.get(downloadIdentifier);
                    if(targets != null) {
                        for (String target : targets) {
                            stateMinion.updateView(target, "downloaded");
                            View targetView = rootView.findViewWithTag(target);
                            eventMinion.doEvents(targetView,"downloaded");
                        }
                    }
                } else if(isDownloading) {
                    ArrayList<String> targets = downloadMinion.progressViewMap.get(downloadIdentifier);
                    if(targets != null) {
                        for (String target : targets) {
                            stateMinion.updateView(target, "downloading");
                            View targetView = rootView.findViewWithTag(target);
                            eventMinion.doEvents(targetView,"downloading");
                        }
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /*****************************
     * updateFeedContent()
     * Updates the view content with the supplied feed content.
     * @param viewIdentifier
     * @param viewConfiguration
     ****************************/
    public void updateFeedContent(String viewIdentifier, final ViewConfiguration viewConfiguration, View basicView, final FeedContent itemData) {
        try {
            // The state comes from chosenStates, or "default" when there is none. Data loading
            // happens only when that state resolves, and only for a PuzzleView or a configuration
            // that has dataUrl, dataRootPath and childTemplates all set.
            String chosenStateName = chosenStates.get(viewIdentifier);
            if (chosenStateName == null) {
                chosenStateName = "default";
            }

            State chosenState = stateMinion.getChosenState(viewConfiguration, chosenStateName);

            if (chosenState != null) {
                //Apply default state if no state already set
                stateMinion.applyState(basicView, chosenState, itemData, viewConfiguration);

                //Check auto populating data
                if (basicView instanceof PuzzleView) {
                    // A PuzzleView takes its content from the state's "url" binding and does not
                    // go through the feed paths.
                    String puzzleUrl = StateMinion.getNamedBinding("url", chosenState);
                    PuzzleView puzzleView = (PuzzleView) basicView;
                    puzzleView.loadPuzzle(puzzleUrl);
                } else if (viewConfiguration.dataUrl != null && viewConfiguration.dataRootPath != null && viewConfiguration.childTemplates != null) {
                    //If no childTemplates - we don't know how to display each row.
                    //this is likely just images / videos etc
                    if (basicView instanceof ScrollView || basicView instanceof HorizontalScrollView) {
                        //For standard scrollviews, we have to fake the child cells from the adapter. Just grab the templates and populate them.
                        loadScrollView(basicView,viewIdentifier,viewConfiguration);
                    } else {
                        if (viewConfiguration.dataUrl.equals("%DOWNLOADS%")) {
                            displayDownloads(viewConfiguration, viewIdentifier, chosenState, basicView);
                        } else if (viewConfiguration.dataUrl.equals("") || viewConfiguration.dataUrl.equals("http://")) {
                            //No dataurl, if this isnt a scrollview, we dont know how to display each entry.
                            Log.e(TAG, "Error - invalid dataUrl [" + viewConfiguration.dataUrl + "]");
                        } else {
                            feedMinion.downloadFeed(viewConfiguration.dataUrl, viewIdentifier, viewConfiguration, chosenState);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For standard scrollviews, we have to fake the child cells from the adapter. Just grab the template contents
     * and populate them.
     * @param basicView
     * @param viewIdentifier
     * @param viewConfiguration
     */
    protected void loadScrollView(View basicView, String viewIdentifier, ViewConfiguration viewConfiguration) {
        try {
            // Every child template is generated once, with no item data and a fresh view each
            // time, and stacked in the inner layout. The dataUrl itself is not read on this path.
            // Scrolling is reset to the top after the rows are rebuilt.
            int templatesLength = viewConfiguration.childTemplates.size();
            if (templatesLength > 0) {
                //Has to be a horizontal or vertical scroller, fake up the different cells
                ViewGroup scrollView = (ViewGroup) basicView;
                LinearLayout linearLayout;

                // Uses the same inner-layout rule as generateView: reuse and empty a single
                // existing child, and otherwise add a new LinearLayout.
                if (scrollView.getChildCount() != 1) {
                    linearLayout = new LinearLayout(basicView.getContext());
                    if (viewConfiguration.type.equals("PSLScrollView")) {
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    } else {
                        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    scrollView.addView(linearLayout);
                } else {
                    linearLayout = (LinearLayout) scrollView.getChildAt(0);
                    //Check if we have any content to remove
                    if (linearLayout.getChildCount() > 0) {
                        linearLayout.removeAllViews();
                    }
                }

                Set<Map.Entry<String, ViewConfiguration>> entrySet = viewConfiguration.childTemplates.entrySet();
                for (Map.Entry<String, ViewConfiguration> entry : entrySet) {
                    View generatedView = generateView(entry.getKey(), entry.getValue(), null, true);
                    if (generatedView != null) {
                        linearLayout.addView(generatedView);
                    }
                }
                scrollView.scrollTo(0, 0);
            }
        } catch(Exception ex)
        {ex.printStackTrace();}
    }

    /**
     * @param viewConfiguration
     * @param viewIdentifier
     * @param chosenState
     * @param basicView
     */
    public void displayDownloads(ViewConfiguration viewConfiguration, String viewIdentifier, State chosenState, View basicView) {
        try {
            // Each stored edition becomes a feed item with fixed keys that cell templates can bind
            // to. When there are no editions, an empty list is still displayed, which clears the
            // view.
            IndexedHashMap<String, PS_EditionModel> downloadedEditions = downloadMinion.editionDataSource.getEditions(true);
            if (downloadedEditions != null) {
                int length = downloadedEditions.size();
                ArrayList<FeedContent> feedContent = new ArrayList<>();
                if (length > 0) {
                    Set<Map.Entry<String,PS_EditionModel>> entrySet = downloadedEditions.entrySet();
                    for (Map.Entry<String,PS_EditionModel> entry : entrySet) {
                        PS_EditionModel edition = entry.getValue();
                        FeedContent editionItem = new FeedContent();
                        editionItem.strings = new HashMap<>();
                        editionItem.strings.put("editionname", edition.name);
                        editionItem.strings.put("editionguid", edition.guid);
                        editionItem.strings.put("publicationguid", edition.pubGuid);
                        editionItem.strings.put("publicationname", edition.pubName);
                        editionItem.strings.put("editiondate", edition.date);
                        editionItem.strings.put("pagecount", Integer.toString(edition.pageCount));

                        // The cover URL resource has {EGUID} and {HEIGHT} placeholders. {HEIGHT}
                        // takes the list view's own layout height in template units; for example,
                        // a height of 300 gives "300".
                        String coverImageUrl = fragment.getString(R.string.urls_editionCover);
                        coverImageUrl = coverImageUrl.replace("{EGUID}", edition.guid);

                        LayoutConfiguration layoutConfiguration;
                        if(isPortrait) {
                            layoutConfiguration = viewConfiguration.portraitConfiguration;
                        } else {
                            layoutConfiguration = viewConfiguration.landscapeConfiguration;
                        }

                        if(layoutConfiguration == null) {
                            if (!isPortrait) {
                                layoutConfiguration = viewConfiguration.portraitConfiguration;
                            } else {
                                layoutConfiguration = viewConfiguration.landscapeConfiguration;
                            }
                        }

                        coverImageUrl = coverImageUrl.replace("{HEIGHT}", Integer.toString(layoutConfiguration.position.height));
                        editionItem.strings.put("imageurl", coverImageUrl);

                        feedContent.add(editionItem);
                    }
                }
                displayFeedContent(feedContent, viewConfiguration, viewIdentifier, chosenState, basicView);
            } else {
                Log.e(TAG, "Downloads are null");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /************************
     * showProgressDialog()
     * Just show a progress dialog for executing functions.
     ************************/
    public void showProgressDialog(boolean showProgressBar, String title, String message) {
        // One dialog is created and then reused. A null title or message keeps the current text,
        // and "" switches to the built-in downloading text. Nothing is shown unless the fragment
        // is added.
        try {
            //Display progress dialog for downloading if not already created
            if (progressDialog == null && fragment != null && fragment.isAdded()) {
                progressDialog = new ProgressDialog(fragment.getActivity());
                progressDialog.setTitle(title);
                progressDialog.setMessage(message);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(true);
            }

            if (showProgressBar) {
                if (fragment != null && fragment.isAdded()) {
                    if (title != null) {
                        if (title.equals("")) title = fragment.getString(R.string.str_downloading);
                        progressDialog.setTitle(title);
                    }

                    if (message != null) {
                        if (message.equals("")) message = "Downloading...";
                        progressDialog.setMessage(message);
                    }

                    progressDialog.show();
                }
            } else {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**************************************
     * removeProgressView()
     * Removes the progress dialog from the view heirachy (if any).
     * This method should ensure it is safe to call the removeprogress view method
     * from a different thread and ensure this is run on the UI thread.
     **************************************/
    public void removeProgressView() {
        try {
            // Comparing loopers tells whether this call runs on the UI thread. Otherwise the
            // dismissal is posted through the activity, which throws, and is caught, when the
            // fragment has no activity.
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                showProgressDialog(false, "", "");
            } else {
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialog(false, "", "");
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /********************************
     * displayFeedContent
     * Displays the provided feed content on the specified view.
     *
     * @param downloadedFeedContent
     * @param viewConfiguration
     * @param target
     * @param suppliedState
     *******************************/
    public void displayFeedContent(final ArrayList<FeedContent> downloadedFeedContent,
                                   final ViewConfiguration viewConfiguration, String target, final State suppliedState, View theView) {
        try {
            // A view passed in wins. Otherwise the target tag is looked up, and then its part
            // before the first underscore; for example, "list_2" falls back to "list". Only
            // RecyclerView and Spinner targets are filled.
            View basicView;
            if (theView == null && rootView != null) {
                basicView = rootView.findViewWithTag(target);
                if (basicView == null && target.contains("_")) {
                    String tempTarget = target.substring(0, target.indexOf("_"));
                    basicView = rootView.findViewWithTag(tempTarget);
                }
            } else {
                basicView = theView;
            }

            if (basicView instanceof RecyclerView) {
                //Construct the adapter for the provided downloaded content (if any)
                final ContentAdapter adapter = new ContentAdapter();
                adapter.screenDensity = screenDensity;
                adapter.items = downloadedFeedContent;
                adapter.templates = viewConfiguration.childTemplates;
                adapter.viewMaker = this;

                //Create array to hold any non-default views
                final SparseArray<ChildTemplate> nonDefaultTemplates = new SparseArray<>();
                adapter.nonDefaultTemplates = nonDefaultTemplates;

                //Get cell templates
                HashMap<String, ChildTemplate> templates = suppliedState.templates;
                if (templates == null) {
                    HashMap<String, State> alternateStates;
                    if(isPortrait) {
                        alternateStates = viewConfiguration.landscapeStates;
                    } else {
                        alternateStates = viewConfiguration.portraitStates;
                    }

                    if (alternateStates != null) {
                        State alternateState = alternateStates.get(suppliedState.name);
                        if (alternateState != null) {
                            templates = alternateState.templates;
                        }
                    }

                    if(templates == null) {
                        if (!isPortrait) {
                            alternateStates = viewConfiguration.landscapeStates;
                        } else {
                            alternateStates = viewConfiguration.portraitStates;
                        }
                        State alternateState = alternateStates.get("default");
                        if (alternateState != null) {
                            templates = alternateState.templates;
                        }

                        //Nothing left to grasp, get anything
                        if(templates == null) {
                            if (isPortrait) {
                                alternateStates = viewConfiguration.landscapeStates;
                            } else {
                                alternateStates = viewConfiguration.portraitStates;
                            }
                            State fallbackState = alternateStates.get("default");
                            templates = fallbackState.templates;
                        }
                    }
                }

                if (templates != null) {
                    //Find default template
                    Set<Map.Entry<String, ChildTemplate>> entrySet = templates.entrySet();
                    for (Map.Entry<String, ChildTemplate> entry : entrySet) {
                        ChildTemplate childTemplate = entry.getValue();

                        // When several templates are flagged isDefault, the last one iterated
                        // wins.
                        if (childTemplate.isDefault) {
                            adapter.defaultTemplate = childTemplate;
                        }

                        //Apply rules (if any found) to the rows
                        if (childTemplate.rules != null && childTemplate.rules.size() > 0) {
                            // Each rule is evaluated once per row with $ROW replaced by the row
                            // index, and a result of 1 counts as a match. Matches alternate: a row
                            // matched once gets the template, a second match removes it, and a
                            // third match adds it back.
                            for (String rule : childTemplate.rules) {
                                final int length = downloadedFeedContent.size();

                                for (int i = 0; i < length; i++) {
                                    String testRule = rule.replace("$ROW", Integer.toString(i));
                                    if (new Expression(testRule).eval().intValue() == 1) {
                                        //Set this as a non-default view and note its original position
                                        if (nonDefaultTemplates.get(i) == null)
                                            nonDefaultTemplates.append(i, childTemplate);
                                        else
                                            nonDefaultTemplates.remove(i); //A row matched by more than one rule falls back to the default template
                                    }
                                }
                            }
                        }
                    }

                    //Catchall for when no top level default is set but state has template children
                    if (adapter.defaultTemplate == null) {
                        // templates is a HashMap, so "first" here means first in its iteration
                        // order, not first in the template.
                        adapter.defaultTemplate = templates.entrySet().iterator().next().getValue(); //Just grab the first item
                    }

                    //Set up the type map so the recycler view knows which templates match which row
                    if (adapter.templates.size() > 1) {
                        // Type 0 is the default template; the others get indices in the order rows
                        // first use them. For example, if rows 1 and 3 use template B and row 2
                        // uses C, the ids are [default, B, C] and the map is {1:1, 2:2, 3:1}. Rows
                        // without a non-default template get no entry and are logged.
                        SparseIntArray typeMap = new SparseIntArray();

                        final int length = adapter.items.size();
                        ArrayList<String> existingIds = new ArrayList<>();
                        existingIds.add(adapter.defaultTemplate.id);

                        for (int i = 0; i < length; i++) {
                            ChildTemplate selectedTemplate = nonDefaultTemplates.get(i);
                            if (selectedTemplate != null) {
                                if(!existingIds.contains(selectedTemplate.id)) {
                                    existingIds.add(selectedTemplate.id);
                                }
                                int templateIndex = existingIds.indexOf(selectedTemplate.id);
                                typeMap.put(i, templateIndex);
                            } else {
                                Log.e(TAG,"Error - selectedTemplate not available for ["+Integer.toString(i)+"]");
                            }
                        }
                        adapter.typeMap = typeMap;
                    }

                    //Set the generated view to the adapter
                    final RecyclerView recyclerView = (RecyclerView) basicView;

                    //Generate the views, we need this for preloading for sizes
                    final int length = adapter.items.size();
                    // Each row's cell is generated as "<cellId>_<row>", for example "cell_0",
                    // which registers its configuration copy and feed item. The returned views are
                    // not attached here.
                    for (int i = 0; i < length; i++) {
                        ChildTemplate selectedTemplate = nonDefaultTemplates.get(i);
                        if (selectedTemplate == null)
                            selectedTemplate = adapter.defaultTemplate;

                        ViewConfiguration cellViewConfiguration = adapter.templates.get(selectedTemplate.id);
                        String identifier = cellViewConfiguration.identifier + "_" + Integer.toString(i);

                        FeedContent feedContent = downloadedFeedContent.get(i);
                        generateView(identifier, cellViewConfiguration, feedContent, true);
                    }

                    // The listener waits until the list has a non-zero measured size, relays it
                    // out once, and then removes itself. Before Jelly Bean only the older
                    // removeGlobalOnLayoutListener name exists. The listener is registered before
                    // the adapter is set.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @SuppressLint("NewApi")
                            @Override
                            public void onGlobalLayout() {
                                //Check incase of hidden scrollview
                                if (recyclerView.getMeasuredWidth() != 0 && recyclerView.getMeasuredHeight() != 0) {
                                    relayoutRecyclerView(recyclerView, viewConfiguration, suppliedState);
                                    recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }
                            }
                        });
                    } else {
                        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                //Check incase of hidden scrollview
                                if (recyclerView.getMeasuredWidth() != 0 && recyclerView.getMeasuredHeight() != 0) {
                                    relayoutRecyclerView(recyclerView, viewConfiguration, suppliedState);
                                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            }
                        });
                    }

                    recyclerView.setAdapter(adapter);
                } else {
                    Log.e(TAG, "Error - no templates available");
                }
            } else if (basicView instanceof Spinner) {
                // Each item's "Name" string becomes a row. The full items are kept per target so
                // submitFormEvent can check that this spinner has content.
                final ArrayList<String> adapterContent = new ArrayList<>();

                for (final FeedContent feedContent : downloadedFeedContent) {
                    final HashMap<String, String> strings = feedContent.strings;
                    adapterContent.add(strings.get("Name"));
                }

                adapterFeedContent.put(target, downloadedFeedContent); //Store this here for form purposes

                final ArrayAdapter<String> adapter = new ArrayAdapter<>(basicView.getContext(), android.R.layout.simple_list_item_1, adapterContent);
                final Spinner spinner = (Spinner) basicView;

                final NothingSelectedSpinnerAdapter nothingSelectedSpinnerAdapter = new NothingSelectedSpinnerAdapter(adapter, R.layout.spinner_row_nothing_selected, fragment.application);
                spinner.setAdapter(nothingSelectedSpinnerAdapter);

                // The placeholder comes from the placeHolder binding, then dataCaptureField, and
                // finally the app's "choose" string resource when both are empty.
                if (suppliedState != null) {
                    //Set nothing selected formatting
                    nothingSelectedSpinnerAdapter.nothingSelectedText = StateMinion.getNamedBinding("placeHolder", suppliedState);
                    if(nothingSelectedSpinnerAdapter.nothingSelectedText.equals("")) {
                        nothingSelectedSpinnerAdapter.nothingSelectedText = StateMinion.getNamedBinding("dataCaptureField", suppliedState);
                    }
                    final String textColour = StateMinion.getNamedBinding("textColor", suppliedState);

                    //Set the text colour if supplied
                    if (!textColour.equals("")) {
                        try {
                            int parsedTextColour = Color.parseColor(textColour);
                            nothingSelectedSpinnerAdapter.nothingSelectedTextColour = parsedTextColour;
                        } catch (IllegalArgumentException e) {
                            Log.e(TAG, "Invalid text colour: [" + textColour + "]");
                        }
                    }

                    //Set the textsize here
                    final String textSize = StateMinion.getNamedBinding("textSize", suppliedState);
                    if(StaticUtils.isNotEmptyOrNull(textSize)) {
                        float textSizeF = Float.parseFloat(textSize) * screenDensity;
                        if (basicView instanceof TextView) {
                            ((TextView) basicView).setTextSize(textSizeF);
                        }
                    }

                    String fontName = StateMinion.getNamedBinding("font", suppliedState);
                    String fontUrl = StateMinion.getNamedBinding("fontURL", suppliedState);

                    //Only load if custom font or Arial
                    if (fontName.contains("Arial") || !fontName.equals("") && !fontUrl.equals("")) {
                        FontsMinion.loadFont(spinner, fontName, fontUrl);
                    }
                }

                if(nothingSelectedSpinnerAdapter.nothingSelectedText.equals("")) {
                    nothingSelectedSpinnerAdapter.nothingSelectedText = fragment.getString(R.string.placeholder_spinner_choose);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs even after a failure, so a pending event chain continues whatever happened to
            // the content.
            eventMinion.popEventBubble(); //Complete any event bubbles which have now completed.
        }

        // Runs after the finally block, so a progress dialog left open by the feed request is
        // closed on every path that doesn't throw past the catch.
        showProgressDialog(false, "", "");
    }

    /**
     * Re-layouts a recycler view so that the number of rows are appropriately aligned vertically or horizontally
     * based on the provided bindings.
     *
     * @param recyclerView
     * @param viewConfiguration
     * @param suppliedState
     */
    protected void relayoutRecyclerView(RecyclerView recyclerView, ViewConfiguration viewConfiguration, State suppliedState) {
        try {
            // Bindings set the scroll direction: "minimumLineSpacing" fills interItemSp and
            // "minimumInteritemSpacing" fills lineSp. PSLTableView gets a plain linear list; every
            // other type gets a grid whose span count is measured from the cell sizes.
            boolean isHorizontalScoller = false;
            int interItemSp = 0;
            int lineSp = 0;
            HashMap<String, String> bindings = stateMinion.compileBindings(viewConfiguration, suppliedState);
            if (bindings != null) {
                //Apply bindings
                String value = bindings.get("scrollHorizontally");
                if (value != null) {
                    isHorizontalScoller = Boolean.parseBoolean(value);
                }

                value = bindings.get("minimumLineSpacing");
                if (value != null) {
                    interItemSp = Integer.parseInt(value);
                }

                value = bindings.get("minimumInteritemSpacing");
                if (value != null) {
                    lineSp = Integer.parseInt(value);
                }
            }

            LinearLayoutManager layoutManager;
            if (!viewConfiguration.type.equalsIgnoreCase("PSLTableView")) {
                ContentAdapter adapter = (ContentAdapter) recyclerView.getAdapter();
                int totalCount = 0;

                int colRowNo = 0;
                int listLength = adapter.getItemCount();

                //Counts for padding
                int padTop = recyclerView.getPaddingTop();
                int padBottom = recyclerView.getPaddingBottom();
                int padLeft = recyclerView.getPaddingLeft();
                int padRight = recyclerView.getPaddingRight();

                //Current width and height
                int currentWidth = recyclerView.getMeasuredWidth();
                int currentHeight = recyclerView.getMeasuredHeight();

                //Loop through children and work out number of children to apply as rows and columns
                for (int i = 0; i <= listLength; i++) {
                    ChildTemplate selectedTemplate;
                    if (adapter.nonDefaultTemplates.get(i) != null)
                        selectedTemplate = adapter.nonDefaultTemplates.get(i);
                    else
                        selectedTemplate = adapter.defaultTemplate;

                    // Each row is measured with its own template, default or rule-selected, scaled
                    // by zoom and density in the same way as generateView.
                    ViewConfiguration childViewConfiguration = adapter.templates.get(selectedTemplate.id);
                    LayoutConfiguration layoutConfiguration;
                    if(isPortrait) {
                        layoutConfiguration = childViewConfiguration.portraitConfiguration;
                    } else {
                        layoutConfiguration = childViewConfiguration.landscapeConfiguration;
                    }
                    if(layoutConfiguration == null) {
                        layoutConfiguration = isPortrait ? childViewConfiguration.landscapeConfiguration : childViewConfiguration.portraitConfiguration;
                    }

                    Position position = layoutConfiguration.position;
                    int height = (int) (position.height * zoom * screenDensity);
                    int width = (int) (position.width * zoom * screenDensity);

                    if (!isHorizontalScoller) {
                        int toAdd = width + interItemSp;

                        // A cell wider than the list counts as exactly the list's width, so one
                        // oversized cell still fits a single column.
                        if (width > currentWidth) {
                            toAdd = currentWidth; //Set width max to width of layout
                        }

                        totalCount += toAdd;

                        if (totalCount + padLeft + padRight> currentWidth) {
                            colRowNo = i;
                            totalCount = totalCount - (toAdd + interItemSp); //Take off the intersize + final toAdd (too big)
                            break;
                        }
                    } else {
                        // In horizontal mode the same count runs over heights, so the span count
                        // becomes the number of rows.
                        int toAdd = height + lineSp;

                        if(height > currentHeight) {
                            toAdd = currentHeight; //Set height max to height of layout
                        }

                        totalCount += toAdd;

                        if (totalCount + padTop + padBottom > currentHeight) {
                            colRowNo = i;
                            totalCount = totalCount - (toAdd + lineSp);
                            break;
                        }
                    }
                }

                //Create a new item decoration object with the new values, replacing any previous one.
                SpacesItemDecoration spaces = recyclerDecorations.get(recyclerView);
                // Decorations are tracked per RecyclerView instance, so each relayout replaces the
                // previous spacing instead of adding another.
                if(spaces != null) recyclerView.removeItemDecoration(spaces);
                spaces = new SpacesItemDecoration(interItemSp, lineSp);
                recyclerView.addItemDecoration(spaces);
                recyclerDecorations.put(recyclerView, spaces);

                if (colRowNo < 1) colRowNo = 1; //If we haven't had any children break out of current width, just set to one column / row.

                layoutManager = new GridLayoutManager(rootView.getContext(), colRowNo);
            } else {
                layoutManager = new LinearLayoutManager(rootView.getContext());
            }

            // GridLayoutManager extends LinearLayoutManager, so one orientation call covers both
            // kinds of layout.
            if(isHorizontalScoller) {
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            } else {
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            }

            recyclerView.setLayoutManager(layoutManager);
            // Rebinding and scrolling back to the first item happen only when there are items.
            if (recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() > 0) {
                recyclerView.getAdapter().notifyDataSetChanged();
                recyclerView.smoothScrollToPosition(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * updateView() updates a specific view with correct state and feed content
     * This method is used when updating individual cell states where we don't want to generate an entire view hierarchy.
     *
     * @param generatedView     The view that has been generated
     * @param viewConfiguration The viewConfiguration for this view (if any)
     * @param position          the position of this view in the stack (if any)
     * @param itemData          the FeedContent item for this view
     */
    public synchronized void updateView(final View generatedView, final ViewConfiguration viewConfiguration, int position, final FeedContent itemData) {
        try {
            // Rebinds one existing view and its subtree to a row. The state is the chosen one or
            // the application's global default. The method is synchronized on this instance, and
            // its recursion re-enters the same lock, which is allowed.
            String identifier = (String) generatedView.getTag();

            if (viewConfiguration != null) {
                State viewState;

                if (chosenStates.containsKey(identifier)) {
                    viewState = stateMinion.getChosenState(viewConfiguration, chosenStates.get(identifier));
                } else {
                    viewState = stateMinion.getChosenState(viewConfiguration, fragment.application.defaultState);
                }

                // Off the UI thread, applyState is posted to the UI thread's handler.
                if(Looper.getMainLooper().equals(Looper.myLooper())) {
                    stateMinion.applyState(generatedView,viewState,itemData,viewConfiguration);
                } else {
                    final State state = viewState;
                    Runnable updateRunner = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (stateMinion != null) {
                                    stateMinion.applyState(generatedView, state, itemData, viewConfiguration);
                                }
                            } catch(Exception ex) {ex.printStackTrace();}
                        }
                    };
                    handler.post(updateRunner);
                }

                //Update the child views with this position's identifiers
                if (generatedView instanceof ViewGroup && !(generatedView instanceof ProgressBarTextView)) {
                    ViewGroup viewGroup = (ViewGroup) generatedView;
                    int childCount = viewGroup.getChildCount();
                    if (childCount > 0) {
                        for (int i = 0; i < childCount; i++) {
                            View childView = viewGroup.getChildAt(i);

                            if (childView.getTag() != null) {
                                String childIdentifier = (String) childView.getTag();

                                //TODO: Is this needed
                                if(identifier.contains("_") && position != -1) {
                                    // For example, a child tagged "title_2", under parent "cell_5"
                                    // with position 5, becomes "title_5". Without an underscore in
                                    // the parent tag, or with position -1, the tag is kept.
                                    childIdentifier = childIdentifier.split("_")[0] + "_" + Integer.toString(position);
                                }
                                childView.setTag(childIdentifier);
                                ViewConfiguration childViewConfiguration = uniqueConfigurations.get(childIdentifier);
                                if (childViewConfiguration == null) {
                                    // If no configuration is cached, a copy of the child's configuration
                                    // is taken from the parent's templates by base identifier and
                                    // cached for later rebinds.
                                    childViewConfiguration = viewConfiguration.childTemplates.get(childIdentifier.split("_")[0]);
                                    if (childViewConfiguration != null) childViewConfiguration = childViewConfiguration.clone();
                                    uniqueConfigurations.put(childIdentifier, childViewConfiguration);
                                }
                                // The same position and item are passed down, so the whole cell
                                // subtree binds to one row.
                                updateView(childView, childViewConfiguration, position, itemData);
                            } else {
                                updateView(childView, null, position, itemData);
                            }
                        }
                    }
                } else {
                    //Set the feed content for this view
                    feedContent.put(identifier, itemData);
                }

                // Events are parsed on this row's own copy of the shared cell template.
                if (viewConfiguration.events != null && viewConfiguration.events.size() > 0) {
                    // The copy is made on first need and reused afterwards, so each row
                    // identifier's events bind to that row's own copy.
                    ViewConfiguration rowConfiguration = uniqueConfigurations.get(identifier);
                    if (rowConfiguration == null) uniqueConfigurations.put(identifier, rowConfiguration = viewConfiguration.clone());
                    eventMinion.parseEvents(rowConfiguration, generatedView, identifier, itemData);
                }

                //Check for any custom download targets
                checkDownloaded(generatedView,viewConfiguration,itemData);
            } else {
                // Without a configuration, only groups recurse, resolving each child by tag from
                // the top-level map and then the per-identifier copies. A leaf with no
                // configuration is left as it is.
                if (generatedView instanceof ViewGroup && !(generatedView instanceof ProgressBarTextView)) {
                    Log.e(TAG,"ViewConfig is null - "+generatedView.getClass().getSimpleName());
                    ViewGroup viewGroup = (ViewGroup) generatedView;
                    int childCount = viewGroup.getChildCount();
                    if (childCount > 0) {
                        ViewConfiguration childViewConfiguration;
                        for (int i = 0; i < childCount; i++) {
                            View childView = viewGroup.getChildAt(i);
                            String childIdentifier = (String) childView.getTag();
                            childViewConfiguration = viewConfigurations.get(childIdentifier);
                            if (childViewConfiguration == null) {
                                childViewConfiguration = uniqueConfigurations.get(childIdentifier);
                            }
                            updateView(childView, childViewConfiguration, position, itemData);
                        }
                    }
                }
            }
        } catch(Exception ex) {ex.printStackTrace();}
    }

    /*****************************
     * processOnResume()
     * Carry out any reqiured operations on resume.
     ****************************/
    public void processOnResume() {
        // viewWillAppear fires only once a load has finished. The download listener is
        // re-registered on every call, ready or not.
        try {
            //Carry out viewWillAppear events
            if (isReady) {
                eventMinion.doEvents(generatedView, "viewWillAppear");
            }
            downloadMinion.setListener(); //Set the listener just in case we didnt pause downloads
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /*************************************************
     * toggleVisibility()
     * toggles the visibility of a view with the specified identifier
     ************************************************/
    public void toggleVisibility(String componentId, View view) {
        // ReaderView subtrees are skipped entirely, and groups themselves are never toggled, only
        // leaves. A leaf with a string tag that differs from componentId flips between VISIBLE and
        // INVISIBLE, and a GONE leaf becomes VISIBLE. INVISIBLE keeps the view's space in the
        // layout.
        try {
            if (!(view instanceof ReaderView)) {
                if (view instanceof ViewGroup) {
                    final ViewGroup viewGroup = (ViewGroup) view;
                    final int length = viewGroup.getChildCount();
                    for (int i = 0; i < length; i++) {
                        View basicView = viewGroup.getChildAt(i);
                        toggleVisibility(componentId, basicView);
                    }
                } else {
                    //For now, safe to ignore progress views
                    if (!(view.getId() == R.id.readerFragment_progressBar)) {
                        Object tag = view.getTag();
                        if (tag != null && tag instanceof String) {
                            String identifier = (String) tag;
                            if (!identifier.equals(componentId)) {
                                if (view.getVisibility() == View.VISIBLE) {
                                    view.setVisibility(View.INVISIBLE);
                                } else {
                                    view.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Events returned in the "eventsBundle" extra are queued as bubbles on the view and
     * configuration named by their "target" param, and then processed in one pass. Events without
     * a target are dropped. A null intent throws, and the catch ends the method.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Bundle extras = data.getExtras();
            if (extras != null) {
                ArrayList<Event> eventsFromPacket = (ArrayList<Event>) extras.get("eventsBundle");
                for (Event event : eventsFromPacket) {
                    if (event.params != null) {
                        String targetId = null;
                        Set<Map.Entry<String,String>> entrySet = event.params.entrySet();
                        for (Map.Entry<String,String> entry : entrySet) {
                            if(entry.getKey().equals("target")) {
                                targetId = entry.getValue();
                                break;
                            }
                        }
                        if (targetId != null) {
                            View targetView = rootView.findViewWithTag(targetId);
                            ViewConfiguration viewConfiguration = viewConfigurations.get(targetId);
                            if (viewConfiguration == null) {
                                viewConfiguration = uniqueConfigurations.get(targetId);
                            }

                            EventBubble eventBubble = new EventBubble();
                            eventBubble.event = event;
                            eventBubble.view = targetView;
                            eventBubble.identifier = targetId;
                            eventBubble.viewConfiguration = viewConfiguration;
                            eventMinion.eventBubbles.add(eventBubble);
                        }
                    }
                }

                //Let the Event Minion process any pending eventBubbles
                eventMinion.popEventBubble();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /****************
     * submitFormEvent()
     * Gathers the responses from one or more fields for form submits.
     ***************/
    public void submitFormEvent() {
        // Every registered field is read and validated before anything is sent, so all invalid
        // fields are marked red in one pass. Text comes from any TextView, EditText included, and
        // a spinner's value is read only when its feed content was stored.
        try {
            ArrayList<NameValuePair> params = new ArrayList<>();

            Set<Map.Entry<String,String[]>> entrySet = formFieldViews.entrySet();
            int errorCount = 0;
            for (Map.Entry<String,String[]> entry : entrySet) {
                final String identifier = entry.getKey();
                String paramName = entry.getValue()[0];
                boolean paramOptional = Boolean.parseBoolean(entry.getValue()[1]);
                String backgroundColour = entry.getValue()[2];
                String captureType = entry.getValue()[3];
                String paramValue = "";

                View formView = rootView.findViewWithTag(identifier);
                if (formView instanceof TextView) {
                    TextView textView = (TextView) formView;
                    paramValue = textView.getText().toString();
                } else if (formView instanceof Spinner) {
                    Spinner spinner = (Spinner) formView;
                    ArrayList<FeedContent> spinnerContent = adapterFeedContent.get(identifier);
                    if (spinnerContent != null) {
                        String selectedValue = (String) spinner.getSelectedItem();
                        if(selectedValue != null) {
                            paramValue = selectedValue;
                        }
                    }
                }

                //Validation
                boolean isValid = false;
                if(paramOptional) {
                    isValid = true;
                } else {
                    // An optional field is always valid and is sent even when empty. An email
                    // field must pass StaticUtils.isValidEmail; any other field must be non-empty.
                    if(captureType.equalsIgnoreCase("email")) {
                        if(StaticUtils.isValidEmail(paramValue)) isValid = true;
                    } else {
                        if(!paramValue.equals("")) isValid = true;
                    }
                }

                if(isValid) {
                    params.add(new BasicNameValuePair(paramName, paramValue));

                    //Reset the background to the supplied colour
                    int colour = Color.parseColor(backgroundColour);
                    if(!(formView instanceof Spinner)) {
                        formView.setBackgroundResource(0);
                        formView.setBackgroundColor(colour);
                    } else {
                        // A spinner keeps its own background drawable, which is only tinted, while
                        // other fields have their background replaced.
                        formView.getBackground().setColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
                    }
                } else {
                    errorCount++;
                    //Set background colour to red.
                    if(!(formView instanceof Spinner)) {
                        formView.setBackgroundResource(R.drawable.button_colourable);
                        formView.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                    } else {
                        formView.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }

            // The post happens only when no field failed. The URL is built from resources by
            // filling {APPID}, {PLATFORMID} and {RND}; the last is a random number between 0 and
            // 100, so it differs on every request.
            if(errorCount == 0) {
                String encodedString = URLEncodedUtils.format(params, "utf-8");
                Log.d(TAG, "UrlEncoded: " + encodedString);

                FormPostTask formPostTask = new FormPostTask();
                formPostTask.encodedString = encodedString;
                String url = fragment.getString(R.string.dns_root) + fragment.getString(R.string.urls_formPost);
                url = url.replace("{APPID}", fragment.getString(R.string.config_appId));
                url = url.replace("{PLATFORMID}", fragment.application.getApplicationPlatform());
                url = url.replace("{RND}", Double.toString(Math.random() * 100));
                formPostTask.urlServer = url;
                // On success the showDataCapture preference is set to true. The thank-you toast
                // shows whether or not the upload succeeded, and the event chain continues in
                // every case.
                formPostTask.completionListener = new com.sollario.infinity.components.Listeners.UploadCompletionListener() {
                    @Override
                    public void uploadResponse(String response) {
                        Log.d(TAG, "Status response: " + response);
                    }

                    @Override
                    public void finished(Boolean didUpload) {
                        Log.d(TAG, "completed upload");
                        try {
                            if (fragment != null && fragment.isAdded()) {
                                if (fragment.application != null) {
                                    if (didUpload) {
                                        SharedPreferences sharedPreferences = fragment.application.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putBoolean("showDataCapture", true);
                                        editor.commit();
                                    }

                                    Toast.makeText(fragment.application, fragment.getString(R.string.toasts_thankYouForSubmitting), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            eventMinion.popEventBubble(); //Complete any event bubbles which have now completed.
                        }
                    }
                };
                formPostTask.execute();
            } else {
                //Just Toast informing we need to complete all fields
                if(fragment != null && fragment.isAdded()) {
                    // Nothing is posted and no event bubble is popped on this path; the user only
                    // sees the incomplete-fields toast.
                    if (fragment.application != null) {
                        Toast.makeText(fragment.application, fragment.getString(R.string.errors_dataCapture_incomplete), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replace the target view with a new view
     * @param target
     * @param rootViewConfiguration
     * @param itemData
     */
    public void replaceView(String target, ViewConfiguration rootViewConfiguration, View targetView, FeedContent itemData) {
        // A fresh view is generated under the target identifier and put at the old view's index
        // with the old layout params, which override the params generateView set. targetView must
        // have a ViewGroup parent.
        try {
            View view = generateView(target, rootViewConfiguration, itemData, true);
            ViewGroup.LayoutParams params = targetView.getLayoutParams();
            ViewGroup viewGroup = (ViewGroup) targetView.getParent();
            int index = viewGroup.indexOfChild(targetView);
            viewGroup.removeView(targetView);
            viewGroup.addView(view, index);
            view.setLayoutParams(params);
        } catch(Exception ex) {ex.printStackTrace();}
    }

    /**
     * Drops the view references, the minions, the listeners and the fragment. Later calls that
     * need any of them throw inside their own try blocks. The identifier maps are not cleared
     * here.
     */
    public void destroy() {
        // Drops the runnables updateView still has queued, and the minion fields are nulled
        // below, so a late runnable finds stateMinion null and skips its work.
        handler.removeCallbacksAndMessages(null);
        rootView = null;
        generatedView = null;
        downloadMinion.destroy();
        downloadMinion = null;
        stateMinion = null;
        eventMinion = null;
        feedMinion = null;
        objectMinion = null;
        trackingMinion.destroy();
        trackingMinion = null;
        readyListener = null;
        remakeListener = null;
        fragment = null;
    }
}
