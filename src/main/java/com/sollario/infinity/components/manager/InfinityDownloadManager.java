/*
 * Relays the download manager's four edition callbacks to the listeners in
 * downloadChangeListeners. Each callback passes the edition guid, and progress also passes the
 * percent. Every callback walks a copy of the list and wraps each listener in its own try.
 */
package com.sollario.infinity.components.manager;

import android.content.Context;

import com.sollario.infinity.components.Listeners;
import com.sollario.readersdkv3.core.PS_NotificationHelper;
import com.sollario.readersdkv3.download.PS_DownloadManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader SDK's edition download manager, telling every registered EditionChangeListener
 * about edition downloads (started, progress, finished, deleted) on the main thread. Listeners
 * may add or remove themselves while being told.
 */
public class InfinityDownloadManager extends PS_DownloadManager {
    /**
     * The list is public and unsynchronized, so callers add and remove listeners directly. Each
     * callback takes its copy when it starts, so a listener added during a round is first told on
     * the next callback.
     */
    public List<Listeners.EditionChangeListener> downloadChangeListeners = new ArrayList<Listeners.EditionChangeListener>();

    public InfinityDownloadManager(Context ctx, PS_NotificationHelper notificationHelper) {
        super(ctx, notificationHelper);
    }

    @Override
    protected void onDownloadStarted(String editionGuid) {
        // Iterating a copy keeps a listener that changes the list from causing a
        // ConcurrentModificationException. The try inside the loop stops one listener's exception
        // from skipping the listeners after it.
        for (Listeners.EditionChangeListener listener : new ArrayList<Listeners.EditionChangeListener>(downloadChangeListeners)) {
            try {
                listener.downloadStarted(editionGuid);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onDownloadProgress(String editionGuid, int percent) {
        for (Listeners.EditionChangeListener listener : new ArrayList<Listeners.EditionChangeListener>(downloadChangeListeners)) {
            try {
                // The percent is passed through unchanged; this callback can fire many times for
                // one edition between start and finish.
                listener.progressUpdate(editionGuid, percent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onDownloadFinished(String editionGuid) {
        for (Listeners.EditionChangeListener listener : new ArrayList<Listeners.EditionChangeListener>(downloadChangeListeners)) {
            try {
                listener.downloadFinished(editionGuid);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onEditionDeleted(String editionGuid) {
        for (Listeners.EditionChangeListener listener : new ArrayList<Listeners.EditionChangeListener>(downloadChangeListeners)) {
            try {
                // Deletion reaches listeners through deleteEdition, a separate listener method
                // from the download callbacks, but it uses the same copy-and-catch loop.
                listener.deleteEdition(editionGuid);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
