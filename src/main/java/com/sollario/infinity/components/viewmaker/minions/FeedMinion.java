/*
 * Downloads feed URLs for views one request at a time and hands the parsed entries to the
 * ViewMaker for display. downloadFeed keeps one listener per URL and collects the waiting view
 * identifiers against it; when a download is already running, the request is pushed onto a stack
 * instead. On success parseFeedForViews resolves each waiting view's configuration and state,
 * parses the text as JSON or XML and displays it. On success, failure or cancel, downloadNext then
 * drops the listener entries and starts the most recently queued request. The downloader field
 * marks the single request in flight and is set back to null so that the next request can start.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.util.Log;
import android.webkit.URLUtil;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.DownloaderException.ERROR;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpRetrieverV25.HttpRetrieverListenerV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.FeedDownload;
import com.sollario.infinity.components.objectified.State;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.parsers.JsonFeedParser;
import com.sollario.infinity.components.parsers.XmlFeedParser;
import com.sollario.infinity.components.viewmaker.ViewMaker;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class FeedMinion {

	protected static final String TAG = "FeedMinion";
	public ViewMaker viewMaker;
	protected PS_HttpRetrieverV25 downloader;

	/**
	 * Listener to the view identifiers that will receive that URL's content.
	 */
	protected HashMap<HttpRetrieverListenerV25, ArrayList<String>> downloadListenersMap = new HashMap<HttpRetrieverListenerV25, ArrayList<String>>();
	/**
	 * URL to its listener, so repeated requests for one URL share a single listener and its view
	 * list.
	 */
	protected HashMap<String, HttpRetrieverListenerV25> listenersMap = new HashMap<String, HttpRetrieverListenerV25>();
	/**
	 * Reverse of listenersMap, used by the callbacks, which only have their own listener to look
	 * up the URL.
	 */
	protected HashMap<HttpRetrieverListenerV25, String> listenersTargetMap = new HashMap<HttpRetrieverListenerV25, String>();
	/**
	 * A stack, so queued requests run last in, first out: with A running, queuing B and then C
	 * means C starts after A.
	 */
	protected Stack<FeedDownload> targets= new Stack<FeedDownload>();

	public void downloadFeed(final String target, final String viewIdentifier, final ViewConfiguration viewConfiguration, final State state) {
		try {
			// An invalid URL is only logged; nothing is queued and no listener is created.
			if (URLUtil.isValidUrl(target)) {
                HttpRetrieverListenerV25 currentListener = listenersMap.get(target);
				if (currentListener == null) {
					currentListener = new HttpRetrieverListenerV25() {
						@Override
						public void finished(String fileContent, boolean fromCache) {
							parseFeedForViews(this, fileContent, fromCache);
						}

						@Override
						public void failed(DownloaderException ex) {
                            String target = listenersTargetMap.get(this);
							Log.e(TAG, "Error - " + ex.getHttpCode() + " : " + ex.error().name() + "[" + target + "]");
							// BADDOWNLOAD_NOCACHE skips the fileDidNotParse report. Either way the
							// downloader is cleared and the queued targets go on.
							if (!ex.error().equals(ERROR.BADDOWNLOAD_NOCACHE)){
								if (downloader != null && viewMaker != null && viewMaker.fragment != null && viewMaker.fragment.isAdded()){
									downloader.fileDidNotParse(viewMaker.fragment.getActivity(), target, "feeds", false, true, false);
								}
							}
							downloader = null;
							viewMaker.removeProgressView();
							downloadNext(this);
						}

						@Override
						public void cancelled() {
							downloader = null;
							viewMaker.removeProgressView();
							downloadNext(this);
						}

					};
					listenersMap.put(target, currentListener);
					listenersTargetMap.put(currentListener, target);
				}

				// The identifier is recorded on the listener before the code decides whether to
				// start or queue the request.
				ArrayList<String> views = downloadListenersMap.get(currentListener);
				if (views == null) {
					views = new ArrayList<String>();
					downloadListenersMap.put(currentListener, views);
				}
				views.add(viewIdentifier);
				// A null downloader means no request is in flight; the constructor is chosen by
				// network availability, passing extra true flags when no network is reported.
				if (downloader == null) {
					if (PS_HttpUtils.isNetworkAvailable(viewMaker.fragment.getActivity())){
						downloader = new PS_HttpRetrieverV25(viewMaker.fragment.getActivity(), target, "feeds", true, currentListener);
					} else {
						downloader = new PS_HttpRetrieverV25(viewMaker.fragment.getActivity(), target, "feeds", true, true, true, currentListener);
					}
					downloader.execute();
				} else {
					// The queued request keeps its configuration and state, though
					// parseFeedForViews looks both up again from viewMaker when content arrives.
					FeedDownload feedDownload = new FeedDownload();
					feedDownload.target = target;
					feedDownload.identifier = viewIdentifier;
					feedDownload.viewConfiguration = viewConfiguration;
					feedDownload.state = state;
					targets.push(feedDownload);
				}
			} else {
				Log.e(TAG, "Error - invalid url [" + target + "]");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Configuration lookup order: viewConfigurations, then uniqueConfigurations, then both again
	 * with the part before the first underscore, so "feed_2" falls back to "feed".
	 */
	protected void parseFeedForViews(HttpRetrieverListenerV25 listener, String fileContent, boolean fromCache){
		try {
			ArrayList<String> identifiers = downloadListenersMap.get(listener);
            String target = listenersTargetMap.get(listener);
			for(String identifier : identifiers){
				ViewConfiguration currentConfig = viewMaker.viewConfigurations.get(identifier);
				if (currentConfig == null) {
					currentConfig = viewMaker.uniqueConfigurations.get(identifier);
				}

				if (currentConfig == null && identifier.contains("_")){
					String realId = identifier.substring(0, identifier.indexOf("_"));
					if (viewMaker.viewConfigurations.containsKey(realId)){
						currentConfig = viewMaker.viewConfigurations.get(realId);
					}
					else if (viewMaker.uniqueConfigurations.containsKey(realId)){
						currentConfig = viewMaker.uniqueConfigurations.get(realId);
					}
				}

				// A view with no chosen state uses "default".
				String chosenStateName = viewMaker.chosenStates.get(identifier);
				if (chosenStateName == null){
					chosenStateName = "default";
				}
				State chosenState = viewMaker.stateMinion.getChosenState(currentConfig, chosenStateName);

				// The feed is parsed once per view with that view's configuration; the first parse
				// clears downloader, so the parsed or not-parsed report is made only once per
				// download.
				ArrayList<FeedContent> feedList = parseFeed(fileContent, currentConfig, fromCache, target);
				if (feedList != null) {
					viewMaker.displayFeedContent(feedList, currentConfig, identifier, chosenState, null);
				}
			}

			// The next request starts only after every waiting view has been handled.
			downloadNext(listener);
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/** Clears the finished target's listener entries, then starts the next queued request. */
	protected void downloadNext(HttpRetrieverListenerV25 listener){
		// The reverse-map removal returns the URL, which is then used as the key to remove the
		// forward entry.
		listenersMap.remove(listenersTargetMap.remove(listener));
		downloadListenersMap.remove(listener);

		// pop takes the newest queued request, and downloadFeed starts it because downloader is
		// null by now.
		if (targets.size() > 0){
			FeedDownload nextDownload = targets.pop();
			downloadFeed(nextDownload.target, nextDownload.identifier, nextDownload.viewConfiguration, nextDownload.state);
		}
	}

	protected ArrayList<FeedContent> parseFeed(String fileContent, ViewConfiguration viewConfiguration, boolean fromCache, String target){
		ArrayList<FeedContent> content = null;
		try {
			// The format is chosen by the first character only: "{" or "[" means JSON, "<" means
			// XML, and anything else, such as leading whitespace, leaves content null and is
			// reported as not parsed.
			if (fileContent.startsWith("{") || fileContent.startsWith("[")) {
				JsonFeedParser parser = new JsonFeedParser();
				content = parser.parse(fileContent, viewConfiguration.dataRootPath);
			} else {
				if (fileContent.startsWith("<")) {
					XmlFeedParser parser = new XmlFeedParser();
					// getBytes uses the platform default charset.
					InputStream stream = new ByteArrayInputStream(fileContent.getBytes());
					content = parser.parse(stream, viewConfiguration.dataRootPath);
				}
			}

			if (content != null) {
				// Reporting and then clearing downloader also frees the slot that downloadFeed
				// checks before starting a new request.
				if (downloader != null) {
					downloader.fileParsedCorrectly(viewMaker.rootView.getContext(), target, "feeds", fromCache);
					downloader = null;
				}
				// trimToSize drops unused list capacity before the entries are kept for display.
				content.trimToSize();
				return content;
			} else {
				Log.e(TAG, "Error - feed content null");
				if (downloader != null) {
					downloader.fileDidNotParse(viewMaker.rootView.getContext(), target, "feeds", fromCache, true, false);
					downloader = null;
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
}
