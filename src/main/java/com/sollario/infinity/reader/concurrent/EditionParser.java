package com.sollario.infinity.reader.concurrent;

import android.os.AsyncTask;

import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.objectified.ReaderPage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Parses the edition pages feed (JSON, see the "pages" array below) in the background into
 * pageGroups[group][page][subPage]. Each entry of "pages" is one page column: the page itself
 * followed by the entries of its optional "subPages" array. Single paged, every column is its own
 * group; double paged, the first column stands alone and the rest pair up ([0],[1,2],[3,4]...),
 * the last column always closing its group, as ReaderFragment.setDoublePaged regroups them. The
 * listener is told on the main thread; a feed that doesn't parse or lists no page fails.
 */
public class EditionParser extends AsyncTask<String, Void, ArrayList<ArrayList<ArrayList<ReaderPage>>>> {

	public boolean isDoublePaged;
	public Listeners.EditionParserListener listener;

	@Override
	protected ArrayList<ArrayList<ArrayList<ReaderPage>>> doInBackground(String... params) {
		ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups = null;
		try {
			// Bad JSON or no "pages" array throws; caught below so the listener gets failed().
			JSONArray pages = new JSONObject(params[0]).getJSONArray("pages");

			ArrayList<ArrayList<ReaderPage>> columns = new ArrayList<ArrayList<ReaderPage>>();
			for (int i = 0; i < pages.length(); i++) {
				JSONObject json = pages.getJSONObject(i);
				ArrayList<ReaderPage> column = new ArrayList<ReaderPage>();
				// A page without pageNumber is numbered by its place, from 1; its sub-pages take
				// the main page's number unless they carry their own.
				ReaderPage page = parsePage(json, i + 1);
				column.add(page);

				JSONArray subPages = json.optJSONArray("subPages");
				if (subPages != null) {
					for (int j = 0; j < subPages.length(); j++) {
						column.add(parsePage(subPages.getJSONObject(j), page.pageNumber));
					}
				}
				columns.add(column);
			}

			// An empty "pages" array leaves pageGroups null, which reports failed().
			if (columns.size() > 0) {
				pageGroups = new ArrayList<ArrayList<ArrayList<ReaderPage>>>();
				ArrayList<ArrayList<ReaderPage>> group = new ArrayList<ArrayList<ReaderPage>>();
				for (int i = 0; i < columns.size(); i++) {
					group.add(columns.get(i));
					// Same rule as ReaderFragment.setDoublePaged
					if (!isDoublePaged || i == columns.size() - 1 || i % 2 == 0) {
						pageGroups.add(group);
						group = new ArrayList<ArrayList<ReaderPage>>();
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// A failure part way drops everything grouped so far.
			pageGroups = null;
		}
		return pageGroups;
	}

	protected ReaderPage parsePage(JSONObject json, int defaultNumber) {
		ReaderPage page = new ReaderPage();
		page.pid = json.optString("pid", "");
		page.pageNumber = json.optInt("pageNumber", defaultNumber);
		page.pdfUrl = json.optString("pdfUrl", "");
		page.thumbnailUrl = json.optString("thumbnailUrl", "");
		page.viewId = json.optString("viewId", "0");
		// An explicit empty viewId is treated like a missing one, so "0" alone means no template.
		if (page.viewId.equals("")) {
			page.viewId = "0";
		}
		return page;
	}

	@Override
	protected void onPostExecute(ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups) {
		// Without a listener the result is dropped.
		if (listener != null) {
			if (pageGroups == null) {
				listener.failed();
			}
			else {
				listener.editionParsed(pageGroups);
			}
		}
	}
}
