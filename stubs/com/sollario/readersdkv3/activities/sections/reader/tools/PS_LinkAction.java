/*
 * Stand-in for the vendor reader SDK (com.sollario.readersdkv3), which can't be had:
 * the reader's link tool.
 */
package com.sollario.readersdkv3.activities.sections.reader.tools;

import android.net.Uri;

import pdftron.PDF.Annots.Link;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Tools.LinkAction;

/**
 * Link tool with helpers for video links and installed apps.
 */
public class PS_LinkAction extends LinkAction {

	public PS_LinkAction(PDFViewCtrl ctrl) {
		super(ctrl);
	}

	/**
	 * The tapped link, or null.
	 */
	public Link getmLink() {
		return mLink;
	}

	/**
	 * The video id of a YouTube address: its "v" parameter, else its last path segment.
	 */
	public String getYoutubeId(String uri) {
		Uri parsed = Uri.parse(uri);
		String id = parsed.getQueryParameter("v");
		return id != null ? id : parsed.getLastPathSegment();
	}

	/**
	 * The video id of a Vimeo address: its last path segment.
	 */
	public String getVimeoId(String uri) {
		return Uri.parse(uri).getLastPathSegment();
	}

	public boolean isAppInstalled(String packageName) {
		try {
			mPDFView.getContext().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
}
