/*
 * Resolves a named state for a configured view and pushes that state's key/value bindings onto the
 * live Android view. The bindings cover images, web pages, video, puzzles, shapes, scrolling
 * lists, text, form fields, fonts, colours and adverts. applyStateToTarget and updateView look up
 * the view's configuration and feed content in the shared viewMaker, pick a state through
 * getChosenState, record the choice in viewMaker.chosenStates, then call applyState. applyState
 * merges orientation defaults with the chosen state through compileBindings and walks every
 * binding once, handing text and advert keys to the two helper methods. Keys that depend on each
 * other are collected during the walk and applied after it, and widget changes made off the main
 * thread are posted to the view.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.downloads.customrequest.CustomImageRequest;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.LayoutConfiguration;
import com.sollario.infinity.components.objectified.State;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.widgets.AdvertView;
import com.sollario.infinity.widgets.InfinityVideoView;
import com.sollario.infinity.widgets.InfinityWebView;
import com.sollario.infinity.widgets.ProgressBarTextView;
import com.sollario.infinity.widgets.PuzzleView;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.infinity.widgets.ShapeView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class StateMinion {
    protected static final String TAG = "StateMinion";
    /**
     * Shared ViewMaker holding configurations, feed content, chosen states and the root view. It
     * must be set before applyStateToTarget, applyState, updateView or updateProgressForView run,
     * since each dereferences it.
     */
    public ViewMaker viewMaker;
    /**
     * Set from the "truncate" binding at the start of each applyState call and read by
     * processTextKeys, so it only reflects the state currently being applied.
     */
    protected boolean truncateText = false;
    /**
     * Pending image downloads keyed by their own response listener, each value being {target view,
     * request URL}. The listener finds its target here when the bitmap arrives, and the entry is
     * removed on success or on error.
     */
    protected HashMap<Response.Listener<Bitmap>, Object[]> imageUrls = new HashMap<Response.Listener<Bitmap>, Object[]>();

    /**
     * Applies the named state to targetView, or, when that is null, to the view under
     * viewMaker.rootView whose tag equals the identifier. Configuration lookup prefers
     * uniqueConfigurations over viewConfigurations, the reverse of the order used by updateView.
     */
    public void applyStateToTarget(View targetView, String stateToApply, String identifierToApply){
        try {
            ViewConfiguration original = viewMaker.uniqueConfigurations.get(identifierToApply);
            if(original == null) {
                original = viewMaker.viewConfigurations.get(identifierToApply);
            }
            // May fall back to another state, e.g. asking for "selected" when only "default"
            // exists returns the default state.
            State state = getChosenState(original,stateToApply);
            // The check uses the requested name, not the resolved one: "default" clears the record
            // and anything else stores state.name. If no state resolves, state.name throws and the
            // catch logs it without touching the view.
            if(stateToApply.equals("default")){
                viewMaker.chosenStates.remove(identifierToApply);
            } else {
                viewMaker.chosenStates.put(identifierToApply,state.name);
            }
            if(targetView == null) {
                targetView = viewMaker.rootView.findViewWithTag(identifierToApply);
            }
            // When no view carries the identifier as its tag, only the chosenStates record
            // changes.
            if(targetView != null){
                applyState(targetView, state, viewMaker.feedContent.get(identifierToApply),original);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the effective binding map by layering four sources with putAll, later layers
     * overwriting earlier keys: the other orientation's default, the current orientation's
     * default, the other orientation's same-named state, then the state itself. Example in
     * portrait: a landscape default with alpha=0.5, a portrait default with alpha=1 and no alpha
     * in the chosen state gives alpha=1. A null viewConfig leaves only the state's own bindings; a
     * null stateToApply throws and null is returned.
     */
    public HashMap<String,String> compileBindings(ViewConfiguration viewConfig,State stateToApply){
        try{
            HashMap<String,String> bindingsToApply = new HashMap<String, String>();
            if(viewConfig != null) {
                State tempState = null;
                ///<summary>Always apply the default state for landscape/portrait</summary>
                if(viewMaker.isPortrait) {
                    tempState = viewConfig.landscapeStates.get("default");
                } else {
                    tempState = viewConfig.portraitStates.get("default");
                }
                if(tempState != null && tempState.bindings != null) {
                    bindingsToApply.putAll(tempState.bindings);
                }
                // Running second lets the current orientation's default overwrite any key it
                // shares with the other orientation's default.
                if(viewMaker.isPortrait){
                    tempState = viewConfig.portraitStates.get("default");
                } else {
                    tempState = viewConfig.landscapeStates.get("default");
                }

                if(tempState != null && tempState.bindings != null) {
                    bindingsToApply.putAll(tempState.bindings);
                }
                ///<summary>Always apply the default state for landscape/portrait</summary>


                ///<summary>Apply the bindings of the same-named state from the other orientation</summary>
                if(viewMaker.isPortrait) {
                    // When the chosen state is itself "default", this layer is the other
                    // orientation's default again, so its keys overwrite those of the current
                    // default.
                    tempState = viewConfig.landscapeStates.get(stateToApply.name);
                } else {
                    tempState = viewConfig.portraitStates.get(stateToApply.name);
                }
                if(tempState != null && tempState.bindings != null) {
                    bindingsToApply.putAll(tempState.bindings);
                }
                ///<summary>Apply the bindings of the same-named state from the other orientation</summary>
            }
            // The chosen state's own bindings go in last so they win over every orientation
            // default.
            if(stateToApply.bindings != null) {
                bindingsToApply.putAll(stateToApply.bindings);
            }
            return bindingsToApply;
        } catch (Exception e){
            e.printStackTrace();
            try{
                return null;
            } catch (Exception e2){
                e2.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Applies one resolved state to a view by walking its merged bindings once. Most keys act at
     * once on the matching widget type and are ignored for other types. backgroundColor/opacity,
     * font/fontURL, the three dataCapture keys and textFieldType are only collected during the
     * walk and acted on afterwards, because each needs several keys together. Any exception from
     * one binding, such as an unparsable number, ends the whole call through the outer catch, so
     * bindings not yet reached are skipped.
     */
    public void applyState(final View basicView, State stateToApply, FeedContent feedItem, ViewConfiguration original){
        try{
            // The tag is the identifier used for the username/password, feed-download and
            // form-field bookkeeping below; a non-String tag throws here.
            String identifier = (String)basicView.getTag();
            //<summary>Start with the bindings in the default state of the recently parsed/replaced landspace/portrait outlets</summary>
            HashMap<String, String> bindingsToApply = compileBindings(original, stateToApply);
            // null means compileBindings failed, and the view is then left unchanged.
            if(bindingsToApply != null) {
                String colourToApply = "", opacityToApply = "";
                Set set = bindingsToApply.entrySet();
                // Stays -1 unless an alpha or objectOpacity binding is met. A value of -1 after
                // the loop means the state never set visibility, and the view is forced visible.
                int alphaCnt = -1;

                String fontName = "", fontUrl = "";
                String textFieldType = "";
                String eCommField = "", eCommOptional = "", eCommType = "";
                // Reset on every call because the field outlives it.
                truncateText = false;

                // Read before the loop because HashMap iteration order is unspecified, and the
                // "text" binding may be reached before "truncate".
                if(bindingsToApply.containsKey("truncate")) {
                    String value = bindingsToApply.get("truncate");
                    truncateText = Boolean.parseBoolean(value);
                }

                ///<summary>Iterate through the collection</summary>
                Iterator iterator = set.iterator();
                while (iterator.hasNext()) {
                    final Map.Entry mentry = (Map.Entry) iterator.next();
                    final String key = (String) mentry.getKey();
                    String value = (String) mentry.getValue();
                    //<summary>Strip the percent signs off the field if its an %url%. This will update the "value" being used, so all keys have this taken away..</summary>
                    if(value.startsWith("%") && value.endsWith("%")){
                        // Only values wrapped in percent signs are changed, and every percent sign
                        // is removed, so "%title%" becomes the feed field name "title". The
                        // dataURL branch reads the raw entry value to see the original form.
                        value = value.replace("%","");
                    }
                    //<summary>Strip the percent signs off the field if its an %url%</summary>


                    //<summary>Bindings</summary>
                    if(key.equals("url")){
                        // Without feed content, or when the feed gives "", the binding value
                        // itself is used as the URL.
                        String url = value;
                        //<summary>if the url is bound to a field in the dataSource..</summary>
                        if(feedItem != null){
                            String fromFeed = feedItem.get(value);

                            // Fixed size substituted into feed URLs, e.g.
                            // "img?w={width}&h={height}" becomes "img?w=186&h=110".
                            int width = 186;
                            int height = 110;

                            if(!fromFeed.equals("")) {
                                if(fromFeed.contains("{width}")) {
                                    fromFeed = fromFeed.replace("{width}", Integer.toString(width));
                                }
                                if(fromFeed.contains("{height}")) {
                                    fromFeed = fromFeed.replace("{height}", Integer.toString(height));
                                }

                                url = fromFeed;
                            }
                        }
                        //<summary>if the url is bound to a field in the dataSource..</summary>
                        if(URLUtil.isValidUrl(url) && !url.equals("http://")) {
                            if (basicView instanceof ImageView) {
                                //load the image, add it to the View.
                                loadRemoteImage(basicView, url);
                            } else if (basicView instanceof PuzzleView) {
                                final PuzzleView puzzleView = (PuzzleView) basicView;
                                puzzleView.loadPuzzle(url);
                            } else if (basicView instanceof InfinityVideoView) {
                                final InfinityVideoView videoView = (InfinityVideoView) basicView;
                                videoView.loadVideo(url);
                            } else if (basicView instanceof InfinityWebView) {
                                final InfinityWebView webView = (InfinityWebView) basicView;
                                // postDelayed runs the load 250 ms later on the main thread, so
                                // this path also works when applyState runs on another thread.
                                final String finalUrl = url;
                                //<summary>Load the page in webviews after a short delay</summary>
                                webView.postDelayed(new Runnable() {
                                    public void run() {
                                        webView.loadUrl(finalUrl);
                                    }
                                }, 250);
                            }
                        }
                    } else if(key.equals("foregroundColor")){
                        // ShapeView takes any string, while ReaderView only accepts values
                        // StaticUtils.isValidColour approves.
                        if(basicView instanceof ShapeView){
                            ((ShapeView)basicView).foregroundColour = value;
                        } else if(basicView instanceof ReaderView){
                            ReaderView readerView = (ReaderView)basicView;
                            boolean isValidColour = StaticUtils.isValidColour(value);
                            if(isValidColour) {
                                readerView.foregroundColour = value;
                                //<summary>Test and update any active readerView.Adapter items if foregroundColour changes</summary>
                                if (readerView.readerFragment != null) {
                                    readerView.readerFragment.foregroundColour = value;
                                    // Refreshes the thumbnails so items already bound pick up the
                                    // new colour.
                                    if(readerView.readerFragment.thumbnailGroupAdapter != null){
                                        readerView.readerFragment.thumbnailGroupAdapter.notifyDataSetChanged();
                                    }
                                }
                                //<summary>Test and update any active readerView.Adapter items if foregroundColour changes</summary>
                            }
                        }
                    } else if(key.equals("foregroundOpacity")){
                        if(basicView instanceof ShapeView){
                            ((ShapeView)basicView).foregroundOpacity = value;
                        }
                    } else if(key.equals("backgroundColor")){
                        // Kept for the background step after the loop, which combines it with any
                        // opacity binding; ShapeView also stores it directly.
                        colourToApply = value;
                        if(basicView instanceof ShapeView) {
                            ShapeView shapeView = ((ShapeView) basicView);
                            shapeView.backgroundColour = value;
                        }
                    } else if(key.equals("cornerRadius")) {
                        if(basicView instanceof ShapeView) {
                            ShapeView shapeView = ((ShapeView) basicView);
                            // A non-numeric radius throws and aborts the remaining bindings.
                            shapeView.cornerRadius = Float.parseFloat(value);
                        }
                    } else if(key.equals("keepAspectRatio")) {
                        if(basicView instanceof ShapeView) {
                            ShapeView shapeView = ((ShapeView) basicView);
                            shapeView.keepAspectRatio = Boolean.parseBoolean(value);
                        }
                    } else if(key.equals("scaleMode")) {
                        if(basicView instanceof NetworkImageView) {
                            NetworkImageView networkImageView = ((NetworkImageView) basicView);
                            // Scale modes other than these three leave the current scale type
                            // untouched.
                            if (value.equals("aspect fit")) {
                                networkImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            } else if (value.equals("aspect fill")) {
                                networkImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            } else if(value.equals("scale fit")){
                                networkImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                        }
                    } else if(key.equals("scrollHorizontally")){
                        if(basicView instanceof RecyclerView) {
                            final RecyclerView scrollerView = (RecyclerView) basicView;
                            // Each such binding builds a new layout manager that replaces the
                            // recycler's existing one.
                            final boolean isHorizontalScoller = Boolean.parseBoolean(value);

                            final LinearLayoutManager layoutManager;
                            // A configuration typed PSLTableView (any case) gets a plain list;
                            // every other recycler gets a single-span grid, which as a
                            // LinearLayoutManager subclass takes the same orientation call.
                            if(original.type.equalsIgnoreCase("PSLTableView")){
                                layoutManager = new LinearLayoutManager(viewMaker.rootView.getContext());
                            } else {
                                layoutManager = new GridLayoutManager(viewMaker.rootView.getContext(), 1);
                            }

                            if (isHorizontalScoller) {
                                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                            } else {
                                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                            }
                            scrollerView.setLayoutManager(layoutManager);
                        }
                    } else if(key.equals("minimumLineSpacing") || key.equals("minimumInteritemSpacing")){
                        // spacing keys are not applied here
                    } else if(key.equals("alpha")){
                        float alphaLevel = Float.parseFloat(value);

                        // Values from 0 to 1 set transparency and make the view visible, and -1
                        // hides it with GONE. Any other number changes nothing but still counts as
                        // an alpha binding.
                        if(alphaLevel >= 0 && alphaLevel <= 1) {
                            basicView.setAlpha(alphaLevel);
                            if(basicView.getVisibility() != View.VISIBLE) {
                                basicView.setVisibility(View.VISIBLE);
                            }
                        } else if(alphaLevel == -1){
                            if(basicView.getVisibility() != View.GONE) {
                                basicView.setVisibility(View.GONE);
                            }
                        }
                        ++alphaCnt;
                    } else if(key.equals("opacity")){
                        opacityToApply = value;
                        if(basicView instanceof ShapeView) {
                            ShapeView shapeView = ((ShapeView) basicView);
                            shapeView.opacity = value;
                        }
                    } else if(key.equals("objectOpacity")){
                        // <summary> ShapeView's feature 'objectOpacity'</summary>
                        if(basicView instanceof ShapeView){
                            ((ShapeView)basicView).objectOpacity = value;
                        }

                        // Only the exact string "0" hides the view; a value such as "0.0" goes on
                        // to the branch below.
                        if(value.equals("0")){
                            basicView.setVisibility(View.GONE);
                        } else if(basicView.getVisibility() != View.VISIBLE) {
                            // Alpha is only set when the view is not already visible, so a visible
                            // view keeps its current alpha. Example: "0.4" on a GONE view off the
                            // main thread posts setAlpha(0.4) and VISIBLE.
                            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                basicView.setAlpha(Float.parseFloat(value));
                                basicView.setVisibility(View.VISIBLE);
                            } else {
                                final String semiValue = value;
                                basicView.post(new Runnable() {
                                    public void run() {
                                        basicView.setAlpha(Float.parseFloat(semiValue));
                                        basicView.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                        ++alphaCnt;
                    } else if(key.equals("htmlText")){
                        String htmlToApply = "";
                        if(feedItem != null) {
                            // The value names a feed field; when the feed gives "", the binding
                            // text itself is loaded as the HTML.
                            htmlToApply = feedItem.get(value);
                        }
                        if(basicView instanceof InfinityWebView){
                            InfinityWebView webView = (InfinityWebView)basicView;
                            webView.loadDataWithBaseURL("", (htmlToApply.equals("")?value:htmlToApply), "text/html", "utf-8", null);
                        }
                    } else if(key.equals("fontURL")) {
                        //<summary>Logic applied to keys font & fontURL</summary>
                        fontUrl = value;
                    } else if(key.equals("font")) {
                        //<summary>Logic applied to keys font & fontURL</summary>
                        fontName = value;
                    } else if(key.equalsIgnoreCase("dataCaptureField")) {
                        eCommField = value;
                    } else if(key.equalsIgnoreCase("dataCaptureOptional")) {
                        eCommOptional = value;
                    } else if(key.equalsIgnoreCase("dataCaptureType")) {
                        eCommType = value;
                    } else if(key.equalsIgnoreCase("textFieldType")){
                        textFieldType = value;
                    } else if(key.equalsIgnoreCase("dataURL")) {
                        // The raw entry value is used because value has already lost its percent
                        // signs. After stripping, "%DOWNLOADS%" could not be told apart from a
                        // feed field named DOWNLOADS.
                        if(mentry.getValue().equals("%DOWNLOADS%")) {
                            viewMaker.displayDownloads(original, identifier, stateToApply,basicView);
                        } else if(!value.equals("")){
                            // Hands the URL to the feed minion with this view's identifier,
                            // configuration and state so the downloaded feed can be bound to this
                            // view.
                            viewMaker.feedMinion.downloadFeed(value, identifier, original, stateToApply);
                        } else {
                            Log.e(TAG, "Error - invalid dataUrl [" + value + "]");
                        }
                    } else if(key.equalsIgnoreCase("innerColor")){
                        if(basicView instanceof ProgressBarTextView){
                            ProgressBarTextView progressView = (ProgressBarTextView)basicView;

                            final ProgressBar progressBar = progressView.progressBar;

                            // Color.parseColor throws on strings it cannot read, which aborts the
                            // rest of the bindings.
                            final int colour = Color.parseColor(value);

                            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                // MULTIPLY tints the progress drawable's current layer instead of
                                // replacing it.
                                progressBar.getProgressDrawable().getCurrent().setColorFilter(colour, PorterDuff.Mode.MULTIPLY);
                            }else {
                                progressBar.post(new Runnable() {
                                    public void run() {
                                        progressBar.getProgressDrawable().getCurrent().setColorFilter(colour, PorterDuff.Mode.MULTIPLY);
                                    }
                                });
                            }
                        }
                    }
                    //<summary>textChange is true if the key was handled as a text key</summary>
                    boolean textChange = processTextKeys(basicView, key, value, feedItem);
                    //<summary>Otherwise see if it is an advert related key</summary>
                    if(!textChange){
                        // Every key, including those already handled above, is offered first to
                        // the text handler and then, if unclaimed, to the advert handler. Each
                        // returns false for keys it does not know.
                        processAdvertKeys(basicView, key, value, feedItem);
                    }
                    //<summary>Bindings</summary>
                }
                // The cast assumes a TextView; any other view type throws ClassCastException,
                // which the outer catch logs.
                if(textFieldType.equalsIgnoreCase("username") || textFieldType.equalsIgnoreCase("password")) {
                    TextView textView = (TextView) basicView;
                    textView.setSingleLine(true);
                    textView.setMaxLines(1);

                    if(textFieldType.equalsIgnoreCase("username")) {
                        viewMaker.usernameField = identifier;
                        // The visible-password variation keeps the username readable while turning
                        // off keyboard suggestions.
                        textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    } else if(textFieldType.equalsIgnoreCase("password")) {
                        // The identifier is stored on viewMaker so the login fields can later be
                        // found by tag.
                        viewMaker.passwordField = identifier;
                        textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                }
                //<summary>Logic applied if the alpha was never updated, before the item started trying to draw itself</summary>
                if(alphaCnt == -1){
                    if(basicView.getVisibility() != View.VISIBLE) {
                        basicView.setVisibility(View.VISIBLE);
                    }
                }
                if(!colourToApply.equals("")){
                    if(!opacityToApply.equals("")){
                        //% * 256 = hexed value
                        double opacity = Double.parseDouble(opacityToApply);
                        // Opacity from 0 to 1 becomes an alpha byte as round(opacity*256)-1, so
                        // 0.5 gives 127 = "7f" and 1 gives 255 = "ff". An opacity of 0 gives -1,
                        // which keeps "00".
                        int percentOpacity = (int)Math.round(opacity * 256) - 1;

                        String hexedValue = "00";

                        if(percentOpacity > -1){
                            hexedValue = Integer.toString(percentOpacity, 16);
                            // Pads single hex digits, e.g. opacity 0.05 gives round(12.8)-1 = 12 =
                            // "c", stored as "0c".
                            if(hexedValue.length() < 2){
                                hexedValue = "0" + hexedValue;
                            }
                        }
                        // The alpha pair goes straight after "#", so "#ff0000" with opacity 0.5
                        // becomes "#7fff0000", and a bare "ff0000" becomes the same string.
                        if(colourToApply.startsWith("#")){
                            colourToApply = colourToApply.replace("#", "#" + hexedValue);
                        } else {
                            colourToApply = "#" + hexedValue + colourToApply;
                        }
                    }

                    // parseColor accepts #RRGGBB and #AARRGGBB among its forms; a string it cannot
                    // read throws and ends the call.
                    final int colour = Color.parseColor(colourToApply);

                    LayoutConfiguration layoutConfig = null;
                    // Border data comes from the layout configuration of the current orientation.
                    if(viewMaker.isPortrait){
                        layoutConfig = original.portraitConfiguration;
                    } else {
                        layoutConfig = original.landscapeConfiguration;
                    }

                    // Spinners keep their own background drawable and are tinted with SRC_ATOP
                    // instead of having it replaced.
                    if(basicView instanceof Spinner){
                        if (Looper.getMainLooper().equals(Looper.myLooper())) {
                            basicView.getBackground().setColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
                        } else {
                            basicView.post(new Runnable() {
                                public void run() {
                                    basicView.getBackground().setColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
                                }
                            });
                        }
                    } else if(layoutConfig == null || (layoutConfig.leftBorder == null && layoutConfig.topBorder == null)) {
                        // With no left or top border, a flat colour background is enough.
                        if (Looper.getMainLooper().equals(Looper.myLooper())) {
                            basicView.setBackgroundColor(colour);
                        } else {
                            basicView.post(new Runnable() {
                                public void run() {
                                    basicView.setBackgroundColor(colour);
                                }
                            });
                        }
                    } else {
                        //<summary>Apply the colour with the left or top border as a stroke</summary>
                        final GradientDrawable gd = new GradientDrawable();
                        gd.setColor(colour); // Changes this drawbale to use a single color instead of a gradient
                        gd.setCornerRadius(0);
                        // Only one stroke is drawn: a left border takes precedence over a top
                        // border, and its width and colour are drawn round the whole drawable.
                        if(layoutConfig.leftBorder != null) {
                            gd.setStroke(layoutConfig.leftBorder.width, Color.parseColor(layoutConfig.leftBorder.colour));
                        } else if(layoutConfig.topBorder != null){
                            gd.setStroke(layoutConfig.topBorder.width, Color.parseColor(layoutConfig.topBorder.colour));
                        }

                        if (Looper.getMainLooper().equals(Looper.myLooper())) {
                            basicView.setBackgroundDrawable(gd);
                        } else {
                            basicView.post(new Runnable() {
                                public void run() {
                                    basicView.setBackgroundDrawable(gd);
                                }
                            });
                        }
                    }
                }
                //<summary>Logic applied to keys dataField and dataCaptureOptional</summary>
                if(!eCommField.equals("") && !eCommOptional.equals("") && !eCommType.equals("")){
                    viewMaker.formFieldViews.put((String)basicView.getTag(), new String[]{eCommField,eCommOptional, colourToApply, eCommType});

                    if(basicView instanceof TextView){
                        TextView textView = (TextView)basicView;
                        // Text and Email capture fields are forced to a single line.
                        if(eCommType.equalsIgnoreCase("Text") || eCommType.equalsIgnoreCase("Email")){
                            textView.setSingleLine(true);
                            textView.setMaxLines(1);
                        }
                    }
                }
                //<summary>Logic applied to keys dataField and dataCaptureOptional</summary>
                //<summary>Logic applied to keys font & fontURL</summary>
                if(fontName.contains("Arial") || (!fontName.equals("") && !fontUrl.equals(""))) {
                    FontsMinion.loadFont(basicView, fontName, fontUrl);
                }
                //<summary>Logic applied to keys font & fontURL</summary>

                //<summary>If we just changed the state of ShapeView, record the new state name on it</summary>
                if(basicView instanceof ShapeView) {
                    ShapeView shapeView = ((ShapeView) basicView);
                    // Switching back to "default" leaves the previous non-default name in place.
                    if(!stateToApply.name.equals("default")){
                        shapeView.currentStateName = stateToApply.name;
                    }
                }
                //<summary>If we just changed the state of ShapeView, record the new state name on it</summary>
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    //<summary>Handles the text related keys</summary>
    protected boolean processTextKeys(final View basicView, final String key, final String value, FeedContent feedItem){
        // Handles the five text keys textColor, textSize, text, justification and placeHolder,
        // returning true for each whatever the view type, so applyState then skips the advert
        // handler. Any other key, or an exception, returns false.
        try{
            if(key.equals("textColor")){
                try {
                    int color = Color.parseColor(value);
                    // Checked in order, so a view that is a TextView never reaches the
                    // ProgressBarTextView branch; the colour is set without a main-thread check.
                    if(basicView instanceof TextView){
                        ((TextView)basicView).setTextColor(color);
                    } else if(basicView instanceof ProgressBarTextView){
                        ((ProgressBarTextView)basicView).textView.setTextColor(color);
                    }
                } catch (IllegalArgumentException e){
                    // A bad colour is only logged, and the key still counts as handled.
                    Log.e(TAG, "Error - unable to parse colour [" + value + "]");
                }
                return true;
            } else if(key.equals("textSize")){
                if(basicView instanceof TextView){
                    // Empty or null sizes count as handled and change nothing.
                    if(!StaticUtils.isNotEmptyOrNull(value)){
                        return true;
                    }
                    // setTextSize with one argument uses scaled pixels.
                    final float textSize = Float.parseFloat(value);
                    if (Looper.getMainLooper().equals(Looper.myLooper())) {
                        ((TextView) basicView).setTextSize(textSize);
                    } else {
                        basicView.post(new Runnable() {
                            public void run() {
                                try{
                                    ((TextView) basicView).setTextSize(textSize);
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
                return true;
            } else if(key.equals("text")){
                String text = value;
                if(feedItem != null){
                    // A value like "Hi %name%" splits into ["Hi ", "name"], so the second piece is
                    // the feed field. A plain "title", already unwrapped by applyState, is looked
                    // up whole.
                    String[] tempArray = value.split("%");

                    String fromFeed = feedItem.get(tempArray.length > 1 ? tempArray[1] : value);
                    // Falls back to the raw binding value when the feed gives "".
                    if(!fromFeed.equals("")) {
                        text = fromFeed;
                    }
                }
                // When the truncate binding is true, text longer than 255 characters keeps only
                // its first 255.
                if(text.length() > 255 && truncateText){
                    text = text.substring(0, 255);
                }
                // Markup is parsed and flattened to plain text, e.g. "<b>Hi</b> &amp; bye" becomes
                // "Hi & bye".
                final String finalText = Html.fromHtml(text).toString();
                //<summary>EditText objects need their hint to be updated</summary>
                if(basicView instanceof EditText) {
                    // EditText is tested before TextView because it is a TextView subclass. It
                    // takes the text as a hint, and an empty result leaves the existing hint.
                    if(!finalText.equals("")) {
                        if (Looper.getMainLooper().equals(Looper.myLooper())) {
                            ((EditText) basicView).setHint(finalText);
                        } else {
                            basicView.post(new Runnable() {
                                public void run() {
                                    try {
                                        ((EditText) basicView).setHint(finalText);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } else if(basicView instanceof TextView) {
                   // Plain TextViews are always posted, even on the main thread, so the text
                   // appears only after the current message finishes.
                   basicView.post(new Runnable() {
                       public void run() {
                           try {
                               ((TextView) basicView).setText(finalText);
                           } catch (Exception e){
                               e.printStackTrace();
                           }
                       }
                   });
                } else if(basicView instanceof ProgressBarTextView){

                    if (Looper.getMainLooper().equals(Looper.myLooper())) {
                        ((ProgressBarTextView) basicView).textView.setText(finalText);
                    } else {
                        basicView.post(new Runnable() {
                            public void run() {
                                try {
                                    ((ProgressBarTextView) basicView).textView.setText(finalText);
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
                return true;
            } else if(key.equals("justification")){
                TextView textView = null;
                if(basicView instanceof TextView){
                    textView = (TextView)basicView;
                } else if(basicView instanceof ProgressBarTextView){
                    textView = ((ProgressBarTextView)basicView).textView;
                }

                if(textView != null) {
                    // Left and right keep vertical centring; any other value leaves the gravity
                    // unchanged.
                    if (value.equals("left")) {
                        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    } else if (value.equals("center")) {
                        textView.setGravity(Gravity.CENTER);
                    } else if (value.equals("right")) {
                        textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    }
                }
                //<summary>Always return true after handling a justification</summary>
                return true;
            } else if(key.equals("placeHolder")){
                if(basicView instanceof TextView){
                    TextView textView = (TextView)basicView;
                    // Sets the hint directly, without the main-thread check used for the other
                    // text keys.
                    textView.setHint(value);
                }
                return true;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    //<summary>Handles the advert related keys</summary>
    protected boolean processAdvertKeys(View basicView, String key, String value, FeedContent feedItem){
        // Handles the six advert keys, storing each value on an AdvertView and calling loadAdvert
        // after every one. A state with several advert keys therefore triggers several loads, each
        // seeing only the fields set so far in HashMap iteration order. Returns true for these
        // keys and false otherwise.
        try{
            if(key.equals("adType")){
                if(basicView instanceof AdvertView){
                    AdvertView advertView = (AdvertView)basicView;
                    advertView.adType = value;
                    advertView.loadAdvert();
                }
                return true;
            } else if(key.equals("adNetwork")){
                if(basicView instanceof AdvertView){
                    AdvertView advertView = (AdvertView)basicView;
                    advertView.adNetwork = value;
                    advertView.loadAdvert();
                }
                //<summary>Always return true after handling an advert network</summary>
                return true;
            } else if(key.equals("adUnit")){
                if(basicView instanceof AdvertView){
                    AdvertView advertView = (AdvertView)basicView;
                    advertView.adUnit = value;
                    advertView.loadAdvert();
                }
                return true;
            } else if(key.equals("adWidth")){
                if(basicView instanceof AdvertView){
                    AdvertView advertView = (AdvertView)basicView;
                    advertView.adWidth = value;
                    advertView.loadAdvert();
                }
                return true;
            } else if(key.equals("adHeight")){
                if(basicView instanceof AdvertView){
                    AdvertView advertView = (AdvertView)basicView;
                    advertView.adHeight = value;
                    advertView.loadAdvert();
                }
                return true;
            } else if(key.equals("adImageUrl")){
                if(basicView instanceof AdvertView){
                    AdvertView advertView = (AdvertView)basicView;
                    advertView.adImageUrl = value;
                    advertView.loadAdvert();
                }
                return true;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Resolves a state by trying, in order, the named state for the current orientation, the named
     * state for the other orientation, the current default, then the other default. Example: in
     * landscape with "selected" defined only for portrait, the portrait "selected" is returned.
     * When the current orientation has no state map at all, only the other orientation's default
     * is tried. Returns null when viewMaker or viewConfig is null or no candidate exists.
     */
    public State getChosenState(ViewConfiguration viewConfig, String stateName){
        try{
            //<summary>Return the 'default' state, if at any state the selected state is null</summary>
            if(viewMaker != null && viewConfig != null) {
                HashMap<String, State> originalStates;
                if (viewMaker.isPortrait) {
                    originalStates = viewConfig.portraitStates;
                } else {
                    originalStates = viewConfig.landscapeStates;
                }
                State defaultState = null;
                if (originalStates != null) {
                    defaultState = originalStates.get(stateName);
                    if (defaultState != null) {
                        return defaultState;
                    }

                    if (viewMaker.isPortrait) {
                        originalStates = viewConfig.landscapeStates;
                    } else {
                        originalStates = viewConfig.portraitStates;
                    }
                    // A null map for the other orientation throws here, and the catch then returns
                    // null.
                    defaultState = originalStates.get(stateName);
                    if (defaultState != null) {
                        return defaultState;
                    }

                    if (viewMaker.isPortrait) {
                        originalStates = viewConfig.portraitStates;
                    } else {
                        originalStates = viewConfig.landscapeStates;
                    }
                    defaultState = originalStates.get("default");

                    if (defaultState != null) {
                        return defaultState;
                    }

                    if (viewMaker.isPortrait) {
                        originalStates = viewConfig.landscapeStates;
                    } else {
                        originalStates = viewConfig.portraitStates;
                    }

                    return originalStates.get("default");
                } else {
                    if (viewMaker.isPortrait) {
                        originalStates = viewConfig.landscapeStates;
                    } else {
                        originalStates = viewConfig.portraitStates;
                    }

                    if (originalStates != null) {
                        defaultState = originalStates.get("default");
                    }

                    return defaultState;
                }
            }
            //<summary>Return the 'default' state, if at any state the selected state is null</summary>
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    //<summary>Handle the logic for applying an ImageView state</summary>
    protected void loadRemoteImage(View basicView, final String actualUrl){
        // Queues an image download on the shared Volley queue and sets the bitmap on the ImageView
        // when it arrives. Spaces in the URL are encoded as %20 first.
        try{
            String cleanedUrl = actualUrl;
            String url = actualUrl.replace(" ", "%20");
            String testSubstr = "http://edition.sollario-professional.co.uk/get_image.aspx";

            //<summary>If you have a url without a fileType specified..</summary>
            if(cleanedUrl.contains(testSubstr)){
                // For URLs containing the fixed prefix in testSubstr, the h parameter is forced to
                // 600 on tablets or 300 otherwise, and "&fileType=.jpg" is appended. Example on a
                // phone: a URL ending "?id=5&h=100&q=1" ends "?id=5&h=300&q=1&fileType=.jpg".
                String height;
                if(viewMaker.fragment.application.isTablet()){
                    height = "600";
                } else {
                    height = "300";
                }

                if(cleanedUrl.contains("&h=") || cleanedUrl.contains("?h=")){
                    // Finds the last "h=" and the next "&" after it; the old height between them
                    // is replaced. If no "&" follows, nothing is kept after the new height.
                    int pos = url.lastIndexOf("h=");
                    int end = url.indexOf("&", pos);
                    cleanedUrl = url.substring(0, pos) +"h=" +height
                            + (end != -1 ? url.substring(end) : "");
                } else {
                    // Without an h parameter, one is appended.
                    cleanedUrl = url + "&h=" + height;
                }

                cleanedUrl += "&fileType=.jpg";
                url = cleanedUrl;
            }
            //<summary>If you have a url without a fileType specified..</summary>

            try{
                final Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(final Bitmap bitmap) {
                        // The listener looks itself up in imageUrls to find its target view, which
                        // is why it is put in the map before the request is queued.
                        Object[] pendingImage = imageUrls.get(this);
                        final ImageView imageView = (ImageView)pendingImage[0];
                        if (Looper.getMainLooper().equals(Looper.myLooper())) {
                            imageView.setImageBitmap(bitmap);
                        } else {
                            imageView.post(new Runnable() {
                                public void run() {
                                    imageView.setImageBitmap(bitmap);
                                }
                            });
                        }
                        // Removing the entry drops the view reference once the bitmap has been
                        // applied.
                        imageUrls.remove(this);
                    }
                };
                Object[] packet = {basicView, url};
                imageUrls.put(listener, packet);

                CustomImageRequest request = new CustomImageRequest(url, listener, 0 , 0, null
                        ,new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Robin", "Error: " + error.getMessage());
                        // On failure the pending entry is dropped and the view keeps its current
                        // image.
                        imageUrls.remove(listener);
                    }
                });
                RequestQueueSingleton.getInstance().addToRequestQueue(request);
            } catch (OutOfMemoryError e) {
                // An OutOfMemoryError while building or queuing the request is logged instead of
                // propagating.
                Log.e(TAG, "Error - out of memory");
            } catch (Exception e2) {
                Log.e(TAG, "Errored: " + actualUrl);
                e2.printStackTrace();
            }
        } catch (Exception e3){
            Log.e(TAG, "Errored: " + actualUrl);
            e3.printStackTrace();
        }
    }
    //<summary>Handle the logic for applying an ImageView state</summary>

    //<summary>Update a single view from outside of the milieu process</summary>
    public void updateView(String identifierToApply, String stateToApply){
        // Applies a state to the view tagged with the identifier, for callers outside the normal
        // build. Configuration lookup prefers viewConfigurations over uniqueConfigurations.
        // chosenStates is keyed on the resolved state's name, so a request that falls back to
        // default clears the record.
        try{
            ViewConfiguration viewConfig = viewMaker.viewConfigurations.get(identifierToApply);
            if(viewConfig == null){
                viewConfig = viewMaker.uniqueConfigurations.get(identifierToApply);
            }
            FeedContent feedItem = viewMaker.feedContent.get(identifierToApply);
            //<summary>Get State</summary>
            State state = getChosenState(viewConfig, stateToApply);
            if(state != null){
                if(state.name.equals("default")){
                    viewMaker.chosenStates.remove(identifierToApply);
                } else {
                    viewMaker.chosenStates.put(identifierToApply, state.name);
                }

                View view = viewMaker.rootView.findViewWithTag(identifierToApply);
                // A view not yet in the hierarchy is skipped, but chosenStates still records the
                // state.
                if(view != null) {
                    applyState(view, state, feedItem, viewConfig);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    //<summary>Update a single view from outside of the milieu process</summary>

    //<summary>Update a view's progress level</summary>
    public void updateProgressForView(String identifier, final int progress){
        // Sets the bar's value and shows it as text, e.g. 42 becomes "42%"; views that are not
        // ProgressBarTextView are ignored. setProgress is called directly, and only the text
        // update is posted when off the main thread.
        try{
            View view = viewMaker.rootView.findViewWithTag(identifier);
            if(view != null){
                if(view instanceof ProgressBarTextView){
                    final ProgressBarTextView progressBar = (ProgressBarTextView)view;
                    progressBar.progressBar.setProgress(progress);

                    if (Looper.getMainLooper().equals(Looper.myLooper())) {
                        progressBar.textView.setText(Integer.toString(progress) + "%");
                    } else {
                        progressBar.post(new Runnable() {
                            public void run() {
                                progressBar.textView.setText(Integer.toString(progress) + "%");
                            }
                        });
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    //<summary>Update a view's progress level</summary>

    public static String getNamedBinding(String bindingName, State state){
        // Returns one raw binding from the state's own map, without orientation defaults or feed
        // lookup. A missing key, a missing map or a null state yields "".
        try{
            if(state.bindings != null) {
                String bindings = state.bindings.get(bindingName);
                if(bindings != null){
                    return bindings;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }
}
