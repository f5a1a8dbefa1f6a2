/*
 * Stand-in for the vendor HTTP utilities library (com.sollario.httputils), which can't be had:
 * the zip extractor the puzzle widget unpacks its downloads with.
 */
package com.sollario.httputils.filemanager;

import android.os.Handler;
import android.os.Looper;

import com.sollario.httputils.PS_HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts zipDir + zipBaseName + ".zip" into extractDir on a background thread; the listener is
 * told the progress and the outcome on the main thread.
 */
public class PS_UnZipper {

	public interface PS_UnZipListener {
		void unZipError(Exception ex);
		void setTotal(int total);
		void setCurrent(int current);
		void progressBarUpdate(int progress);
		void progressBarMax(int max);
		void finishedSuccessfully();
	}

	protected String zipFile;
	protected String extractDir;
	protected PS_UnZipListener listener;
	protected Handler handler = new Handler(Looper.getMainLooper());

	public PS_UnZipper(String zipBaseName, String zipDir, String extractDir, PS_UnZipListener listener) {
		this.zipFile = zipDir + zipBaseName + ".zip";
		this.extractDir = extractDir;
		this.listener = listener;
	}

	public void unzip() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ZipFile zip = new ZipFile(zipFile);
					try {
						final int total = zip.size();
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.setTotal(total);
								listener.progressBarMax(total);
							}
						});
						int count = 0;
						Enumeration<? extends ZipEntry> entries = zip.entries();
						while (entries.hasMoreElements()) {
							ZipEntry entry = entries.nextElement();
							File target = new File(extractDir, entry.getName());
							if (entry.isDirectory()) {
								target.mkdirs();
							} else {
								target.getParentFile().mkdirs();
								InputStream in = zip.getInputStream(entry);
								OutputStream out = new FileOutputStream(target);
								try {
									PS_HttpUtils.copy(in, out);
								} finally {
									out.close();
									in.close();
								}
							}
							final int current = ++count;
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.setCurrent(current);
									listener.progressBarUpdate(current);
								}
							});
						}
					} finally {
						zip.close();
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.finishedSuccessfully();
						}
					});
				} catch (final Exception ex) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.unZipError(ex);
						}
					});
				}
			}
		}).start();
	}
}
