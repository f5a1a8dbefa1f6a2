/*
 * Shows one or two PDF pages in a viewer control and lays views built from downloaded templates
 * over those pages. onActivityCreated restores saved state, builds the change listener and the
 * per-edition folder path, then either schedules setupReader (when pdfUrl is set) or goes straight
 * to loadView. setupReader creates the control and its tool manager, then opens the local file or
 * downloads each URL one at a time through a stack. For double pages it merges the downloads
 * before loadPagePdf opens them. Once the document loads, the zoom and canvas size are recorded
 * and loadView fetches templates, whose generated views adjustPosition, updateLayout and
 * loopLayout place over the pages. Click listeners outlive recreation in static maps keyed by
 * publicationGuid + editionGuid + pid.
 */
package com.sollario.infinity.reader.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.components.Consts;
import com.sollario.infinity.components.TemplateDownloader;
import com.sollario.infinity.components.objectified.LayoutConfiguration;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.ClickListeners;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.downloads.PageDownloader;
import com.sollario.infinity.reader.tools.InfinityToolManager;
import com.sollario.infinity.reader.tools.Infinity_LinkLoader;
import com.sollario.infinity.reader.tools.PDFUtils;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.readersdkv3.activities.sections.reader.V3_PDFViewCtrl;
import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.xml.links.PS_Link;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFNet;
import pdftron.PDF.PDFViewCtrl;

public class VerticalFragment extends BasicFragment {

    public static final String TAG = "VerticalFragment";
    /**
     * Created lazily in setupReader and set back to null in onDestroy, so most methods check it
     * for null before use.
     */
    protected V3_PDFViewCtrl mPDFView;

    protected ViewGroup rootView;

    public float screenDensity;

    /**
     * Local path of the file to display, built by getDoublePagePdf. One URL gives folderPath +
     * md5(url); two give folderPath + md5(first) + "_" + md5(second).
     */
    protected String page;
    /**
     * Set from the current Configuration in loadTemplate; loopLayout reads it to pick portrait or
     * landscape layouts.
     */
    protected int orientation;
    /**
     * Comma-separated URLs. downloadPage fetches all of them; getDoublePagePdf and completeDps use
     * only the first two.
     */
    public String pdfUrl;
    /**
     * Comma-separated template ids; the first is used for the left page and the second for the
     * right. The exact value "0" makes loadView skip templates.
     */
    public String viewId;
    public String publicationGuid;
    public String editionGuid;
    public String pid;
    public boolean isDoublePaged;
    /**
     * Saved under the key "pageNumber". Links get page = horizontalPosition + 1, and a value of 0
     * picks a different presentation mode in double-page layout.
     */
    public int horizontalPosition;

    /**
     * These four flags decide which arrows onActivityCreated shows and wires up. They are saved
     * and restored with the instance state.
     */
    public boolean canGoUp = false;
    public boolean canGoDown = false;
    public boolean canGoLeft = false;
    public boolean canGoRight = false;

    /**
     * Root view generated for the left template, assigned by the left view maker's ready listener
     * and moved by adjustPosition.
     */
    protected View leftView;

    protected View rightView;

    protected Template leftTemplate;
    protected Template rightTemplate;

    protected ImageView leftArrow;
    protected ImageView rightArrow;
    protected ImageView upArrow;
    protected ImageView downArrow;

    protected ProgressBar loadingSpinner;

    /**
     * Called on tap through changeListener.tapped. It is kept in a static map across recreation
     * because a Bundle cannot hold it.
     */
    public View.OnClickListener pageClickListener;

    public View.OnClickListener goUpListener;

    public View.OnClickListener goDownListener;

    public View.OnClickListener goLeftListener;

    public View.OnClickListener goRightListener;

    /**
     * normalZoom, originalWidth and originalHeight are captured in onDocumentLoaded. Later zoom
     * ratios divide the current canvas width by originalWidth.
     */
    protected double normalZoom;
    protected double originalWidth;
    protected double originalHeight;

    protected InfinityToolManager toolManager;

    /**
     * URLs still to fetch. pop takes from the end, so with "a,b" the file for b is handled first.
     */
    protected Stack<String> downloads;

    protected ViewMaker leftViewMaker;
    protected ViewMaker rightViewMaker;
    /**
     * Per-edition directory: filesDir + "/pdfs/" + publicationGuid + "/" + editionGuid + "/".
     * Downloaded files are named by the MD5 of their URL inside it.
     */
    protected String folderPath;

    /**
     * Handed to the tool manager in setupPdfTools. It reloads templates on scale change, moves
     * overlays on move and forwards taps.
     */
    protected Listeners.PDFChangeListener changeListener;

    /**
     * One instance is shared by every PageDownloader in a download run. Its finished callback
     * starts the next download.
     */
    protected V3_Listeners.ProgressListener progressListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The spinner and all four arrows are looked up once here; onActivityCreated uses the
        // arrows without null checks.
        rootView = (ViewGroup) inflater.inflate(R.layout.view_pdfpage, container, false);

        loadingSpinner = (ProgressBar) rootView.findViewById(R.id.pdfPage_loadingSpinner);

        leftArrow = (ImageView) rootView.findViewById(R.id.pdfPage_arrow_left);
        rightArrow = (ImageView) rootView.findViewById(R.id.pdfPage_arrow_right);
        upArrow = (ImageView) rootView.findViewById(R.id.pdfPage_arrow_right_up);
        downArrow = (ImageView) rootView.findViewById(R.id.pdfPage_arrow_right_down);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("pdfUrl", pdfUrl);
        outState.putString("viewId", viewId);
        outState.putString("publicationGuid", publicationGuid);
        outState.putString("editionGuid", editionGuid);
        outState.putString("pid", pid);
        outState.putBoolean("isDoublePaged", isDoublePaged);
        outState.putInt("pageNumber", horizontalPosition);

        outState.putBoolean("canGoUp", canGoUp);
        outState.putBoolean("canGoDown", canGoDown);
        outState.putBoolean("canGoLeft", canGoLeft);
        outState.putBoolean("canGoRight", canGoRight);

        // Listeners cannot go into a Bundle, so they are stored in static maps under this key. For
        // example "P" + "E" + "7" gives "PE7", and a null field becomes the text "null".
        String key = publicationGuid + editionGuid + pid;

        ClickListeners.clickListeners.put(key, pageClickListener);

        ClickListeners.upClickListeners.put(key, goUpListener);
        ClickListeners.downClickListeners.put(key, goDownListener);
        ClickListeners.leftClickListeners.put(key, goLeftListener);
        ClickListeners.rightClickListeners.put(key, goRightListener);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the fields written in onSaveInstanceState. Listener lookups give null if the
        // static maps no longer hold the key.
        if (savedInstanceState != null) {
            pdfUrl = savedInstanceState.getString("pdfUrl");
            editionGuid = savedInstanceState.getString("editionGuid");
            pid = savedInstanceState.getString("pid");
            publicationGuid = savedInstanceState.getString("publicationGuid");
            viewId = savedInstanceState.getString("viewId");
            isDoublePaged = savedInstanceState.getBoolean("isDoublePaged");
            horizontalPosition = savedInstanceState.getInt("pageNumber");

            canGoUp = savedInstanceState.getBoolean("canGoUp");
            canGoDown = savedInstanceState.getBoolean("canGoDown");
            canGoLeft = savedInstanceState.getBoolean("canGoLeft");
            canGoRight = savedInstanceState.getBoolean("canGoRight");

            String key = publicationGuid + editionGuid + pid;

            pageClickListener = ClickListeners.clickListeners.get(key);

            goUpListener = ClickListeners.upClickListeners.get(key);
            goDownListener = ClickListeners.downClickListeners.get(key);
            goLeftListener = ClickListeners.leftClickListeners.get(key);
            goRightListener = ClickListeners.rightClickListeners.get(key);

        }

        // Must exist before setupPdfTools runs. That order holds because setupReader is posted to
        // run after this method finishes.
        changeListener = new Listeners.PDFChangeListener() {
            @Override
            public void scaleChange() {

                // Reloading both view makers on each scale change lets the overlays and their
                // links follow the zoomed canvas.
                if (leftViewMaker != null)
                    loadTemplate(leftViewMaker, true);

                if (rightViewMaker != null)
                    loadTemplate(rightViewMaker, false);

            }

            @Override
            public void moved() {
                adjustPosition();
            }

            // pageClickListener is null when no listener was registered for this page, e.g. after
            // the process was restarted.
            @Override
            public void tapped() {
                if (pageClickListener != null)
                    pageClickListener.onClick(mPDFView);
            }
        };

        // Must be set before getDoublePagePdf, because page is built from this path.
        folderPath = getActivity().getFilesDir() + "/pdfs/" + publicationGuid + "/" + editionGuid + "/";

        // With no pdfUrl, no PDF control is created. loadView then sizes templates from the
        // fragment's own view.
        if (pdfUrl != null && !pdfUrl.equalsIgnoreCase("")) {
            page = getDoublePagePdf();

            // setupReader runs 10 ms later on the view's message queue, after this method has
            // returned.
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupReader();
                }
            }, 10);
        } else {
            loadView();
        }

        // An arrow is shown only when its flag is set. After a restore its listener may be null,
        // and then a tap does nothing.
        if (canGoUp) {
            upArrow.setVisibility(View.VISIBLE);
            upArrow.bringToFront();
            upArrow.setOnClickListener(goUpListener);
        } else {
            upArrow.setVisibility(View.GONE);
        }

        if (canGoDown) {
            downArrow.setVisibility(View.VISIBLE);
            downArrow.bringToFront();
            downArrow.setOnClickListener(goDownListener);
        } else {
            downArrow.setVisibility(View.GONE);
        }

        if (canGoLeft) {
            leftArrow.setVisibility(View.VISIBLE);
            leftArrow.bringToFront();
            leftArrow.setOnClickListener(goLeftListener);
        } else {
            leftArrow.setVisibility(View.GONE);
        }

        if (canGoRight) {
            rightArrow.setVisibility(View.VISIBLE);
            rightArrow.bringToFront();
            rightArrow.setOnClickListener(goRightListener);
        } else {
            rightArrow.setVisibility(View.GONE);
        }
    }

    /**
     * Use to move view with movement of pdf
     */
    protected void adjustPosition() {
        try {
            // Overlays are moved only once a tool manager exists. Any exception, for example from
            // a missing page, is printed and the views stay where they were.
            if (toolManager != null) {
                int x;
                int y;
                RelativeLayout.LayoutParams params;
                double[] pos;

                // Maps point (0,0) of page 1 (the bottom-left corner in PDF space) to screen
                // coordinates. The top margin is that screen y minus the canvas height, so a
                // screen y of 1800 with a canvas height of 1600 gives a margin of 200.
                pos = mPDFView.convPagePtToScreenPt(0, 0, 1);
                x = (int) pos[0];
                y = (int) (pos[1] - mPDFView.getCanvasHeight());
                if (leftView != null) {
                    params = (RelativeLayout.LayoutParams) leftView.getLayoutParams();
                    params.leftMargin = x;
                    params.topMargin = y;
                    leftView.setLayoutParams(params);
                }

                // The same for page 2, which holds the right-hand view in double-page layout.
                pos = mPDFView.convPagePtToScreenPt(0, 0, 2);
                x = (int) pos[0];
                y = (int) (pos[1] - mPDFView.getCanvasHeight());
                if (rightView != null) {
                    params = (RelativeLayout.LayoutParams) rightView.getLayoutParams();
                    params.leftMargin = x;
                    params.topMargin = y;
                    rightView.setLayoutParams(params);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Download the PDFs listed in pdfUrl for this fragment
     */
    protected void downloadPage() {
        try {
            // With no network this only logs, so the page keeps no document and the spinner state
            // is left unchanged.
            if (PS_HttpUtils.isNetworkAvailable(getActivity())) {

                // Downloads run one after another: each finished callback pops the next URL. An
                // interruption does not continue the chain.
                progressListener = new V3_Listeners.ProgressListener() {
                    @Override
                    public void updateProgress(Integer progress) {
                    }

                    @Override
                    public void finished() {
                        downloadSinglePage();
                    }

                    @Override
                    public void interupted() {
                    }
                };

                downloads = new Stack<String>();

                // "a.pdf,b.pdf" yields two entries. Every entry is queued, even beyond two.
                String[] urls = pdfUrl.split(",");
                for (String s : urls) {
                    downloads.add(s);
                }

                downloadSinglePage();

            } else {
                Log.e(getClass().getSimpleName(), "Unable to download PDF - no network");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void downloadSinglePage() {
        try {
            // Each call handles one URL. A file already in folderPath is skipped by recursing at
            // once, so a fully cached list recurses once per URL.
            if (downloads.size() > 0) {
                String url = downloads.pop();

                String localPid = StaticUtils.makeMd5(url);

                File existingFile = new File(folderPath + localPid);

                if (existingFile.exists()) {
                    //already downloaded, move on to the next
                    downloadSinglePage();
                } else {
                    // The file id passed is md5(url), the same name the existence check above and
                    // completeDps look for.
                    PageDownloader pageDownloader = new PageDownloader(publicationGuid, editionGuid, localPid, getActivity(), progressListener);
                    pageDownloader.execute(url);
                }


            } else {
                // An empty stack means every file is on disk. Double pages are merged into page
                // first; single pages load directly.
                if (isDoublePaged) {
                    //download and complete
                    completeDps();
                } else {
                    loadPagePdf();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void completeDps() {
        try {
            // File names are rebuilt with the same md5(url) scheme used when downloading, so they
            // point at the downloaded files.
            String[] pids = pdfUrl.split(",");

            String fileName = folderPath + StaticUtils.makeMd5(pids[0]);

            // Builds the combined file at page. The second URL's file is passed before the first;
            // with only one URL, just the first file is given.
            if (pids.length > 1) {
                //2 pids
                String fileName2 = folderPath + StaticUtils.makeMd5(pids[1]);
                PDFUtils.makeDoublePage(fileName2, fileName, page);
            } else {
                //1 pid
                PDFUtils.makeDoublePage("", fileName, page);
            }
            // Loads the merged result as soon as the merge call returns.
            loadPagePdf();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected String getDoublePagePdf() {
        String s = "";
        try {
            // If the split or hashing throws, the exception is printed and "" is returned, which
            // pdfExists will not find.
            String[] pids = pdfUrl.split(",");

            if (pids.length > 1) {
                s = folderPath + StaticUtils.makeMd5(pids[0]) + "_" + StaticUtils.makeMd5(pids[1]);
            } else {
                s = folderPath + StaticUtils.makeMd5(pids[0]);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return s;

    }

    /**
     * Load the page PDF into the reader
     */
    protected void loadPagePdf() {
        try {
            // Does nothing unless the fragment is attached and the control exists. This guards
            // download callbacks that finish after the fragment is gone.
            if (isAdded() && mPDFView != null) {

                if (loadingSpinner != null) {
                    // The spinner stays visible until onDocumentLoaded hides it.
                    if (loadingSpinner.getVisibility() != View.VISIBLE)
                        loadingSpinner.setVisibility(View.VISIBLE);

                    loadingSpinner.bringToFront();
                }

                // Setting the document fires the DocumentLoadListener registered in setupReader,
                // which continues with loadView.
                PDFDoc doc = new PDFDoc(page);
                mPDFView.setDoc(doc);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void loadView() {
        try {
            if (viewId != null) {
                String[] viewIds = viewId.split(",");

                // Templates are fetched only when viewId is set and is not exactly "0".
                if (viewIds.length != 0 && !viewId.equals("0")) {

                    TemplateDownloader templateDownloader = new TemplateDownloader();

                    templateDownloader.appId = this.getString(R.string.config_appId);
                    templateDownloader.platformId = application.getApplicationPlatform();
                    templateDownloader.accountId = application.getAccountId();
                    templateDownloader.packageName = application.getPackageName();

                    templateDownloader.context = this.getActivity();

                    // With a loaded PDF, the template size is page 1's width and height, truncated
                    // to int. Without one, it is the fragment view's pixel size, with the width
                    // halved for double pages (1080 wide gives "540").
                    if (mPDFView != null) {
                        int ph = (int) mPDFView.getDoc().getPage(1).getPageHeight();
                        int pw = (int) mPDFView.getDoc().getPage(1).getPageWidth();

                        templateDownloader.width = Integer.toString(pw);
                        templateDownloader.screenWidth = templateDownloader.width;

                        templateDownloader.height = Integer.toString(ph);
                        templateDownloader.screenHeight = templateDownloader.height;
                    } else {
                        if (isDoublePaged) {
                            templateDownloader.width = Integer.toString(getView().getWidth() / 2);
                        } else {
                            templateDownloader.width = Integer.toString(getView().getWidth());
                        }
                        templateDownloader.screenWidth = templateDownloader.width;

                        templateDownloader.height = Integer.toString(getView().getHeight());
                        templateDownloader.screenHeight = templateDownloader.height;
                    }

                    templateDownloader.templatesListener = new com.sollario.infinity.components.Listeners.TemplatesListener() {
                        @Override
                        public void templatesLoaded(HashMap<String, Template> templates) {

                            // An empty map or an error ends the load with no overlay shown.
                            if (templates.size() > 0) {

                                // Re-splits viewId when the callback runs: the first id gives the
                                // left template and the second the right, but only for double
                                // pages.
                                String[] viewIds = viewId.split(",");
                                leftTemplate = templates.get(viewIds[0]);

                                if (isDoublePaged && viewIds.length > 1)
                                    rightTemplate = templates.get(viewIds[1]);

                                // Each side gets a view maker only when its template was returned.
                                // loadTemplate needs the template to be present.
                                if (leftTemplate != null) {
                                    setupLeftViewMaker();
                                    loadTemplate(leftViewMaker, true);
                                }

                                if (rightTemplate != null) {
                                    setupRightViewMaker();
                                    loadTemplate(rightViewMaker, false);
                                }

                                if (leftTemplate == null && rightTemplate == null) {
                                    return;
                                }

                            } else {
                                return;
                            }
                        }

                        @Override
                        public void errored() {
                            return;

                        }
                    };

                    // Collected as Objects into the list that downloadTemplates accepts, then
                    // trimmed to size.
                    ArrayList<Object> ids = new ArrayList<>();

                    for (String s : viewIds) {
                        ids.add(s);
                    }
                    ids.trimToSize();
                    templateDownloader.downloadTemplates(ids);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Create new reader control
     */
    protected void setupReader() {
        try {
            // The control is built and configured only once. Later calls only re-check the file
            // and reload it.
            if (mPDFView == null) {

                mPDFView = new V3_PDFViewCtrl(rootView.getContext(), null);
                mPDFView.setupThumbnails(true, false, false, 0, 50 * 1024 * 1024, 0.1);
                mPDFView.setPageSpacing(0, 3, 0, 0);
                mPDFView.setZoomLimits(2, 1.0, 6.0);
                mPDFView.setBuiltInPageSlidingSpeed(5000, 200);

                mPDFView.setAntiAliasing(true);
                mPDFView.setImageSmoothing(true);
                mPDFView.setCaching(true);
                mPDFView.setClientBackgroundColor(255, 255, 255, false);

                // After load: set the page mode, hide the spinner, record zoom and canvas size as
                // the baseline for later ratios, then fetch templates. Templates therefore come
                // after the page size is known.
                mPDFView.setDocumentLoadListener(new PDFViewCtrl.DocumentLoadListener() {
                    @Override
                    public void onDocumentLoaded() {

                        setReaderOrientation();

                        if (loadingSpinner != null && loadingSpinner.getVisibility() != View.GONE)
                            loadingSpinner.setVisibility(View.GONE);

                        normalZoom = mPDFView.getZoom();

                        originalWidth = mPDFView.getCanvasWidth();
                        originalHeight = mPDFView.getCanvasHeight();
                        loadView();

                    }
                });

                Log.d(TAG, "PDF Version: " + PDFNet.getVersion());

                // Attaches the tool manager, which needs changeListener already built in
                // onActivityCreated.
                setupPdfTools();

                rootView.addView(mPDFView);
            }

            // For double pages, page is the merged file, so it is missing until downloading and
            // merging finish.
            if (!pdfExists()) {
                downloadPage();
            } else {
                loadPagePdf();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void setReaderOrientation() {
        try {
            // The numeric view and presentation modes are passed straight to the control. Double
            // pages use one mode for position 0 and another for every other position.
            if (isDoublePaged) {
                mPDFView.setPageViewMode(0);
                if (horizontalPosition == 0) {
                    mPDFView.setPagePresentationMode(5);
                } else {
                    mPDFView.setPagePresentationMode(3);
                }

            } else {
                mPDFView.setPageViewMode(1);
                mPDFView.setPagePresentationMode(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected boolean pdfExists() {
        boolean exists = false;
        try {
            // new File throws NullPointerException for a null path. That is caught here and
            // reported as not existing.
            File existingPdf = new File(page);
            exists = existingPdf.exists();
        } catch (Exception e) {
            Log.w(TAG, "File not found: " + page);
        }

        return exists;
    }

    @Override
    public void onPause() {
        if (mPDFView != null) {
            // Pauses the control before the fragment pauses; onResume resumes it and then lets
            // each view maker refresh.
            mPDFView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPDFView != null) {
            mPDFView.resume();
        }
        if (leftViewMaker != null)
            leftViewMaker.processOnResume();

        if (rightViewMaker != null)
            rightViewMaker.processOnResume();

    }

    @Override
    public void onDestroy() {
        // Teardown order: close the document, release the overlays and their makers, detach the
        // tool manager both ways, close the tool, remove the control's children, detach it from
        // rootView, destroy it, and drop the reference.
        closeDoc();

        // Overlay views and makers are released only inside this branch, when a tool manager
        // exists.
        if(toolManager != null){
            leftView = null;
            if(leftViewMaker != null){
                leftViewMaker.destroy();
                leftViewMaker = null;
            }
            rightView = null;
            if(rightViewMaker != null){
                rightViewMaker.destroy();
                rightViewMaker = null;
            }
        }

        if (mPDFView != null) {
            mPDFView.setToolManager(null);

            if(toolManager != null){
                toolManager.readerFragment = null;
                toolManager = null;
            }


            mPDFView.closeTool();
            int length = mPDFView.getChildCount();

            if(length > 0)
                mPDFView.removeAllViews();

            rootView.removeView(mPDFView);

            mPDFView.destroy();


            mPDFView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mPDFView != null) {
            // Only the control's memory is purged. Templates and overlay views are kept.
            mPDFView.purgeMemory();
        }
    }

    protected void closeDoc() {
        if (mPDFView != null) {
            mPDFView.closeDoc();
        }

    }


    /**
     * Load template into the given view maker
     */
    public void loadTemplate(final ViewMaker viewMaker, final boolean isLeft) {
        try {
            // Skipped unless attached with a control present. A missing template for the chosen
            // side throws, and the exception is printed here.
            if (isAdded() && mPDFView != null) {
                orientation = this.getActivity().getResources().getConfiguration().orientation;

                viewMaker.orientation = orientation;

                // Ratio of the current canvas width to its width at document load: from 1000 to
                // 2000 gives 2.0.
                double zoom = mPDFView.getCanvasWidth() / originalWidth;
                viewMaker.zoom = zoom;

                // screenDensity receives the zoom recorded when the document loaded, not the
                // device density.
                viewMaker.screenDensity = (float) normalZoom;

                viewMaker.isPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT);

                if (isLeft) {
                    viewMaker.template = leftTemplate;
                    viewMaker.viewConfigurations = leftTemplate.viewConfigurations;
                } else {
                    viewMaker.template = rightTemplate;
                    viewMaker.viewConfigurations = rightTemplate.viewConfigurations;
                }

                viewMaker.loadTemplateVerticalFrag(new Listeners.GetPageLinksListener() {
                    @Override
                    public void gotLinkObjects(ArrayList<PS_Link> thisList) {

                        // Each returned link is pinned to this fragment's page (1-based, so
                        // position 0 becomes page 1) and marked as a rectangle.
                        for (PS_Link l : thisList) {
                            l.page = horizontalPosition + 1;
                            l.isRect = true;
                        }

                        if (mPDFView != null) {
                            // The loader places the links on the control for the given side, the
                            // control redraws, and the loader is destroyed right away.
                            Infinity_LinkLoader ill = new Infinity_LinkLoader(getActivity(), thisList, mPDFView);
                            ill.processPage(isLeft);
                            mPDFView.update();
                            ill.destroy();
                            System.gc();
                        }
                    }
                });

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Create the tool manager for the PDF view
     */
    protected void setupPdfTools() {
        try {
            if (mPDFView != null) {

                // The cast requires the host activity to be InfinityReaderActivity; otherwise the
                // exception is printed and toolManager stays null.
                ReaderView target = ((InfinityReaderActivity) getActivity()).getReaderView();

                // Links the tool manager to the reader fragment when the activity's ReaderView
                // exposes one. Otherwise it is built from the control alone.
                if (target != null && target.readerFragment != null) {
                    toolManager = new InfinityToolManager(mPDFView, target.readerFragment);
                } else {
                    toolManager = new InfinityToolManager(mPDFView);
                }

                toolManager.changeListener = changeListener;


                mPDFView.setToolManager(toolManager);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Without a control this throws inside setReaderOrientation and is printed, so the view
        // makers below still rotate.
        setReaderOrientation();

        if (leftViewMaker != null) {
            leftViewMaker.isPortrait = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
            leftViewMaker.eventMinion.doRotation();
        }

        if (rightViewMaker != null) {
            rightViewMaker.isPortrait = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
            rightViewMaker.eventMinion.doRotation();
        }
    }

    protected void setupLeftViewMaker() {
        try {
            // The maker builds its views into rootView. The ready listener runs once the generated
            // root view exists.
            leftViewMaker = new ViewMaker(this, rootView);
            leftViewMaker.readyListener = new com.sollario.infinity.components.Listeners.ReadyListener() {
                @Override
                public void viewsGenerated(View generatedView) {
                    try {

                        // Creates the tool manager here if setupReader has not yet done so,
                        // because adjustPosition does nothing without one.
                        if (toolManager == null) {
                            setupPdfTools();
                        }

                        // Must be assigned before adjustPosition, which moves leftView.
                        leftView = generatedView;

                        generatedView.setVisibility(View.VISIBLE);
                        generatedView.bringToFront();
                        adjustPosition();

                        updateLayout(generatedView, leftViewMaker);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void setupRightViewMaker() {
        try {
            rightViewMaker = new ViewMaker(this, rootView);
            rightViewMaker.readyListener = new com.sollario.infinity.components.Listeners.ReadyListener() {
                @Override
                public void viewsGenerated(View generatedView) {
                    try {
                        // Same sequence as the left side, but it stores into rightView, so
                        // adjustPosition places it using page 2.
                        if (toolManager == null) {
                            setupPdfTools();
                        }

                        rightView = generatedView;

                        generatedView.setVisibility(View.VISIBLE);
                        generatedView.bringToFront();
                        adjustPosition();

                        updateLayout(generatedView, rightViewMaker);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void updateLayout(View generatedView, ViewMaker viewMaker) {
        try {
            try {
                // Width available to one page: the canvas width, halved for double pages. Its
                // ratio to originalWidth is stored on the tool manager.
                int width = (int) (mPDFView.getCanvasWidth() / (isDoublePaged ? 2 : 1));

                double zoom = width / originalWidth;
                toolManager.calculatedZoom = zoom;

                //find width to fit image
                ViewConfiguration rootConfiguration = viewMaker.viewConfigurations.get(viewMaker.template.rootIdentifier);
                LayoutConfiguration rootLayout;

                // Uses the template root's layout for the current orientation, or the other
                // orientation's layout if that one is missing.
                if (viewMaker.isPortrait) {
                    rootLayout = rootConfiguration.portraitConfiguration;
                } else {
                    rootLayout = rootConfiguration.landscapeConfiguration;
                }

                if (rootLayout == null) // Check if the other exists, use that - will be resized to fit
                {
                    if (!viewMaker.isPortrait) {
                        rootLayout = rootConfiguration.portraitConfiguration;
                    } else {
                        rootLayout = rootConfiguration.landscapeConfiguration;
                    }
                }

                // Fits the template root: height comes from its aspect ratio and is clamped to the
                // canvas height, narrowing the width to keep the ratio.
                double imageRatio = (double) rootLayout.position.width / (double) rootLayout.position.height;

                double oldWidth = rootLayout.position.width;
                double oldHeight = rootLayout.position.height;
                int height = (int) (rootLayout.position.width / imageRatio);

                if (height > mPDFView.getCanvasHeight()) {
                    height = (int) mPDFView.getCanvasHeight();
                    width = (int) (height * imageRatio);
                }


                // Example: a width of 1000 and a template of 500x800 on a 1500-high canvas give no
                // clamp, X 2.0 and Y 1.0, so 2.0 is used. A zoom below 1 is passed as 1.
                double screenAdjustmentX = width / oldWidth;
                double screenAdjustmentY = height / oldHeight;

                loopLayout(generatedView, mPDFView, zoom < 1 ? 1 : zoom, viewMaker, Math.max(screenAdjustmentX, screenAdjustmentY));
            } catch (java.lang.IllegalStateException e) {
                //ignored
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    protected void loopLayout(View view, ViewGroup parent, double zoom, ViewMaker viewMaker, double screenAdjustment) {
        // Walks the tree depth-first, placing every child before its parent, with the same scale
        // everywhere.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;

            int length = viewGroup.getChildCount();

            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    loopLayout(viewGroup.getChildAt(i), viewGroup, zoom, viewMaker, screenAdjustment);
                }
            }

        }

        // The tag must be a String id. It is looked up in the template's configurations first,
        // then in the maker's unique ones.
        String id = (String) view.getTag();
        ViewConfiguration viewConfiguration = viewMaker.viewConfigurations.get(id);

        if (viewConfiguration == null) {
            viewConfiguration = viewMaker.uniqueConfigurations.get(id);
        }

        if (viewConfiguration != null) {

            LayoutConfiguration layoutConfig;

            // Uses the orientation field from loadTemplate, not viewMaker.isPortrait, falling back
            // to the other orientation if needed.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutConfig = viewConfiguration.portraitConfiguration;
            } else {
                layoutConfig = viewConfiguration.landscapeConfiguration;
            }

            if (layoutConfig == null) // Check if the other exists, use that - will be resized to fit
            {
                if (orientation != Configuration.ORIENTATION_PORTRAIT) {

                    layoutConfig = viewConfiguration.portraitConfiguration;
                } else {
                    layoutConfig = viewConfiguration.landscapeConfiguration;
                }
            }

            // Every template coordinate is multiplied by zoom × screenAdjustment: x = 10 with zoom
            // 1 and adjustment 2 is placed at 20.
            double adjustment = zoom * screenAdjustment;

            int x = (int) (layoutConfig.position.x * adjustment);
            int y = (int) (layoutConfig.position.y * adjustment);

            int w = (int) (layoutConfig.position.width * adjustment);
            int h = (int) (layoutConfig.position.height * adjustment);

            view.layout(x, y, x + w, y + h);

        } else {
            Log.e(TAG, "no config for: [" + id + "]");
        }

        // A view with no configuration is still made visible, though its position is left
        // unchanged.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }

        view.bringToFront();
        // Detached views, such as a freshly generated root whose parent here is the PDF control,
        // are attached to the parent passed in.
        if (view.getParent() == null)
            parent.addView(view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to both view makers only when the result code, not the request
        // code, equals REQUEST_RETURNING_PACKET.
        if (resultCode == Consts.Requests.REQUEST_RETURNING_PACKET) {

            if (leftViewMaker != null)
                leftViewMaker.onActivityResult(requestCode, resultCode, data);

            if (rightViewMaker != null)
                rightViewMaker.onActivityResult(requestCode, resultCode, data);

        }
    }
}
