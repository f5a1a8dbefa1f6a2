/*
 * Applies typefaces to TextViews and spinner adapters. A typeface comes from bundled assets or
 * from a font file under the app files directory's fonts folder, and that file is downloaded first
 * when it is missing. loadFont picks the source: font names or URLs involving Arial map to bundled
 * LibSans assets chosen by Bold or Italic in the name, while other names use a stored file if one
 * exists and otherwise start downloadFontFile for a valid URL. Two static maps are shared by every
 * caller: fontLoadedListeners gathers the views waiting on each URL so one download serves them
 * all, and currentDownloads links each download listener to its font name and URL. Both entries
 * are removed when that download finishes or fails.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollario.httputils.DownloaderException;
import com.sollario.infinity.components.adapters.NothingSelectedSpinnerAdapter;
import com.sollario.infinity.concurrent.remote.PS_LastModifiedDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FontsMinion {

    public static final String TAG = "FontsMinion";
    protected static final boolean isDebug = false;
    /**
     * URL to the views waiting for that font; being static, it holds those view references until
     * the download ends.
     */
    public static HashMap<String, ArrayList<View>> fontLoadedListeners = new HashMap<String, ArrayList<View>>();
    /**
     * Download listener to a two-element array of font name and URL, read back by the listener's
     * own callbacks.
     */
    protected static HashMap<PS_LastModifiedDownloader.PS_BinaryFileProgressListener, String[]> currentDownloads = new HashMap<PS_LastModifiedDownloader.PS_BinaryFileProgressListener, String[]>();

    /**
     * font and fontUrl must be non-null; otherwise the exception is caught and nothing is applied.
     */
    public static void loadFont(View view, String font, String fontUrl) {
        try {
            // Example: "Arial-BoldItalic" picks the bold italic asset, "Arial" picks the regular
            // one, and any font with fontUrl "Arial.ttf" also gets the regular asset.
            if (font.contains("Arial") || fontUrl.equals("Arial.ttf") || fontUrl.equals("Arial.otf")) {
                Typeface typeface = null;
                if (font.equals("Arial") || fontUrl.equals("Arial.ttf") || fontUrl.equals("Arial.otf")) {
                    typeface = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/LibSans-Regular.ttf");
                } else {
                    boolean isBold = false;
                    boolean isItalic = false;

                    if (font.contains("Bold"))
                        isBold = true;
                    if (font.contains("Italic"))
                        isItalic = true;

                    if (isBold && isItalic) {
                        typeface = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/LibSans-BoldItalic.ttf");
                    } else if (isBold) {
                        typeface = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/LibSans-Bold.ttf");
                    } else if (isItalic) {
                        typeface = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/LibSans-Italic.ttf");
                    } else if (isFontAvailable(view.getContext(), font)) {
                        String fontPath = view.getContext().getFilesDir() + "/fonts/" + font;
                        typeface = Typeface.createFromFile(fontPath);
                    } else if (URLUtil.isValidUrl(fontUrl)) {
                        Log.w(TAG, "Downloading font for [" + font + "] @ [" + fontUrl + "]");
                        downloadFontFile(view.getContext(), fontUrl, font, view);
                    } else {
                        Log.e(TAG, "Error - no font available for [" + font + "] @ [" + fontUrl + "]");
                    }
                }
                // typeface is still null when a download was started or no source was found; in
                // the download case the view is updated later by the download listener.
                if (typeface != null) {
                    if (view instanceof TextView) {
                        final TextView textView = (TextView) view;
                        final Typeface finalTypeface = typeface;
                        // On the main thread the typeface is set at once; from any other thread it
                        // is posted to the view so the change runs on the UI thread.
                        if (Looper.getMainLooper().equals(Looper.myLooper())) {
                            textView.setTypeface(finalTypeface);
                        } else {
                            textView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        textView.setTypeface(finalTypeface);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else if (view instanceof Spinner){
                        Spinner spinner = (Spinner)view;
                        NothingSelectedSpinnerAdapter adapter = (NothingSelectedSpinnerAdapter)spinner.getAdapter();
                        if (adapter != null){
                            adapter.nothingSelectedTypeFace = typeface;
                            spinner.setAdapter(adapter);
                        }
                    }
                }
            } else {
                // For non-Arial names there is no asset fallback: a stored file is used, otherwise
                // a download starts, otherwise the miss is only logged.
                if (isFontAvailable(view.getContext(), font)) {
                    String fontPath = view.getContext().getFilesDir() + "/fonts/" + font;
                    final Typeface typeface = Typeface.createFromFile(fontPath);
                    if (view instanceof TextView) {
                        final TextView textView = (TextView) view;
                        if (Looper.getMainLooper().equals(Looper.myLooper())) {
                            textView.setTypeface(typeface);
                        } else {
                            textView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        textView.setTypeface(typeface);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    }else if (view instanceof Spinner){
                        Spinner spinner = (Spinner)view;
                        NothingSelectedSpinnerAdapter adapter = (NothingSelectedSpinnerAdapter)spinner.getAdapter();
                        if (adapter != null){
                            adapter.nothingSelectedTypeFace = typeface;
                            spinner.setAdapter(adapter);
                        }
                    }
                } else if (URLUtil.isValidUrl(fontUrl)) {
                    downloadFontFile(view.getContext(), fontUrl, font, view);
                } else {
                    Log.e(TAG, "Error - no font available for [" + font + "] @ [" + fontUrl + "]");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates the fonts directory as a side effect, and treats any name containing Arial as
     * available without looking for a file.
     */
    public static boolean isFontAvailable(Context context, String fontName) {
        try {
            if (fontName.contains("Arial")){
                return true;
            }
            String path = context.getFilesDir() + "/fonts/";
            File dirCheck = new File(path);
            dirCheck.mkdirs();

            path = path + fontName;
            File fileCheck = new File(path);

            // The file is looked up by exact name under the fonts directory, the same path that
            // downloadFontFile writes to.
            if (fileCheck.exists()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Downloads are de-duplicated by URL: the first caller starts the download and later callers
     * only join that URL's waiting list.
     */
    public static void downloadFontFile(final Context context, final String url, final String fontName, final View view) {
        try {
            // Arial names and URLs return here without downloading, because loadFont serves them
            // from the bundled assets.
            if (fontName.contains("Arial") || url.equals("Arial.ttf") || url.equals("Arial.otf")) {
                //Break here to prevent downloads for Arial
            }else{
                // The key is the URL, not the font name, so two names sharing a URL share one
                // download, saved under the first caller's name.
                if (!fontLoadedListeners.containsKey(url)) {
                    ArrayList<View> viewsList = new ArrayList<View>();
                    viewsList.add(view);
                    fontLoadedListeners.put(url, viewsList);
                    PS_LastModifiedDownloader.PS_BinaryFileProgressListener listener = new PS_LastModifiedDownloader.PS_BinaryFileProgressListener() {

                        @Override
                        public void updateProgress(Integer progress) {

                        }

                        @Override
                        public void finished() {
                            try {
                                // The listener finds its own font data through this, which works
                                // because the entry is stored before the download executes.
                                String[] fontData = currentDownloads.get(this);
                                if (fontData != null) {
                                    String fontName = fontData[0];
                                    // waiting views are keyed by the font url
                                    String url = fontData[1];
                                    ArrayList<View> views = fontLoadedListeners.get(url);
                                    if (views != null && views.size() > 0) {
                                        String fontPath = null;
                                        Typeface createTypeface = null;
                                        for (View view : views) {
                                            if (view != null) {
                                                // The path and typeface are built once from the
                                                // first non-null view and shared with the rest; if
                                                // creating the typeface fails, the attempt is
                                                // repeated for each later view.
                                                if (fontPath == null) {
                                                    fontPath = view.getContext().getFilesDir() + "/fonts/" + fontName;
                                                }
                                                if (createTypeface == null) {
                                                    try {
                                                        createTypeface = Typeface.createFromFile(fontPath);
                                                    } catch (Exception ex) {
                                                    }
                                                }
                                                if (createTypeface != null) {
                                                    if (view instanceof TextView) {
                                                        final TextView textView = (TextView) view;
                                                        final Typeface typeface = createTypeface;
                                                        // The typeface is posted here without a thread
                                                        // check.
                                                        textView.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    textView.setTypeface(typeface);
                                                                } catch (Exception ex) {
                                                                    ex.printStackTrace();
                                                                }
                                                            }
                                                        });
                                                    } else if (view instanceof Spinner){
                                                        Spinner spinner = (Spinner)view;
                                                        NothingSelectedSpinnerAdapter adapter = (NothingSelectedSpinnerAdapter)spinner.getAdapter();
                                                        if (adapter != null){
                                                            adapter.nothingSelectedTypeFace = createTypeface;
                                                            spinner.setAdapter(adapter);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        views.clear();
                                    }
                                    // Both entries are removed only when the listener's font data
                                    // was found.
                                    currentDownloads.remove(this);
                                    fontLoadedListeners.remove(url);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void failed(DownloaderException dex) {
                            // On failure both map entries are cleared, as on success, so the next
                            // request for the URL downloads it again.
                            String[] fontData = currentDownloads.get(this);
                            if (fontData != null) {
                                String fontName = fontData[0];
                                String url = fontData[1];

                                Log.e(TAG, "Errored - "+ dex.error().name() +" " + dex.getHttpCode() + " for [" + fontName + "]:[" + url + "]");
                                currentDownloads.remove(this);
                                fontLoadedListeners.remove(url);
                            }
                        }
                    };
                    // The array order [name, url] is what the callbacks read as fontData[0] and
                    // fontData[1].
                    String[] fontArray = new String[]{fontName, url};
                    // The listener is registered before execute, so its callbacks can always find
                    // their font data.
                    currentDownloads.put(listener, fontArray);
                    // The target path matches the one loadFont and isFontAvailable read, so later
                    // calls find the stored file.
                    String target = context.getFilesDir() + "/fonts/" + fontName;
                    PS_LastModifiedDownloader downloader = new PS_LastModifiedDownloader(context, target, false, listener);
                    downloader.execute(url);
                } else {
                    // This view receives the typeface when the download already under way for this
                    // URL finishes.
                    ArrayList<View> viewsList = fontLoadedListeners.get(url);
                    viewsList.add(view);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
