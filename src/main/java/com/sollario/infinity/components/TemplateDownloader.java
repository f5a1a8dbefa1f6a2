/*
 * Downloads and parses a batch of view templates one at a time, collects them by viewId and
 * reports the batch to templatesListener. Callers set context, the id fields, packageName, the
 * screen size and templatesListener, then call one downloadTemplates overload, which fills the
 * downloads stack and starts downloadTemplate. downloadTemplate pops one entry, builds its URL and
 * starts a retriever. The retriever's callback leads to parseJson, and the parse callbacks call
 * downloadTemplate again. So only one entry is in flight, and while a batch runs, viewId,
 * templateUrl, width, height and downloader describe that entry.
 */
package com.sollario.infinity.components;

import android.content.Context;
import android.util.Log;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.R;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.objectified.TemplatePacket;
import com.sollario.infinity.components.viewmaker.minions.FontsMinion;
import com.sollario.infinity.concurrent.TemplateTask;
import com.sollario.infinity.utils.StaticUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * Handles downloading a template file from multiple Suite&Cloud urls and storing at Suite&Cloud cachedDownloads
 * 
 *
 */
public class TemplateDownloader 
{
	/**
	 * Pending entries, each a viewId String or a TemplatePacket; popped from the top, so the entry
	 * added last is processed first.
	 */
	protected Stack<Object> downloads;
	protected String viewId;
	/**
	 * Parsed results keyed by viewId; a repeated viewId keeps whichever template was parsed last.
	 */
	protected HashMap<String, Template> templates;
	protected String templateUrl;
	protected String udid;
	
	/**
	 * Dimension strings put into the view URL; width and height are reset for each entry and fall
	 * back to screenWidth and screenHeight.
	 */
	public String width = "0";
	public String height = "0";
	public String screenWidth = "0";
	public String screenHeight = "0";
	
	/**
	 * Must be set before a download starts: a null here makes String.replace throw, which
	 * downloadTemplate's catch swallows, ending the batch with no listener call.
	 */
	public String accountId;
	public String appId;
	public String platformId;
	public String packageName;
	
	public Context context;
	public Listeners.TemplatesListener templatesListener;
	
	/**
	 * Downloads using a list of ViewIds
	 * 
	 * @param viewIds as ArrayList of String(s) and/or TemplatePacket(s)
	 */
	public void downloadTemplates(ArrayList<Object> viewIds){
		// Entries whose viewId is "0" or empty are dropped, and other object types are ignored.
		// Pushing in list order means the last entry downloads first: [A, B, C] runs C, B, A.
		downloads = new Stack<Object>();
		for(Object viewIdObj : viewIds){
			if(viewIdObj instanceof String){
				String viewId = (String)viewIdObj;
				if(!viewId.equals("0") && !viewId.equals(""))  downloads.add(viewId);
			}
			else if(viewIdObj instanceof TemplatePacket)
			{
				TemplatePacket packet = (TemplatePacket)viewIdObj;
				String viewId = packet.viewId;
				if(!viewId.equals("0") && !viewId.equals(""))  downloads.add(packet);
			}
		}
		udid = StaticUtils.getUdid(context);
		templates = new HashMap<String, Template>();
		downloadTemplate();
	}
	
	/**
	 * Downloads using a list of TemplatePackets. TemplatePackets include custom width and height dimensions which 
	 * change the size of the template download
	 * 
	 * @param _downloads as an instance of Stack
	 */
	public void downloadTemplates(Stack<Object> _downloads) 
	{
		// The caller's stack is used as is, without the "0" or empty filter, and is emptied as the
		// chain pops it.
		downloads = _downloads;
		templates = new HashMap<String, Template>();
		udid = StaticUtils.getUdid(context);
		downloadTemplate();
	}
	
	/** 
	 * Performs the actual downloads as a recursive function
	 */
	protected void downloadTemplate()
	{
		try
		{
			// Each pass handles one entry; the next pass starts only from a retriever or parser
			// callback.
			if(downloads.size() > 0)
			{
				Object obj = downloads.pop();
				if(obj instanceof TemplatePacket)
				{
					TemplatePacket packet = (TemplatePacket)obj;
					viewId = packet.viewId;
					// A null or empty packet dimension falls back to the screen size, so width ""
					// with screenWidth "768" gives "768".
					if(packet.width != null && !packet.width.equals("")){
						width = packet.width;
					} else {
						width = screenWidth;
					}
					if(packet.height != null && !packet.height.equals("")){
						height = packet.height;
					} else {
						height = screenHeight;
					}
				}
				else if(obj instanceof String)
				{
					viewId = (String)obj;
					width = screenWidth;
					height = screenHeight;
				}
				
				// A full sub-project URL on the DNS root is used directly, gaining versionid and
				// android query parameters only when they are not already present.
				if(viewId.startsWith(context.getString(R.string.dns_root))  &&  viewId.contains("get_sub_project.aspx")){ // this is for protree rendering
					templateUrl = viewId;
					if(!templateUrl.contains("versionid=")) {
						templateUrl += "&versionid=" + StaticUtils.getAppVersion(context);
					}
					if(!templateUrl.contains("android=")) {
						templateUrl += "&android=" + packageName;
					}
				} else { // this is for standard infinity rendering
					// Otherwise each {…} placeholder in the view URL pattern from resources is
					// replaced with the current values.
					templateUrl = context.getString(R.string.dns_root) + context.getString(R.string.urls_view).replace("{VIEWID}", viewId);
					templateUrl = templateUrl.replace("{WIDTH}", width); //Default Width
					templateUrl = templateUrl.replace("{HEIGHT}", height); //Default Height
					templateUrl = templateUrl.replace("{APPID}", appId);
					templateUrl = templateUrl.replace("{PLATFORMID}", platformId);
					templateUrl = templateUrl.replace("{VERSIONID}", StaticUtils.getAppVersion(context));
					templateUrl = templateUrl.replace("{ACCOUNT_ID}", accountId);
					templateUrl = templateUrl.replace("{PACKAGE_NAME}", packageName);
				}
				
				// The listener is built once and reused for every entry; its failed callback reads
				// templateUrl and downloader when called, so it refers to the entry in flight.
				if(listener == null)
				{
					listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
						@Override
						public void finished(String results, boolean isFromCache) {
							parseJson(results, isFromCache);
						}
						@Override
						public void cancelled() { }
						@Override
						public void failed(DownloaderException ex) {
							Log.e("TemplateDownloader", "Error - " + ex.getHttpCode() + " : " + ex.error().name() + " for "+templateUrl);
							// With no network copy and no cached copy the whole batch is reported
							// as errored and the chain stops; other failures mark the file as not
							// parsed and continue with the next download.
							if(ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)){ 
								// Templates already parsed in this batch are not delivered in this
								// case.
								templatesListener.errored();
							} else {
								if(downloader != null){
									// downloader is cleared after its outcome is recorded, so the
									// null check stops a second record for the same entry.
									downloader.fileDidNotParse(context, templateUrl, "feeds", false, true, false);
									downloader = null;
								}
								downloadTemplate();
							}
						}
					};
				}
				// The retriever is chosen by network availability; both kinds use the "feeds" tag
				// and the shared listener.
				if(PS_HttpUtils.isNetworkAvailable(context))
				{
					downloader = new PS_HttpRetrieverV25(context, templateUrl, "feeds", true, listener);
				}
				else
				{
					downloader = new PS_HttpRetrieverV25(context, templateUrl, "feeds", true, true, true, listener);
				}
				downloader.execute();
			}
			else if(templatesListener != null) // runs on complete
			{
				// Reached when the stack is empty: a batch with no parsed templates is reported as
				// errored, and nothing is called when templatesListener is null.
				if(templates.size() > 0)
					templatesListener.templatesLoaded(templates);
				else
					templatesListener.errored();
			}
		}
		catch(Exception ex)
		{
			// Any exception here ends the chain with no listener call.
			ex.printStackTrace();
		}
	}
	PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener;
	protected PS_HttpRetrieverV25 downloader;
	
	/**
	 * Parses one downloaded body with a new TemplateTask; each result callback records the file's
	 * parse outcome with the retriever and then moves on to the next entry.
	 */
	protected void parseJson(String results, boolean isFromCache)
	{
		try{
			TemplateTask parser = new TemplateTask();
			parser.udid = StaticUtils.getUdid(context);
			parser.templateListener = new Listeners.TemplateListener(){
				@Override
				public void templateLoaded(Template parsedTemplate) {
					if(downloader != null){
						downloader.fileParsedCorrectly(context, templateUrl, "feeds", isFromCache);
						downloader = null;
					}
					// viewId still names the entry just downloaded, because no other download
					// starts until this callback runs.
					templates.put(viewId, parsedTemplate);
					downloadTemplate();
				}
				@Override
				public void templateFailed() {
					if(downloader != null){
						downloader.fileDidNotParse(context, templateUrl, "feeds", isFromCache, true, false);
						downloader = null;
					}
					downloadTemplate();
				}
                @Override
                public void requestFont(String fontName, String fontURL) {
					if(!FontsMinion.isFontAvailable(context, fontName)){
						FontsMinion.downloadFontFile(context, fontURL, fontName, null);
					}
                }
            };
            // An exception while starting the parse ends the chain with no listener call.
            parser.execute(results);
		} catch (Exception ex) { ex.printStackTrace(); } 
	}
}
