/*
 * Keeps views tied to edition downloads in step with the download manager's callbacks. The
 * constructor builds a listener that turns start and resume into the "downloading" state, finish
 * into "downloaded" and edition deletion into "default", and routes progress callbacks to
 * updateProgress; setListener then registers it and fetches the edition data source. changeState
 * pushes a state to every view tag stored for a guid, while updateProgress records the latest
 * value and fires progress events that can read it back through getDownloadProgress. This class
 * only reads the two tag maps and never adds to them. destroy unregisters the listener and drops
 * the shared references.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.view.View;

import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.manager.InfinityDownloadManager;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadMinion {

    public static final String TAG = "DownloadMinion";
    public ViewMaker viewMaker;
    /**
     * Edition guid to tags of views whose state follows the download, and goes back to "default"
     * when the edition is deleted.
     */
    public HashMap<String, ArrayList<String>> downloadViewMap;
    /**
     * Edition guid to tags of views that show progress. Like downloadViewMap, entries here are
     * never removed by this class.
     */
    public HashMap<String, ArrayList<String>> progressViewMap;
    /**
     * Last progress value reported for each edition guid, written by updateProgress and read by
     * getDownloadProgress; entries are never cleared here, so a finished edition keeps its final
     * value.
     */
    public HashMap<String, Integer> downloadsProgress;
    public PS_EditionDataSource editionDataSource;
    protected PS_HttpRetrieverV25 downloader;
    protected Listeners.EditionChangeListener editionChangeListener;
    protected InfinityDownloadManager downloadManager;

    public DownloadMinion(ViewMaker _viewMaker) {
        viewMaker = _viewMaker;
        downloadViewMap = new HashMap<>();
        progressViewMap = new HashMap<>();
        downloadsProgress = new HashMap<>();
        // Pause, page deletion and cancel callbacks are left empty, so views keep whatever state
        // they last had when those arrive.
        editionChangeListener = new Listeners.EditionChangeListener() {

            @Override
            public void resumeDownload(String guid) {
                DownloadMinion.this.changeState("downloading", guid);
            }

            @Override
            public void pauseDownload(String guid) {
            }

            @Override
            public void downloadStarted(String guid) {
                DownloadMinion.this.changeState("downloading", guid);
            }

            @Override
            public void downloadFinished(String guid) {
                DownloadMinion.this.changeState("downloaded", guid);
            }

            @Override
            public void deletePage(String guid) {
            }

            @Override
            public void deleteEdition(String guid) {
                DownloadMinion.this.changeState("default", guid);
            }

            @Override
            public void cancelDownload(String guid) {
            }

            @Override
            public void progressUpdate(String guid, int progress) {
                DownloadMinion.this.updateProgress(guid, progress);
            }
        };
        // Runs at construction, so viewMaker.fragment.application must already be set for
        // registration to happen; otherwise editionDataSource stays null and both download-state
        // queries return false.
        setListener();
    }

    public void setListener() {
        try {
            InfinityApplication app = viewMaker.fragment.application;
            if (app != null) {
                downloadManager = (InfinityDownloadManager) app.getDownloadManager();
                if (downloadManager != null) {
                    // The contains check lets setListener be called again without registering the
                    // same listener twice, which would run every callback twice.
                    if (downloadManager.downloadChangeListeners != null && !downloadManager.downloadChangeListeners.contains(editionChangeListener))
                        downloadManager.downloadChangeListeners.add(editionChangeListener);
                    // The data source is fetched even when the listener list is null, so state
                    // queries can work without callbacks.
                    editionDataSource = downloadManager.getEditionDataSource();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A tag listed in both maps receives the state twice, once from each pass.
     */
    protected void changeState(String state, String guid) {
        try {
            ArrayList<String> views = downloadViewMap.get(guid);
            if (views != null) {
                for (String view : views) {
                    viewMaker.stateMinion.updateView(view, state);
                    // Only download views fire the DownloadComplete event, and only for the
                    // "downloaded" state; progress views get the state alone.
                    if (state.equalsIgnoreCase("downloaded")) {
                        View currentView = viewMaker.rootView.findViewWithTag(view);
                        viewMaker.eventMinion.doEvents(currentView, "DownloadComplete");
                    }
                }
            }

            // Progress views follow the same state changes, so they switch together with the
            // download views.
            views = progressViewMap.get(guid);
            if (views != null) {
                for (String view : views) {
                    viewMaker.stateMinion.updateView(view, state);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void updateProgress(String guid, int progress) {
        try {
            // The value is stored before the events fire, so a progressUpdate handler that calls
            // getDownloadProgress already sees the new number.
            downloadsProgress.put(guid, progress);

            ArrayList<String> views = progressViewMap.get(guid);
            if (views != null) {
                for (String view : views) {
                    View currentView = viewMaker.rootView.findViewWithTag(view);
                    // Tags with no matching view under rootView are skipped.
                    if (currentView != null) {
                        viewMaker.eventMinion.doEvents(currentView, "progressUpdate");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns 0 for a guid with no report yet; after progressUpdate("g", 40) it returns 40 until a
     * newer value arrives.
     */
    public int getDownloadProgress(String guid) {
        try {
            if (downloadsProgress.containsKey(guid)) {
                return downloadsProgress.get(guid);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * An edition counts as downloading when its download_state is 2 or 0; a missing record, a null
     * data source or any exception gives false.
     */
    public boolean isDownloadingTarget(String target) {
        try {
            PS_EditionModel edition = editionDataSource.getEdition(target);
            if (edition != null) {
                return (edition.download_state == 2 || edition.download_state == 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Only a download_state of 4 counts as downloaded; any other value, a missing record or an
     * exception gives false.
     */
    public boolean isDownloadedTarget(String target) {
        try {
            PS_EditionModel edition = editionDataSource.getEdition(target);
            if (edition != null && edition.download_state == 4) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * The listener is removed first, while downloadManager is still set; after this no callbacks
     * reach this object.
     */
    public void destroy() {
        try {
            downloadManager.downloadChangeListeners.remove(editionChangeListener);
            editionChangeListener = null;
            editionDataSource = null;
            downloadManager = null;

            viewMaker = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
