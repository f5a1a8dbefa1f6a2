/*
 * Stand-in for the vendor reader SDK (com.sollario.readersdkv3), which can't be had:
 * the edition download manager.
 */
package com.sollario.readersdkv3.download;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.sollario.httputils.PS_HttpUtils;
import com.sollario.readersdkv3.core.PS_NotificationHelper;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads whole editions, one at a time on a background thread: the edition's pages feed (the
 * host app's dns_root + urls_editionPages strings, read by name; JSON {"pages":[{"pdfUrl":..,
 * "subPages":[..]}]}) lists the page files; each goes to
 * getFilesDir()/pdfs/&lt;pubGuid&gt;/&lt;editionGuid&gt;/md5(url). The editions database follows the
 * download (queued, downloading with progress, downloaded).
 * Subclasses hear of it through the on... hooks, which run on the main thread.
 */
public class PS_DownloadManager {

	protected Context context;
	protected PS_NotificationHelper notificationHelper;
	protected PS_EditionDataSource editionDataSource;
	protected ExecutorService executor = Executors.newSingleThreadExecutor();
	protected Handler handler = new Handler(Looper.getMainLooper());
	/** Guids queued or downloading; deleteEdition takes a guid out, which stops its download. */
	protected Set<String> activeDownloads = Collections.synchronizedSet(new HashSet<String>());

	public PS_DownloadManager(Context ctx, PS_NotificationHelper notificationHelper) {
		this.context = ctx;
		this.notificationHelper = notificationHelper;
		this.editionDataSource = new PS_EditionDataSource(ctx);
	}

	public PS_EditionDataSource getEditionDataSource() {
		return editionDataSource;
	}

	/**
	 * Queues the download of every page of the edition. An edition already downloaded is only
	 * reported finished; one already queued is left alone.
	 */
	public void downloadEdition(final PS_Edition edition, Context ctx) {
		final String guid = edition.editionguid;
		PS_EditionModel stored = editionDataSource.getEdition(guid);
		if (stored != null && stored.download_state == PS_EditionDataSource.STATE_DOWNLOADED) {
			post(guid, FINISHED, 100);
			return;
		}
		if (!activeDownloads.add(guid)) {
			return;
		}
		if (stored == null) {
			int pageCount = 0;
			try {
				pageCount = Integer.parseInt(edition.pages);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			editionDataSource.createEdition(guid, edition.pubguid, pageCount, edition.name, edition.date, edition.pubName);
		}
		post(guid, STARTED, 0);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				download(edition);
			}
		});
	}

	protected void download(PS_Edition edition) {
		String guid = edition.editionguid;
		try {
			File folder = new File(context.getFilesDir(), "pdfs/" + edition.pubguid + "/" + guid);
			ArrayList<String> urls = getPageUrls(edition);
			if (urls.isEmpty()) {
				throw new IllegalStateException("No pages listed for edition " + guid);
			}
			for (int i = 0; i < urls.size(); i++) {
				if (!activeDownloads.contains(guid)) {
					return;
				}
				File file = new File(folder, PS_HttpUtils.md5(urls.get(i)));
				if (!file.exists()) {
					PS_HttpUtils.getFile(urls.get(i), file);
				}
				int percent = (i + 1) * 100 / urls.size();
				editionDataSource.setDownloadProgress(guid, percent);
				notificationHelper.showProgress(guid, edition.name, percent);
				post(guid, PROGRESS, percent);
			}
			if (activeDownloads.contains(guid)) {
				editionDataSource.notifyDownloadFinished(guid);
				post(guid, FINISHED, 100);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			activeDownloads.remove(guid);
		}
	}

	/**
	 * Deletes the edition's page files and its database row.
	 */
	public void deleteEdition(String editionGuid) {
		try {
			activeDownloads.remove(editionGuid);
			File[] publications = new File(context.getFilesDir(), "pdfs").listFiles();
			if (publications != null) {
				for (File publication : publications) {
					deleteRecursive(new File(publication, editionGuid));
				}
			}
			editionDataSource.deleteEdition(editionGuid);
			notificationHelper.cancel(editionGuid);
			post(editionGuid, DELETED, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Marks an edition whose pages were fetched elsewhere (progressively) as downloaded.
	 */
	public void downloadFinished(String editionGuid) {
		editionDataSource.notifyDownloadFinished(editionGuid);
		post(editionGuid, FINISHED, 100);
	}

	/**
	 * Queues again every stored edition that is not downloaded yet.
	 */
	public void tryResumeDownloads(Context ctx) {
		try {
			for (PS_EditionModel model : editionDataSource.getEditions(true).values()) {
				if (model.download_state != PS_EditionDataSource.STATE_DOWNLOADED) {
					PS_Edition edition = new PS_Edition();
					edition.editionguid = model.guid;
					edition.pubguid = model.pubGuid;
					edition.pubName = model.pubName;
					edition.name = model.name;
					edition.date = model.date;
					edition.pages = Integer.toString(model.pageCount);
					downloadEdition(edition, ctx);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** Main-thread hook: the edition's download started. */
	protected void onDownloadStarted(String editionGuid) {
	}

	/** Main-thread hook: percentage of the edition's pages downloaded. */
	protected void onDownloadProgress(String editionGuid, int percent) {
	}

	/** Main-thread hook: the edition is downloaded. */
	protected void onDownloadFinished(String editionGuid) {
	}

	/** Main-thread hook: the edition was deleted. */
	protected void onEditionDeleted(String editionGuid) {
	}

	/**
	 * The page file URLs of the edition: the "pdfUrl" of every entry of its pages feed's "pages"
	 * array and of their "subPages" (a value may hold several URLs separated by commas).
	 */
	protected ArrayList<String> getPageUrls(PS_Edition edition) throws Exception {
		ArrayList<String> urls = new ArrayList<String>();
		JSONArray pages = new JSONObject(PS_HttpUtils.getString(getEditionPagesUrl(edition))).getJSONArray("pages");
		for (int i = 0; i < pages.length(); i++) {
			addPageUrls(urls, pages.getJSONObject(i));
			JSONArray subPages = pages.getJSONObject(i).optJSONArray("subPages");
			for (int j = 0; subPages != null && j < subPages.length(); j++) {
				addPageUrls(urls, subPages.getJSONObject(j));
			}
		}
		return urls;
	}

	protected void addPageUrls(ArrayList<String> urls, JSONObject page) {
		for (String url : page.optString("pdfUrl", "").split(",")) {
			if (url.trim().length() > 0) {
				urls.add(url.trim());
			}
		}
	}

	/**
	 * The pages feed URL, from the host app's dns_root, urls_editionPages and config_appId strings.
	 */
	protected String getEditionPagesUrl(PS_Edition edition) {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return (appString("dns_root") + appString("urls_editionPages"))
				.replace("{EGUID}", edition.editionguid)
				.replace("{APPID}", appString("config_appId"))
				.replace("{PLATFORMID}", size >= Configuration.SCREENLAYOUT_SIZE_XLARGE ? "1" : "3")
				.replace("{VERSIONID}", version == null ? "" : version);
	}

	protected String appString(String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id != 0 ? context.getString(id) : "";
	}

	protected static final int STARTED = 0, PROGRESS = 1, FINISHED = 2, DELETED = 3;

	protected void post(final String editionGuid, final int what, final int percent) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (what == STARTED) {
					onDownloadStarted(editionGuid);
				} else if (what == PROGRESS) {
					onDownloadProgress(editionGuid, percent);
				} else if (what == FINISHED) {
					onDownloadFinished(editionGuid);
				} else {
					onEditionDeleted(editionGuid);
				}
			}
		});
	}

	protected static void deleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		file.delete();
	}
}
