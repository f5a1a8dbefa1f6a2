/*
 * Builds Android views from component type names and paints the circle and shape types using
 * per-id settings. getComponentForType turns each type name into a widget on the context of
 * viewMaker.rootView. The circle and shape widgets override onDraw, read their tag as a
 * configuration id, and call createCircle or shapeChecker on every draw. createCircle looks the id
 * up in viewMaker.viewConfigurations first and then in uniqueConfigurations, and uses
 * getMissingKey for values the view itself does not carry. getMissingKey reads "default" state
 * bindings for the current orientation first and then the other one. viewMaker must be assigned
 * before any method here runs.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.sollario.infinity.components.objectified.LayoutConfiguration;
import com.sollario.infinity.components.objectified.State;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.widgets.AdvertView;
import com.sollario.infinity.widgets.InfinityEllipsizingTextView;
import com.sollario.infinity.widgets.InfinityVideoView;
import com.sollario.infinity.widgets.InfinityWebView;
import com.sollario.infinity.widgets.MiniFlipView;
import com.sollario.infinity.widgets.ProgressBarTextView;
import com.sollario.infinity.widgets.PuzzleView;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.infinity.widgets.ShapeView;
import com.sollario.infinity.widgets.TabViewWidget;

import java.util.HashMap;

public class ObjectMinion {

    protected static final String TAG = "ObjectMinion";

    /**
     * Source of the root view context, the configuration maps and the isPortrait flag used by
     * every method below; it is never set in this class, so the caller must assign it.
     */
    public ViewMaker viewMaker;
    protected Paint viewPainter = new Paint();

    /* Retrieve the component for the required type */
    public View getComponentForType(String componentType, LayoutConfiguration layoutConfiguration) {
        View returnObject = null;
        // Each case creates a fresh widget, and the default branch also creates one, so the result
        // is never null; a null componentType makes the string switch throw NullPointerException.
        switch (componentType) {
            case "PSLLabel":
                returnObject = new InfinityEllipsizingTextView(viewMaker.rootView.getContext());
                break;
            case "PSLButton":
                returnObject = new Button(viewMaker.rootView.getContext());
                break;
            case "PSLImageView":
                returnObject = new ImageView(viewMaker.rootView.getContext());
                ((ImageView) returnObject).setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            // Screen, collection cell and scroll cell types all become a plain RelativeLayout
            // container.
            case "PSLViewController":
            case "PSLCollectionCell":
            case "PSLScrollViewCell":
                returnObject = new RelativeLayout(viewMaker.rootView.getContext());
                break;
            case "PSLTabBarController":
                returnObject = new TabViewWidget(viewMaker.rootView.getContext());
                break;
            case "PSLReaderViewController":
                returnObject = new ReaderView(viewMaker.rootView.getContext());
                break;
            case "PSLTableView":
            // Table and collection types both become a RecyclerView with a vertical
            // LinearLayoutManager; the braces keep the manager variable local to this case.
            case "PSLCollectionView": {
                returnObject = new RecyclerView(viewMaker.rootView.getContext());
                LinearLayoutManager manager = new LinearLayoutManager(viewMaker.rootView.getContext());
                manager.setOrientation(LinearLayoutManager.VERTICAL);
                ((RecyclerView) returnObject).setLayoutManager(manager);
            }
            break;
            case "PSLProgressView":
                returnObject = new ProgressBarTextView(viewMaker.rootView.getContext());
                returnObject.setBackgroundColor(Color.RED);
                break;
            case "PSLTextField":
                returnObject = new EditText(viewMaker.rootView.getContext());
                break;
            case "PSLCircle":
                // The tag read in onDraw must be a String id; any other tag type throws
                // ClassCastException inside onDraw, outside createCircle's try block.
                returnObject = new ShapeView(viewMaker.rootView.getContext()) {
                    @Override
                    protected void onDraw(Canvas canvas) {
                        super.onDraw(canvas);
                        String tag = (String) this.getTag();
                        createCircle(tag, canvas, this);
                    }
                };
                break;
            case "PSLShape":
            // All three shape types share one painter, so a keyline differs from a shape only in
            // the values held by its ShapeView.
            case "PSLHorizontalKeyline":
            case "PSLVerticalKeyline":
                returnObject = new ShapeView(viewMaker.rootView.getContext()) {
                    @Override
                    protected void onDraw(Canvas canvas) {
                        super.onDraw(canvas);
                        String tag = (String) this.getTag();
                        shapeChecker(tag, canvas, this);
                    }
                };
                break;
            case "PSLMiniFlip":
                returnObject = new MiniFlipView(viewMaker.rootView.getContext());
                break;
            case "PSLVideoPlayerView":
                returnObject = new InfinityVideoView(viewMaker.rootView.getContext());
                break;
            case "PSLAdvertView":
                returnObject = new AdvertView(viewMaker.rootView.getContext());
                break;
            case "PSLWebView":
                returnObject = new InfinityWebView(viewMaker.rootView.getContext());
                break;
            case "PSLDropDown":
                returnObject = new Spinner(viewMaker.rootView.getContext());
                break;
            case "PSLScrollView":
                returnObject = new ScrollView(viewMaker.rootView.getContext());
                break;
            case "PSLScrollViewHorizontal":
                returnObject = new HorizontalScrollView(viewMaker.rootView.getContext());
                break;
            case "PSLPuzzleView":
                returnObject = new PuzzleView(viewMaker.rootView.getContext());
                break;
            default:
                // Unknown types are logged and get an empty View, so the layout can still be built
                // around them.
                Log.e(TAG, "Defaulting for unhandled type: " + componentType);
                returnObject = new View(viewMaker.rootView.getContext());
        }
        return returnObject;
    }

    /**
     * Each value comes from the view's own field first, then from getMissingKey, then from a
     * hard-coded default: white, opacity 1.0, keep aspect ratio. A missing configuration or an
     * unparseable colour or opacity throws, and the catch below skips drawing for that frame.
     */
    protected void createCircle(String id, Canvas canvas, ShapeView circleView) {
        try {
            ViewConfiguration viewConfiguration = viewMaker.viewConfigurations.get(id);
            if (viewConfiguration == null) viewConfiguration = viewMaker.uniqueConfigurations.get(id);

            //Check orientation for config
            LayoutConfiguration layoutConfiguration;
            // The orientation flag picks which layout configuration supplies the box size, so a
            // rotation changes the circle's size on the next draw.
            if(viewMaker.isPortrait) layoutConfiguration = viewConfiguration.portraitConfiguration;
            else layoutConfiguration = viewConfiguration.landscapeConfiguration;

            // The sizes are whole numbers, so the halves are truncated before conversion: a width
            // of 101 gives cx 50.0.
            float cx = layoutConfiguration.position.width / 2;
            float cy = layoutConfiguration.position.height / 2;

            String foregroundColour, foregroundOpacity;
            boolean keepAspectRatio;

            //Setup foreground colour
            if (circleView.foregroundColour != null && !circleView.foregroundColour.isEmpty()) {
                foregroundColour = circleView.foregroundColour;
            } else {
                // getMissingKey returns an empty string when the key is absent, so the empty check
                // is what selects the default.
                String temp = getMissingKey("foregroundColor", viewConfiguration);
                if (!temp.equals("")) {
                    foregroundColour = temp;
                } else {
                    foregroundColour = "#ffffff";
                }
            }

            //Setup opacity
            if (circleView.foregroundOpacity != null && !circleView.foregroundOpacity.isEmpty()) {
                foregroundOpacity = circleView.foregroundOpacity;
            } else {
                String temp = getMissingKey("foregroundOpacity", viewConfiguration);
                if (!temp.equals("")) {
                    foregroundOpacity = temp;
                } else {
                    foregroundOpacity = "1.0";
                }
            }

            //Setup keep as Circle/Ellipse
            if (circleView.keepAspectRatio != null) {
                keepAspectRatio = circleView.keepAspectRatio;
            } else {
                String temp = getMissingKey("keepAspectRatio", viewConfiguration);
                if (!temp.equals("")) {
                    keepAspectRatio = Boolean.parseBoolean(temp);
                } else {
                    keepAspectRatio = true;
                }
            }

            //Draw shape
            Paint paint = new Paint();
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException for other text, which the catch below absorbs.
            paint.setColor(Color.parseColor(foregroundColour));
            if (foregroundOpacity != null && !foregroundOpacity.isEmpty()) {
                // The alpha set after setColor replaces any alpha in the colour: opacity 0.5 gives
                // (int) 127.5, which is 127.
                double opacity = Double.parseDouble(foregroundOpacity);
                paint.setAlpha((int) (opacity * 255));
            }
            if (keepAspectRatio) {
                //CIRCLE
                int radius = layoutConfiguration.position.width / 2;
                // The radius is the smaller half-side, so the circle fits the box: a 200 by 120
                // box draws radius 60 centred at (100, 60).
                if ((layoutConfiguration.position.width / 2) > (layoutConfiguration.position.height / 2)) {
                    radius = layoutConfiguration.position.height / 2;
                }
                canvas.drawCircle(cx, cy, radius, paint);
            } else {
                //ELLIPSE
                float width = layoutConfiguration.position.width;
                float height = layoutConfiguration.position.height;
                // The ellipse fills the whole configured box from the view's origin instead of
                // using the centre point.
                RectF r = new RectF(0, 0, width, height);
                canvas.drawOval(r, paint);
            }

        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    protected void shapeChecker(String id, Canvas canvas, View shapeView) {
        try {
            ViewConfiguration viewConfiguration = viewMaker.viewConfigurations.get(id);
            if (viewConfiguration == null) viewConfiguration = viewMaker.uniqueConfigurations.get(id);

            float tempCR, cornerRadius = 0;
            String tempBGC, backgroundColour = "";
            String tempO, opacity = "";
            double opacity_double = 0;
            // The parameter is typed as View, so any other kind of view falls back to zero or
            // empty values and gets no rounded drawing.
            if (shapeView instanceof ShapeView) {
                tempCR = ((ShapeView) shapeView).cornerRadius;
                tempBGC = ((ShapeView) shapeView).backgroundColour;
                tempO = ((ShapeView) shapeView).opacity;
            } else {
                tempCR = 0;
                tempBGC = "";
                tempO = "";
            }


            //Setup corner radius
            if (tempCR != 0) {
                cornerRadius = tempCR;
            }

            //Setup background colour
            if (tempBGC != null && !tempBGC.isEmpty()) {
                backgroundColour = tempBGC;
            }

            //Setup Opacity
            if (tempO != null && !tempO.isEmpty()) {
                opacity = tempO;
                // A non-numeric opacity throws NumberFormatException here, which ends the whole
                // method through the catch below.
                opacity_double = Double.parseDouble(opacity);
            }

            if (cornerRadius != 0 && backgroundColour != null && !backgroundColour.isEmpty()) {
                //Clear the background so only the rounded shape is drawn
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    shapeView.setBackgroundDrawable(null);
                } else {
                    shapeView.setBackground(null);
                }

                //Draw shape
                Paint paint = new Paint();
                paint.setColor(Color.parseColor(backgroundColour));
                // An opacity of zero, or none at all, is treated as unset, so the colour keeps its
                // own alpha: "#000000" with opacity "0" is drawn fully opaque.
                if (opacity_double != 0) {
                    paint.setAlpha((int) (opacity_double * 255));
                }
                // The rectangle uses the canvas size, not the layout configuration: a radius of 10
                // on a 100 by 40 canvas rounds each corner by 10 pixels.
                Rect rect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
                RectF rectF = new RectF(rect);
                canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
            }

        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Looks up key in the "default" state bindings of the current orientation, then in those of
     * the other orientation. It returns "" if neither has the key. If a states map exists but has
     * no "default" entry, the NullPointerException is caught and "" is returned without trying the
     * other orientation. Example: in portrait, with the key missing from portrait but landscape
     * holding foregroundColor "#ff0000", the result is "#ff0000".
     */
    public String getMissingKey(String key, ViewConfiguration unique) {
        String returnValue = "";
        try {
            //Get Portrait/Landscape states for current orientation
            //Check current orientation default
            HashMap<String, State> defaultStates = null;
            if (viewMaker.isPortrait) {
                defaultStates = unique.portraitStates;
            } else {
                defaultStates = unique.landscapeStates;
            }
            if (defaultStates != null) {
                State defaultState = defaultStates.get("default");
                if (defaultState.bindings.containsKey(key)) {
                    returnValue = defaultState.bindings.get(key);
                } else {
                    HashMap<String, State> defaultStates2 = null;
                    // The flag is inverted here so that the second lookup uses the opposite
                    // orientation from the first.
                    if (viewMaker.isPortrait == false) {
                        defaultStates2 = unique.portraitStates;
                    } else {
                        defaultStates2 = unique.landscapeStates;
                    }
                    if (defaultStates2 != null) {
                        defaultState = defaultStates2.get("default");
                        if (defaultState.bindings.containsKey(key)) {
                            returnValue = defaultState.bindings.get(key);
                        }
                    }
                }
            } else {
                // If the current orientation has no states map at all, only the opposite
                // orientation is consulted.
                HashMap<String, State> defaultStates2 = null;
                if (viewMaker.isPortrait == false) {
                    defaultStates2 = unique.portraitStates;
                } else {
                    defaultStates2 = unique.landscapeStates;
                }
                if (defaultStates2 != null) {
                    State defaultState = defaultStates2.get("default");
                    if (defaultState.bindings.containsKey(key)) {
                        returnValue = defaultState.bindings.get(key);
                    }
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return returnValue;
    }
}
