/*
 * Stand-in for the vendor HTTP utilities library (com.sollario.httputils), which can't be had:
 * the caching text downloader the app fetches its configs, templates and feeds with.
 */
package com.sollario.httputils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Downloads a URL on a background thread and answers on the main thread. The cached copy lives in
 * getFilesDir()/&lt;folder&gt;/md5(url); it is written only when the caller reports that the new
 * download parsed (fileParsedCorrectly). When the download fails the cached copy is served with
 * fromCache = true; with neither, failed(BADDOWNLOAD_NOCACHE). The offline constructor serves the
 * cached copy without going to the network.
 */
public class PS_HttpRetrieverV25 {

	public interface HttpRetrieverListenerV25 {
		void finished(String data, boolean fromCache);
		void failed(DownloaderException ex);
		void cancelled();
	}

	protected Context context;
	protected String url;
	protected String folder;
	protected boolean useCache;
	protected boolean offline;
	protected HttpRetrieverListenerV25 listener;
	/** The last download, kept until the caller says whether it parsed. */
	protected String downloadedData;

	public PS_HttpRetrieverV25(Context ctx, String url, String folder, boolean useCache, HttpRetrieverListenerV25 listener) {
		this.context = ctx;
		this.url = url;
		this.folder = folder;
		this.useCache = useCache;
		this.listener = listener;
	}

	/**
	 * Offline form: no network request; the cached copy, if any, is delivered.
	 */
	public PS_HttpRetrieverV25(Context ctx, String url, String folder, boolean useCache, boolean offline, boolean cacheOnly, HttpRetrieverListenerV25 listener) {
		this(ctx, url, folder, useCache, listener);
		this.offline = offline || cacheOnly;
	}

	public void execute() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				DownloaderException failure = null;
				if (!offline) {
					try {
						final String data = PS_HttpUtils.getString(url);
						downloadedData = data;
						post(new Runnable() {
							@Override
							public void run() {
								listener.finished(data, false);
							}
						});
						return;
					} catch (DownloaderException ex) {
						failure = ex;
					}
				}
				final String cached = useCache ? readCache(context, url, folder) : null;
				if (cached != null) {
					post(new Runnable() {
						@Override
						public void run() {
							listener.finished(cached, true);
						}
					});
				} else {
					final DownloaderException ex = new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE,
							failure != null ? failure.getHttpCode() : 0, "Nothing downloaded and no cached copy of " + url);
					post(new Runnable() {
						@Override
						public void run() {
							listener.failed(ex);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The data parsed: a fresh download becomes the cached copy; a cached copy stays.
	 */
	public void fileParsedCorrectly(Context ctx, String url, String folder, boolean fromCache) {
		try {
			if (!fromCache && useCache && downloadedData != null) {
				File file = cacheFile(ctx, url, folder);
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), downloadedData.getBytes(StandardCharsets.UTF_8));
			}
			downloadedData = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The data did not parse: a fresh download is dropped (an older cached copy stays); a cached
	 * copy that did not parse is deleted. The last two flags are kept as callers pass them.
	 */
	public void fileDidNotParse(Context ctx, String url, String folder, boolean fromCache, boolean keepCache, boolean notify) {
		try {
			downloadedData = null;
			if (fromCache || !keepCache) {
				cacheFile(ctx, url, folder).delete();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected static File cacheFile(Context ctx, String url, String folder) {
		return new File(new File(ctx.getFilesDir(), folder), PS_HttpUtils.md5(url));
	}

	protected static String readCache(Context ctx, String url, String folder) {
		try {
			File file = cacheFile(ctx, url, folder);
			if (file.exists()) {
				return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	protected static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
