/*
 * Stand-in for the vendor reader SDK (com.sollario.readersdkv3), which can't be had:
 * the Application base class of reader apps.
 */
package com.sollario.readersdkv3.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import com.sollario.httputils.PS_HttpUtils;
import com.sollario.readersdkv3.download.PS_DownloadManager;
import com.sollario.readersdkv3.xml.atex.PS_AtexHandler;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.readersdkv3.xml.editions.PS_Publication;

import java.util.ArrayList;

/**
 * Application base: the publications and their editions known so far, network and screen-size
 * checks, the download manager (made once, on first use, by initializeDownloadManager()) and
 * in-app link actions.
 */
public class V3_Application extends Application {

	/** Publications with their editions, newest first; null until the app fills it. */
	public ArrayList<PS_Publication> publications;
	/** Platform for push: 0 = Google, 1 = Amazon. */
	protected int mOperatingSystem = 0;
	protected PS_DownloadManager downloadManager;

	public V3_Application() {
		super();
	}

	public boolean isNetworkAvailable() {
		return PS_HttpUtils.isNetworkAvailable(this);
	}

	public boolean isXLargeTablet() {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public boolean isTablet() {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public PS_DownloadManager getDownloadManager() {
		if (downloadManager == null) {
			downloadManager = initializeDownloadManager();
		}
		return downloadManager;
	}

	/**
	 * Makes the download manager; subclasses return their own.
	 */
	protected PS_DownloadManager initializeDownloadManager() {
		return new PS_DownloadManager(this, new PS_NotificationHelper(this));
	}

	/**
	 * Teardown hook, called when the application terminates.
	 */
	public void destroy() {
	}

	@Override
	public void onTerminate() {
		destroy();
		super.onTerminate();
	}

	/**
	 * The edition with this guid in any publication, or null.
	 */
	public PS_Edition getEdition(String editionGuid) {
		if (publications != null) {
			for (PS_Publication publication : publications) {
				if (publication.editions != null) {
					for (PS_Edition edition : publication.editions) {
						if (edition.editionguid != null && edition.editionguid.equals(editionGuid)) {
							return edition;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * The newest edition: the first edition of the first publication that has one, or null.
	 */
	public PS_Edition getLatestEdition() {
		if (publications != null) {
			for (PS_Publication publication : publications) {
				if (publication.editions != null && publication.editions.size() > 0) {
					return publication.editions.get(0);
				}
			}
		}
		return null;
	}

	/**
	 * Performs an in-app link action: its "url" parameter, when present, is opened.
	 */
	public void doAtexAction(Context ctx, PS_AtexHandler.AtexObject atexObject) {
		try {
			String url = atexObject.params.get("url");
			if (url != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
