/*
 * Serves as the app's Application object: it decides edition access from the subscription manager
 * and per-publication purchase options, fetches UI templates and editions, and resolves the user's
 * account id. Template fetching is two-stage: downloadTemplates merges results into
 * cachedTemplates, then parseForViews walks every view configuration for lightbox views and
 * downloadMissingTemplates fetches those before the caller is told. Edition fetching runs
 * download, then EditionsParserTask, then completeSetup, which merges the editions into the
 * inherited publications list by guid. editionsDownloader and editionsUrl hold the request in
 * flight and are cleared once parsing succeeds or fails.
 */
package com.sollario.infinity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.activities.MainActivity;
import com.sollario.infinity.components.Foreground;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.TemplateDownloader;
import com.sollario.infinity.components.manager.InfinityDownloadManager;
import com.sollario.infinity.components.manager.Infinity_LoginManager;
import com.sollario.infinity.components.objectified.Event;
import com.sollario.infinity.components.objectified.PurchaseOptions;
import com.sollario.infinity.components.objectified.Subscription;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.objectified.TemplatePacket;
import com.sollario.infinity.components.objectified.TrackingConfig;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.concurrent.EditionsParserTask;
import com.sollario.infinity.misc.PublicKey;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.pushsdk.Interfaces;
import com.sollario.pushsdk.PushSDK;
import com.sollario.readersdkv3.core.PS_NotificationHelper;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.download.PS_DownloadManager;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.readersdkv3.xml.editions.PS_Publication;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InfinityApplication extends V3_Application {

	/**
	 * Used both as the preferences file name and as the key of the saved account name inside it.
	 */
	public static final String SHARED_PREFS_FILE = "currentUser";
	/**
	 * Account id used when no Google account exists on a non-Amazon device.
	 */
	public static final String DEFAULT_USER = "GOOGLE_PLAY_DEFAULT_USER";

	protected String PACKAGE_NAME;
	protected String editionsUrl;
	/**
	 * Set by downloadEditions and cleared by completeSetup or failedToParseEditions; a new
	 * downloadEditions call replaces it together with editionsUrl.
	 */
	protected PS_HttpRetrieverV25 editionsDownloader;
	protected PS_HttpRetrieverV25.HttpRetrieverListenerV25 editionsDownloadListener;
	public boolean isAppRunning;
	
	public Listeners.SplashListener splashListener; 
	public boolean isGlobalAccess;
	public String defaultPublication;
	public String defaultState;
	public String accountId;
	public String purchasesURL;
	public PS_SubscriptionManager mSubscriptionManager;
	public boolean mBillingSupported;
	public String dataCaptureUrl;
	public boolean alwaysShowDataCapture;
	/**
	 * Keyed by publication guid; isAccessAllowed, queryPurchaseOptions and getPopupView read it.
	 */
	public HashMap<String, PurchaseOptions> purchaseOptions;
	public int splashDelay = 3;
	public String globalPopupView;
	public String readerViewId;
	public String readerComponentId;
	public HashMap<String, Integer> pageIndex;
	/**
	 * Every template fetched so far, keyed by view; downloads merge into it with putAll, so a
	 * later template replaces an earlier one under the same key.
	 */
	public HashMap<String, Template> cachedTemplates;
	public ArrayList<TrackingConfig> trackingConfigs; 
	public String splashUrl;

	public InfinityApplication(){
		super();
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			// Foreground.init is only called from API 14 (Ice Cream Sandwich) upward.
			Foreground.init(this);
		}
		
		pageIndex = new HashMap<String, Integer>();
		cachedTemplates = new HashMap<String, Template>();
		isGlobalAccess = true;
		defaultState = "default";
		mBillingSupported = true;
		purchaseOptions = new HashMap<String, PurchaseOptions>();
		splashDelay = 3;
	}

	/**
	 * Grants access when the subscription manager allows it; otherwise the purchase options
	 * decide. With no purchase options, or if anything throws, the method falls through to true.
	 * With a null pubGuid every publication is tried: for example, two options where only the
	 * second has isFreeAccess give true on the second pass.
	 */
	public boolean isAccessAllowed(String pubGuid, String editionId){
		try
		{
			if(mSubscriptionManager != null && pubGuid != null && editionId != null){
				boolean hasAccess = mSubscriptionManager.requestPermission(pubGuid, editionId);
				if(hasAccess) return true;
			}

			if(purchaseOptions != null && purchaseOptions.size() > 0){
				if(pubGuid != null){
					return queryPurchaseOptions(pubGuid, editionId);
				}
				else{
					Set<Map.Entry<String, PurchaseOptions>> purchaseOptionsSet = purchaseOptions.entrySet();
					for(Map.Entry<String, PurchaseOptions> purchaseOption: purchaseOptionsSet){

						boolean hasAccess = queryPurchaseOptions(purchaseOption.getValue().publicationGuid, editionId);
						if(hasAccess){ 
							return true;
						}
					}
					return false;
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

		return true;
	}

	/**
	 * True when the publication is free, the user is logged in, the edition is listed, or any one
	 * subscription has access; an unknown guid gives false.
	 */
	public boolean queryPurchaseOptions(String pubGuid, String editionId){
		try
		{
			PurchaseOptions purchaseOpt = purchaseOptions.get(pubGuid);
			if(purchaseOpt != null){
				if(purchaseOpt.isFreeAccess || purchaseOpt.isLoggedIn || (purchaseOpt.editions != null && purchaseOpt.editions.contains(editionId))) return true;

				if(purchaseOpt.subscriptions != null){
					for(Subscription sub: purchaseOpt.subscriptions){
						if(sub.access){
							return true;
						}
					}
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns the publication's own popupViewUrl when it is non-empty, else globalPopupView, which
	 * is also returned when the map is empty.
	 */
	public String getPopupView(String publicationId){
		try
		{
			if(purchaseOptions != null && purchaseOptions.size() > 0){
				PurchaseOptions purchaseOpt = purchaseOptions.get(publicationId);
				if(purchaseOpt != null && StaticUtils.isNotEmptyOrNull(purchaseOpt.popupViewUrl)){
					return purchaseOpt.popupViewUrl;
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

		return globalPopupView;
	}

	@Override
	protected PS_DownloadManager initializeDownloadManager(){
		return new InfinityDownloadManager(this, new PS_NotificationHelper(this));
	}

	public String getApplicationPlatform(){
		// Phone is "3"; an extra-large tablet, or an exception while checking, gives "1".
		String pID = "3"; //This is phone
		try
		{
			if(isXLargeTablet()) pID = "1";
		}
		catch(Exception ex){
			pID = "1"; //This is tablet
			ex.printStackTrace();
		}

		return pID;
	}

	/**
	 * Stage one of template loading; the caller's listener is told only after parseForViews, and
	 * downloadMissingTemplates if needed, have run.
	 */
	public void downloadTemplates(final Listeners.TemplatesListener templatesListener, final int width, final int height, ArrayList<Object> missingViews){
		try
		{
			TemplateDownloader uitemplate = new TemplateDownloader();
			uitemplate.appId = getString(R.string.config_appId);
			uitemplate.platformId = getApplicationPlatform();
			uitemplate.context = this;
			uitemplate.accountId = getAccountId();
			uitemplate.packageName = getPackageName();
			// In landscape width and height are swapped while the screen values keep the given
			// order: width 800 and height 480 send width "480", height "800", screenWidth "800",
			// screenHeight "480".
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				uitemplate.width = Integer.toString(width);
				uitemplate.height = Integer.toString(height);
				uitemplate.screenWidth = uitemplate.width;
				uitemplate.screenHeight = uitemplate.height;
			}
			else{
				uitemplate.width = Integer.toString(height);
				uitemplate.height = Integer.toString(width);
				uitemplate.screenWidth = uitemplate.height;
				uitemplate.screenHeight = uitemplate.width;
			}
			uitemplate.templatesListener = new Listeners.TemplatesListener(){

				@Override
				public void templatesLoaded(HashMap<String, Template> templates) {
					// A null result is dropped without calling either listener method.
					if(templates != null){
						cachedTemplates.putAll(templates);
						saveTemplates();
						parseForViews(templatesListener, width, height);
					}
				}

				@Override
				public void errored() {
					if(templatesListener != null)
						templatesListener.errored();
				}

			};
			uitemplate.downloadTemplates(missingViews);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Re-fetches every view already in cachedTemplates by passing all of its keys as the missing
	 * list.
	 */
	public void redownloadTemplates(int width, int height, Listeners.TemplatesListener templatesListener){
		try
		{
			Set<String> cachedKeys = cachedTemplates.keySet();
			ArrayList<Object> missingViews = new ArrayList<Object>();
			for(String cachedView: cachedKeys){
				missingViews.add(cachedView);
			}
			
			missingViews.trimToSize();
			downloadTemplates(templatesListener, width, height, missingViews);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Empty hook called after each merge into cachedTemplates.
	 */
	protected void saveTemplates(){
		
	}

	/**
	 * Stage two: fetches the lightbox views found by parseForViews and reports the whole cache
	 * without parsing again, so views named only inside these templates are not followed.
	 */
	public void downloadMissingTemplates(final Listeners.TemplatesListener templatesListener, int width, int height, ArrayList<Object> missingViews){
		try
		{
			TemplateDownloader uitemplate = new TemplateDownloader();
			uitemplate.appId = getString(R.string.config_appId);
			uitemplate.platformId = getApplicationPlatform();
			uitemplate.context = this;
			uitemplate.accountId = getAccountId();
			uitemplate.packageName = getPackageName();
			// Unlike downloadTemplates, in landscape the screen values are swapped as well: width
			// 800 and height 480 send screenWidth "480" and screenHeight "800".
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				uitemplate.width = Integer.toString(width);
				uitemplate.height = Integer.toString(height);
				uitemplate.screenWidth = Integer.toString(width);
				uitemplate.screenHeight =  Integer.toString(height);
			}
			else{
				uitemplate.width = Integer.toString(height);
				uitemplate.height = Integer.toString(width);
				uitemplate.screenWidth = Integer.toString(height);
				uitemplate.screenHeight =  Integer.toString(width);
			}
			uitemplate.templatesListener = new Listeners.TemplatesListener(){

				@Override
				public void templatesLoaded(HashMap<String, Template> templates) {
					if(templates != null){
						cachedTemplates.putAll(templates);
						saveTemplates();
						if(templatesListener != null)
							templatesListener.templatesLoaded(cachedTemplates);
						Log.i("Application", "Done, finishing");
					}
				}

				@Override
				public void errored() {
					if(templatesListener != null)
						templatesListener.errored();
				}



			};
			uitemplate.downloadTemplates(missingViews);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Collects lightbox packets from every view configuration of every cached template; with none
	 * found the listener gets the cache at once.
	 */
	protected void parseForViews(Listeners.TemplatesListener templatesListener, int width, int height){
		try
		{
			Set<Map.Entry<String, Template>> templatesSet = cachedTemplates.entrySet();
			Iterator<Map.Entry<String, Template>> templatesIT = templatesSet.iterator();
			ArrayList<Object> missingViews = new ArrayList<Object>();

			while (templatesIT.hasNext()) {
				Map.Entry<String, Template> templateEntry = templatesIT.next();
				Template storedTemplate = templateEntry.getValue();
				if(storedTemplate.viewConfigurations != null && storedTemplate.viewConfigurations.size() > 0){
					Set<Map.Entry<String, ViewConfiguration>> viewConfigsSet = storedTemplate.viewConfigurations.entrySet();
					Iterator<Map.Entry<String, ViewConfiguration>> viewConfigurationsIT = viewConfigsSet.iterator();

					while (viewConfigurationsIT.hasNext()) {
						Map.Entry<String, ViewConfiguration> viewConfigurationsEntry = viewConfigurationsIT.next();
						ViewConfiguration viewConfig = viewConfigurationsEntry.getValue();
						ArrayList<TemplatePacket> tempMissingViews = getPackets(viewConfig);
						if(tempMissingViews != null && tempMissingViews.size() > 0){
							missingViews.addAll(tempMissingViews);
						}
					}
				}
			}

			if(missingViews.size() > 0){
				Log.i("Application", "Downloading missing views from templates");
				downloadMissingTemplates(templatesListener, width, height, missingViews);
			}
			else{
				if(templatesListener != null)
					templatesListener.templatesLoaded(cachedTemplates);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Walks child configurations recursively, then the configuration's own events. A packet is
	 * kept for a "loadView" event whose presentationStyle is "lightBox" in any case, using
	 * "viewid" or else "url", unless that value contains "%". Any exception, such as an event with
	 * a null actionType, makes this configuration return null, which callers skip.
	 */
	protected ArrayList<TemplatePacket> getPackets(ViewConfiguration viewConfiguration){
		ArrayList<TemplatePacket> viewIds = null;
		try
		{
			viewIds = new ArrayList<TemplatePacket>();
			if(viewConfiguration != null){

				if(viewConfiguration.childTemplates != null && viewConfiguration.childTemplates.size() > 0){
					Set<Map.Entry<String, ViewConfiguration>> viewConfigsSet = viewConfiguration.childTemplates.entrySet();
					Iterator<Map.Entry<String, ViewConfiguration>> viewConfigurationsIT = viewConfigsSet.iterator();

					while (viewConfigurationsIT.hasNext()) {
						Map.Entry<String, ViewConfiguration> childConfigsEntry = viewConfigurationsIT.next();
						ArrayList<TemplatePacket> tempViewIds = getPackets(childConfigsEntry.getValue());
						if(tempViewIds != null && tempViewIds.size() > 0){
							viewIds.addAll(tempViewIds);
						}
					}
				}

				if(viewConfiguration.events != null && viewConfiguration.events.size() > 0){
					Set<Map.Entry<String, ArrayList<Event>>> eventsSet = viewConfiguration.events.entrySet();
					Iterator<Map.Entry<String, ArrayList<Event>>> eventsIT = eventsSet.iterator();

					while (eventsIT.hasNext()) {
						Map.Entry<String, ArrayList<Event>> eventEntry = eventsIT.next();
						ArrayList<Event> eventsArray = eventEntry.getValue();
						if(eventsArray != null && eventsArray.size() > 0){
							for(Event event:eventsArray){
								if(event.actionType.equals("loadView")){
									if(event.params != null && event.params.size() > 0){
										String presentationStyle = event.params.get("presentationStyle");
										if(presentationStyle != null && presentationStyle.equalsIgnoreCase("lightBox")){
											String viewId = event.params.get("viewid");
											if(viewId == null) viewId = event.params.get("url");
											if(viewId != null && !viewId.contains("%")){
												TemplatePacket packet = new TemplatePacket();
												packet.viewId = viewId;
												packet.width = event.params.get("width");
												packet.height = event.params.get("height");
												viewIds.add(packet);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception ex){
			viewIds = null;
			ex.printStackTrace();
		}

		return viewIds;
	}

	/**
	 * Only a BADDOWNLOAD_NOCACHE failure reaches editionsListener.failed(); other failures go to
	 * failedToParseEditions and the listener is not called.
	 */
	public void downloadEditions(final Listeners.EditionsListener editionsListener, String pubGuid)
	{
		try{	
			editionsDownloadListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25(){
				@Override
				public void finished(String data, boolean fromCache) {
					parseEditions(data, fromCache, editionsListener);
				}

				@Override
				public void failed(DownloaderException ex) {
					if(!ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)){
						failedToParseEditions(false);
					}
					else if(editionsListener != null){
						editionsListener.failed();
					}
				}

				@Override
				public void cancelled() {

				}
			};

			editionsUrl = getString(R.string.dns_root) + getString(R.string.urls_editionsForPublication);
			// The publication guid is put in place of the {PUBLICATIONGUID} placeholder.
			editionsUrl = editionsUrl.replace("{PUBLICATIONGUID}", pubGuid);
			if(isNetworkAvailable()){
				editionsDownloader = new PS_HttpRetrieverV25(this, editionsUrl, "feeds", true, editionsDownloadListener);
			}
			else{
				// Without a network the retriever is built with two extra flags set.
				editionsDownloader = new PS_HttpRetrieverV25(this, editionsUrl, "feeds", true, true, true, editionsDownloadListener);
			}
			editionsDownloader.execute();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Parsing runs in EditionsParserTask; its failure reports the download's fromCache flag to the
	 * retriever and its success goes to completeSetup.
	 */
	protected void parseEditions(String data, final boolean fromCache, final Listeners.EditionsListener editionsListener){
		try
		{
			EditionsParserTask parser = new EditionsParserTask();

			parser.editionsListener = new Listeners.EditionsListener(){
				@Override
				public void failed() {
					failedToParseEditions(fromCache);
				}

				@Override
				public void complete(ArrayList<PS_Edition> editions) {
					completeSetup(editions, fromCache, editionsListener);
				}
			};

			parser.execute(new String[]{data});
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Tells the retriever the feed did not parse and clears it, so a later completion does not
	 * report on it again.
	 */
	protected void failedToParseEditions(boolean fromCache){
		if(editionsDownloader != null){
			editionsDownloader.fileDidNotParse(this, editionsUrl, "feeds", fromCache, true, false);
			editionsDownloader = null;
		}
	}

	protected void completeSetup(ArrayList<PS_Edition> editions, boolean fromCache, Listeners.EditionsListener editionsListener){
		try
		{
			// Reports the successful parse before anything else and clears the retriever, so
			// failedToParseEditions later does nothing.
			if(editionsDownloader != null){
				editionsDownloader.fileParsedCorrectly(this, editionsUrl, "feeds", fromCache);
				editionsDownloader = null;
			}

			// The publication guid comes from the first edition; an existing entry with that guid
			// gets the new editions, otherwise the publication is appended. An empty list goes to
			// the listener unchanged and publications is not touched.
			if(editions.size() > 0){

				PS_Publication publication = new PS_Publication();
				publication.editions = editions;
				publication.guid = editions.get(0).pubguid;

				if(publications == null){
					publications = new ArrayList<PS_Publication>();
				}

				PS_Publication added = null; 

				for(PS_Publication storedPub: publications){
					if(storedPub.guid.equals(publication.guid)){
						added = storedPub;
						break;
					}
				}

				if(added == null)
					publications.add(publication);
				else
					added.editions = publication.editions;

				if(editionsListener != null)
					editionsListener.complete(publication.editions);
			} else if(editionsListener != null)
				editionsListener.complete(editions);

			// The splash is dismissed whether or not editions were found, but not if an earlier
			// step threw.
			if(splashListener != null)
				splashListener.dismiss();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void destroy(){
		if(mSubscriptionManager != null)
			mSubscriptionManager.destroy();
	}

	//Subscriptions/Payments
	public void initializePayments(final Activity ctx){
		int subOS;
		if(!android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon")){
			subOS = 0;
		}
		else{ //Its Kindle
			subOS = 1;
		}

		if(mSubscriptionManager != null){
			mSubscriptionManager.destroy();
		}

		boolean skipLegacy = getResources().getBoolean(R.bool.ps_skip_legacy);

		initilizeSubscriptionManager(ctx, subOS, skipLegacy, new PS_Misc.BillingReadyListener(){

			@Override
			public void onBillingReady(String user_id) {
				mBillingSupported = true;
				// The cast holds because initilizeSubscriptionManager passes
				// Infinity_LoginManager.class; purchasesURL should be set before billing becomes
				// ready, as it is copied only here.
				Infinity_LoginManager loginManager = (Infinity_LoginManager)mSubscriptionManager.getLoginManager();
				loginManager.infinityURL = purchasesURL;
			}

			@Override
			public void onBillingNotSupported(int mPlatform) {

				mBillingSupported = false;
				String msg = getString(R.string.str_failed_to_initialize);
				// Platform 0 adds the Google-specific text to the toast.
				if(mPlatform == 0) msg += getString(R.string.str_failed_to_initialize_google);

				Toast.makeText(ctx,
						msg,
						Toast.LENGTH_LONG).show();
			}

		});
	}

	protected void initilizeSubscriptionManager(Activity ctx, int subOS, boolean skipLegacy, PS_Misc.BillingReadyListener billingReadyListener){
		PACKAGE_NAME = getPackageName();
		mSubscriptionManager = new PS_SubscriptionManager(ctx, subOS, PACKAGE_NAME, skipLegacy, Infinity_LoginManager.class, billingReadyListener, getPublicKey());
	}

	protected String getPublicKey(){
		return PublicKey.GOOGLE_PUBLIC_KEY;
	}

	/**
	 * On Amazon devices the id arrives asynchronously: onSdkAvailable requests it and only a
	 * successful response sets accountId and calls the listener. Elsewhere a single Google account
	 * is used directly, otherwise the saved choice is read.
	 */
	public void setupAccountId(Context context, final Listeners.AccountListener accountListener){

		try {
			if(android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon")){
				PurchasingManager.registerObserver(new PurchasingObserver(this) {

					@Override
					public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
						if(getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL){
							final String userId = getUserIdResponse.getUserId();
							accountId = userId;
							accountListener.accountIdFound();
						}
					}

					@Override
					public void onPurchaseResponse(PurchaseResponse arg0) {
					}

					@Override
					public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse arg0) {
					}

					@Override
					public void onSdkAvailable(boolean arg0) {
						PurchasingManager.initiateGetUserIdRequest();
					}

					@Override
					public void onItemDataResponse(ItemDataResponse arg0) {
					}
				});
			}
			else{
				accountId = DEFAULT_USER;
				Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
				if (accounts.length == 1) {
					accountId = accounts[0].name;
					accountListener.accountIdFound();
				}
				else{
					SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
					// The fallback is DEFAULT_USER with no accounts and empty with several, so two
					// accounts and nothing saved show the chooser; the dialog cannot be cancelled,
					// so a choice must be made before the listener is called.
					accountId =  sharedPrefs.getString(SHARED_PREFS_FILE, accounts.length == 0 ? DEFAULT_USER : "");

					if(accountId.equals("")){
						Dialog accountDialog = showAccountDialog(context, accounts, accountListener);
						accountDialog.setCancelable(false);
						accountDialog.setCanceledOnTouchOutside(false);
						accountDialog.show();
					}
					else{
						accountListener.accountIdFound();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	protected Dialog showAccountDialog(Context context, final Account[] accounts, final Listeners.AccountListener accountListener) {
		final List<String> listItems = new ArrayList<String>();
		for(Account account: accounts){
			listItems.add(account.name);
		}

		final String[] charSequenceItems = listItems.toArray(new String[listItems.size()]);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(getString(R.string.play_services_selectPrimary));
		alertDialogBuilder.setAdapter(new ArrayAdapter<String>(this, R.layout.listitem, charSequenceItems), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// The clicked index maps straight to the account names in the same order as
				// accounts.
				String user = charSequenceItems[item];
				accountId = user;
				saveUser(user);
				accountListener.accountIdFound();
				dialog.dismiss();
			}
		});

		return alertDialogBuilder.create();
	}

	/**
	 * commit writes synchronously, so the next setupAccountId finds the choice and skips the
	 * dialog.
	 */
	protected void saveUser(String user){
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(SHARED_PREFS_FILE, user);
		editor.commit();
	}

	public String getAccountId(){
		try
		{
			if(accountId != null){
				// Base64 of the id with "=" padding removed, for example "ab" becomes "YWI="; a
				// null id gives an empty string.
				return com.example.android.trivialdrivesample.util.Base64.encode(accountId.getBytes()).replace("=", "");
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

		return "";
	}
	
	public void registerForPush(Context context, Interfaces.SuccessListener listener){
		// mOperatingSystem is inherited from V3_Application.
		PushSDK.registerDevice(context, mOperatingSystem, listener);
	}
	
	public void unregisterPush(Context context, Interfaces.SuccessListener listener){
		PushSDK.unregisterDevice(context, mOperatingSystem, listener);
	}
	
	@Override
	public String getPackageName() {
		return super.getPackageName();
	}
	
	public static Class getMainActivity(){
		return MainActivity.class;
	}

}
