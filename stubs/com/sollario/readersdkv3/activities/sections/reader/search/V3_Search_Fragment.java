/*
 * Stand-in for the vendor reader SDK (com.sollario.readersdkv3), which can't be had:
 * the reader's search screen.
 */
package com.sollario.readersdkv3.activities.sections.reader.search;

import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.CompoundButton;

import android.support.v4.app.ListFragment;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV2;
import com.sollario.readersdkv3.xml.searchresults.PS_SearchResult;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Searches editions for query: GET dns_root (the host app's string, read by name) +
 * /API/search.aspx?editionguid=..&amp;query=..&amp;archive=0|1&amp;start=.., answered with
 * &lt;results&gt;&lt;result eid=".." pnum=".."&gt;snippet&lt;/result&gt;&lt;/results&gt;;
 * the hits fill the list through a V3_SearchAdapter. The arguments "eGuid" and "query" give the
 * edition and the first query; archive is 1 when the layout's archive_rb radio is checked, and its
 * progress_spinner shows while a search runs.
 */
public class V3_Search_Fragment extends ListFragment {

	public String query = "";
	public String editionGuid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			editionGuid = args.getString("eGuid");
			if (args.getString("query") != null) {
				query = args.getString("query");
			}
		}
	}

	/**
	 * Runs the search for query from result offset start and shows the hits.
	 */
	public void doSearch(int start) {
		try {
			String url = appString("dns_root") + "/API/search.aspx?editionguid=" + URLEncoder.encode(editionGuid, "UTF-8")
					+ "&query=" + URLEncoder.encode(query, "UTF-8") + "&archive=" + (isArchiveSearch() ? "1" : "0") + "&start=" + start;
			showSpinner(true);
			new PS_HttpRetrieverV2(getActivity(), url, new PS_HttpRetrieverV2.HttpRetrieverListenerV2() {
				@Override
				public void finished(String result) {
					if (isAdded()) {
						showSpinner(false);
						setListAdapter(new V3_SearchAdapter(getActivity(), parseResults(result)));
					}
				}

				@Override
				public void failed(DownloaderException ex) {
					ex.printStackTrace();
					if (isAdded()) {
						showSpinner(false);
					}
				}

				@Override
				public void cancelled() {
				}
			}).execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void finishActivity() {
		if (getActivity() != null) {
			getActivity().finish();
		}
	}

	protected ArrayList<PS_SearchResult> parseResults(String xml) {
		ArrayList<PS_SearchResult> results = new ArrayList<PS_SearchResult>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("result")) {
					PS_SearchResult result = new PS_SearchResult();
					result.eid = parser.getAttributeValue(null, "eid");
					result.pnum = Integer.parseInt(parser.getAttributeValue(null, "pnum"));
					result.text = parser.nextText();
					results.add(result);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return results;
	}

	protected boolean isArchiveSearch() {
		View archive = findLayoutView("archive_rb");
		return archive instanceof CompoundButton && ((CompoundButton) archive).isChecked();
	}

	/**
	 * Shows or hides the layout's progress_spinner, if it has one.
	 */
	protected void showSpinner(boolean show) {
		View spinner = findLayoutView("progress_spinner");
		if (spinner != null) {
			spinner.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The view of the host app's layout with this id name, or null.
	 */
	protected View findLayoutView(String idName) {
		int id = getResources().getIdentifier(idName, "id", getActivity().getPackageName());
		return getView() != null && id != 0 ? getView().findViewById(id) : null;
	}

	protected String appString(String name) {
		int id = getResources().getIdentifier(name, "string", getActivity().getPackageName());
		return id != 0 ? getString(id) : "";
	}
}
