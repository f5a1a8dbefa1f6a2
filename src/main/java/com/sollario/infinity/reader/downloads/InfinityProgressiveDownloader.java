package com.sollario.infinity.reader.downloads;

import android.content.Context;
import android.os.AsyncTask;

import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.utils.StaticUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Downloads, in the background, every page file (and thumbnail) of an edition that is not stored
 * yet into folderPath + md5(url), the names VerticalFragment and ThumbnailAdapter look for. The
 * edition change listener hears downloadStarted, progressUpdate (percentage of files done) and
 * downloadFinished on the main thread; a cancelled or failed download never reports finished.
 */
public class InfinityProgressiveDownloader {

	public Context context;
	public String publicationGuid;
	public String editionGuid;
	public String folderPath;
	public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;
	public Listeners.EditionChangeListener editionChangeListener;

	protected AsyncTask<Void, Integer, Boolean> task;

	public void downloadPages() {
		try {
			final ArrayList<String> urls = new ArrayList<String>();
			// pageGroups must be set first; a null list throws here, is only logged, and no
			// download starts.
			for (ArrayList<ArrayList<ReaderPage>> group : pageGroups) {
				for (ArrayList<ReaderPage> column : group) {
					for (ReaderPage page : column) {
						if (StaticUtils.isNotEmptyOrNull(page.pdfUrl)) {
							// A url shared by several pages is listed once per page; after the
							// first fetch the file exists and later ones are skipped.
							urls.add(page.pdfUrl);
						}
						if (StaticUtils.isNotEmptyOrNull(page.thumbnailUrl)) {
							urls.add(page.thumbnailUrl);
						}
					}
				}
			}

			task = new AsyncTask<Void, Integer, Boolean>() {

				@Override
				protected void onPreExecute() {
					if (editionChangeListener != null) {
						editionChangeListener.downloadStarted(editionGuid);
					}
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					boolean complete = true;
					for (int i = 0; i < urls.size() && !isCancelled(); i++) {
						// folderPath needs a trailing separator; the name is the same one
						// ThumbnailAdapter reads.
						File file = new File(folderPath + StaticUtils.makeMd5(urls.get(i)));
						// Stored files are skipped. A failed file makes the result incomplete, but
						// the loop goes on with the rest.
						if (!file.exists() && !PageDownloader.download(urls.get(i), file, null)) {
							complete = false;
						}
						// Percentage of files handled, not of bytes: 3 of 8 urls gives 37 by
						// integer division. With no urls the loop never runs, so there is no
						// division by zero.
						publishProgress((i + 1) * 100 / urls.size());
					}
					// A cancel after the last file still keeps downloadFinished from being sent.
					return complete && !isCancelled();
				}

				@Override
				protected void onProgressUpdate(Integer... values) {
					if (editionChangeListener != null) {
						editionChangeListener.progressUpdate(editionGuid, values[0]);
					}
				}

				@Override
				protected void onPostExecute(Boolean complete) {
					if (complete && editionChangeListener != null) {
						editionChangeListener.downloadFinished(editionGuid);
					}
				}
			};
			// Own pool, so the visible page's PageDownloader and other serial tasks are not queued
			// behind the whole edition
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void cancel() {
		if (task != null) {
			// false lets the file in progress finish; the loop stops before the next one.
			task.cancel(false);
		}
	}
}
