/*
 * Stand-in for the vendor HTTP utilities library (com.sollario.httputils), which can't be had:
 * the plain text downloader, without a cache.
 */
package com.sollario.httputils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Downloads a URL on a background thread and answers finished or failed on the main thread.
 */
public class PS_HttpRetrieverV2 {

	public interface HttpRetrieverListenerV2 {
		void finished(String result);
		void failed(DownloaderException ex);
		void cancelled();
	}

	protected String url;
	protected HttpRetrieverListenerV2 listener;

	public PS_HttpRetrieverV2(Context ctx, String url, HttpRetrieverListenerV2 listener) {
		this.url = url;
		this.listener = listener;
	}

	public void execute() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Runnable answer;
				try {
					final String data = PS_HttpUtils.getString(url);
					answer = new Runnable() {
						@Override
						public void run() {
							listener.finished(data);
						}
					};
				} catch (final DownloaderException ex) {
					answer = new Runnable() {
						@Override
						public void run() {
							listener.failed(ex);
						}
					};
				}
				new Handler(Looper.getMainLooper()).post(answer);
			}
		}).start();
	}
}
