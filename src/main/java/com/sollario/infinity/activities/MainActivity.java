/*
 * Drives app start-up as a chain of downloads. Once the account id is known it fetches the
 * purchases config, then the tracking config, then the root app config. Each step's parser, or its
 * no-cache failure branch, starts the next step, so the order is fixed. Parsed results go into
 * fields of the shared application object, which later steps and trackEvent read. After the
 * templates named by the root config arrive, the splash screen, payments, data capture, push
 * prompt and login popup follow, mostly through onActivityResult request codes. A separate
 * geofence path downloads fence definitions, registers them and unregisters stored ones no longer
 * listed.
 */
package com.sollario.infinity.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV2;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Consts;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.objectified.PurchaseOptions;
import com.sollario.infinity.components.objectified.Subscription;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.objectified.TrackingConfig;
import com.sollario.infinity.components.objectified.TrackingEvent;
import com.sollario.infinity.location.geofencing.GeoFenceParser;
import com.sollario.infinity.location.geofencing.GeofenceRemover;
import com.sollario.infinity.location.geofencing.GeofenceRequester;
import com.sollario.infinity.location.helpers.GeofenceUtils;
import com.sollario.infinity.location.helpers.SimpleGeofence;
import com.sollario.infinity.location.models.PS_GeoFence;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.pushsdk.PushSDK;
import com.sollario.readersdkv3.components.ConnectionChangedReceiver;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.thirdparty.googleanalytics.PS_GoogleAnalytics;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the start-up state for one activity instance: which one-shot steps have already run
 * (launch tracking, splash, data capture, payments), the downloaders in flight whose result must
 * still be reported as parsed or not parsed, and the screen size used to fill URL templates.
 */
public class MainActivity extends InfinityActivity {
	/**
	 * Set by trackAppLaunch so the launch event is sent at most once per activity instance, even
	 * when setup runs again after reconnection and the tracking config is parsed a second time.
	 */
	protected boolean hasNotifiedLaunch = false;
	/** A push open that came before the tracking config; it is tracked once the config is parsed. */
	protected boolean hasPendingPushOpen = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//handle any push notifications
		onNewIntent(getIntent());

		// The request queue singleton is pointed at this activity's cache directory on every
		// create. The launch intent is handled first, which only sets a flag or sends a tracking
		// event.
		String mCacheFilePath = getCacheDir().getAbsolutePath();
		RequestQueueSingleton single = RequestQueueSingleton.getInstance();
		single.initalizeQueue(mCacheFilePath);
	}
	
	@Override
	public void onNewIntent(Intent intent){
		// Called directly from onCreate with the launch intent as well as for later intents, so a
		// push that starts the app and one that reopens it take the same path.
		Bundle extras = intent.getExtras();
		if(extras != null){
			// Only the presence of the key is tested; its value is ignored. trackEvent finds
			// nothing to send while trackingConfigs is still null, so on a cold start the open
			// waits for the tracking config.
			if(extras.containsKey("pushNotification")){
				Log.i("Nico", "Pushed: ");
				//the intent was created from a push notification
				if(application.trackingConfigs == null)
					hasPendingPushOpen = true;
				else
					trackOpenPushNotification();
			}
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void setup(){
		// Screen size is reduced by the status bar, from the height in portrait and from the width
		// in landscape, then divided by the density scale. Example: wh {1080, 1920}, status bar 72
		// px and scale 3.0 in portrait give screenHeight (1920 - 72) / 3 = 616 and screenWidth
		// 1080 / 3 = 360.
		final int[] wh = StaticUtils.getScreenSize(this);
		double densityScale = StaticUtils.getScreenDensityScale(this); 

		int orientation = getResources().getConfiguration().orientation;
		int statusBarHeight = 0;
		
		// The status bar height is read from the platform's own dimension resource. When the
		// identifier is not found it is 0, so statusBarHeight stays 0 and nothing is subtracted.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}

		if(orientation == Configuration.ORIENTATION_PORTRAIT) {
			screenHeight = (wh[1] - statusBarHeight);
			screenWidth = wh[0];
		} else {
			screenHeight = wh[1];
			screenWidth = (wh[0] - statusBarHeight);
		}

		// The int casts truncate, so 616.7 becomes 616. These values fill the {WIDTH} and {HEIGHT}
		// placeholders of the config URLs and size the template download.
		screenHeight = (int)(screenHeight / densityScale);
		screenWidth = (int)(screenWidth / densityScale);
		
		if((!Build.MANUFACTURER.equalsIgnoreCase("amazon")) && (checkPlayServices(this))){
		}
		
		// The download chain starts only from this callback, so nothing is fetched until the
		// application reports an account id, which the URLs embed as {ACCOUNT_ID}.
		Listeners.AccountListener accountListener = new Listeners.AccountListener() {
			
			@Override
			public void accountIdFound() {
				downloadPurchaseConfig();
			}
		};
		
		application.setupAccountId(this, accountListener);
	}
	
	/**
	 * First link of the chain. Builds the purchases URL by plain String.replace, so an unknown
	 * placeholder stays literal in the URL. A successful download goes to parsePurchasesConfig. A
	 * failure either jumps straight to the tracking config when there is no cache, or hands the
	 * downloader its cached fallback through giveCachedPurchasesConfig.
	 */
	protected void downloadPurchaseConfig(){
		try{
			//Now get publication purchasesConfig configs
			purchasesConfigUrl = getString(R.string.dns_root) + getString(R.string.urls_purchased);
			purchasesConfigUrl = purchasesConfigUrl.replace("{APPID}", getString(R.string.config_appId));
			purchasesConfigUrl = purchasesConfigUrl.replace("{PLATFORMID}", application.getApplicationPlatform());
			purchasesConfigUrl = purchasesConfigUrl.replace("{ACCOUNT_ID}", application.getAccountId());
			purchasesConfigUrl = purchasesConfigUrl.replace("{PACKAGE_NAME}", application.getPackageName());
			purchasesConfigUrl = purchasesConfigUrl.replace("{VERSIONID}", StaticUtils.getAppVersion(this));

			int orientation = getResources().getConfiguration().orientation;
			
			// In landscape the two values are swapped, so screenWidth 600 and screenHeight 360
			// give WIDTH=360 and HEIGHT=600. The same swap is repeated in downloadConfig and
			// parseConfig and must stay consistent across all three.
			if(orientation == Configuration.ORIENTATION_PORTRAIT) {
				purchasesConfigUrl = purchasesConfigUrl.replace("{WIDTH}", Integer.toString(screenWidth));
				purchasesConfigUrl = purchasesConfigUrl.replace("{HEIGHT}", Integer.toString(screenHeight));
			}else{
				purchasesConfigUrl = purchasesConfigUrl.replace("{WIDTH}", Integer.toString(screenHeight));
				purchasesConfigUrl = purchasesConfigUrl.replace("{HEIGHT}", Integer.toString(screenWidth));
			}
			
			Log.i("Nico", "purchase config url: " + purchasesConfigUrl);
			
			PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
				
				@Override
				public void finished(String result, boolean fromCache) {
					parsePurchasesConfig(result, fromCache);
				}
				
				@Override
				public void cancelled() {
				}

				@Override
				public void failed(DownloaderException ex) {
					Log.e("MainActivity", "Error - " + ex.getHttpCode() + " : " + ex.error().name());
					// With neither a download nor a cache there is nothing to parse, so the chain
					// moves straight on to the tracking config instead of stalling. Any other
					// error goes back to the downloader for its cached copy.
					if(ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)){
						getTrackingConfig();
					}else{
						giveCachedPurchasesConfig(false);
					}
					
					isRefreshing = false;
				}
			};
			
			// Both branches use the same URL and the same "feeds" name. The later
			// fileParsedCorrectly and fileDidNotParse calls repeat these values, so a change here
			// must be made in all of those places.
			if(PS_HttpUtils.isNetworkAvailable(this)){
				//you're online
				purchasesConfigDownloader = new PS_HttpRetrieverV25(this, purchasesConfigUrl, "feeds", true, listener);
				application.purchasesURL = purchasesConfigUrl;
			}else{
				//OK no internet, but could the file be cached?
				purchasesConfigDownloader = new PS_HttpRetrieverV25(this, purchasesConfigUrl, "feeds", true, true, true, listener);
				application.purchasesURL = purchasesConfigUrl;
			}
			purchasesConfigDownloader.execute();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	
	/**
	 * Copies the purchases JSON into the application object: a canonical default state, the global
	 * access flag and popup URL, and one PurchaseOptions per publication keyed by its guid. The
	 * finally block calls getTrackingConfig whether parsing succeeds or throws, so a malformed
	 * purchases file does not halt start-up.
	 */
	protected void parsePurchasesConfig(final String result, final boolean fromCache){
		try{
			//parse the purchase options
			JSONObject purchasesConfig = new JSONObject(result);
	
			// This local JSONObject shadows the activity's application field, which is why the
			// assignments below go through this.application.
			JSONObject application = purchasesConfig.optJSONObject("application");
			if(application != null){
				String defaultState = application.optString("defaultState");
				
				String downloaded = "downloaded";
				String downloading = "downloading";
				String free = "free";
				String loggedIn = "loggedin";
				String purchase = "purchase";
				String purchased = "purchased";
				String purchasing = "purchasing";
				String selected = "selected";
				
				
				// The server value is matched case-insensitively and stored in its lower-case
				// spelling, so "Purchased" becomes "purchased". Any value outside the eight known
				// states, including a missing one, leaves the previous defaultState untouched.
				if(defaultState.equalsIgnoreCase(downloaded)){
					this.application.defaultState = downloaded;
				}else if(defaultState.equalsIgnoreCase(downloading)){
					this.application.defaultState = downloading;
				}else if(defaultState.equalsIgnoreCase(free)){
					this.application.defaultState = free;
				}else if(defaultState.equalsIgnoreCase(loggedIn)){
					this.application.defaultState = loggedIn;
				}else if(defaultState.equalsIgnoreCase(purchase)){
					this.application.defaultState = purchase;
				}else if(defaultState.equalsIgnoreCase(purchased)){
					this.application.defaultState = purchased;
				}else if(defaultState.equalsIgnoreCase(purchasing)){
					this.application.defaultState = purchasing;
				}else if(defaultState.equalsIgnoreCase(selected)){
					this.application.defaultState = selected;
				}
				
				this.application.isGlobalAccess = application.optBoolean("access");
				this.application.globalPopupView = application.optString("popupviewurl");
			}
			
			JSONArray publications = purchasesConfig.optJSONArray("publications");
			if(publications != null){
				int pCount = publications.length();
				
				if(pCount > 0){
					for(int i = 0; i < pCount; i++){
						JSONObject pub = publications.optJSONObject(i);
						if(pub != null){
							String pubGuid = pub.optString("publicationguid");
							
							// Publications without a guid are dropped. A repeated guid replaces
							// the earlier entry, because the map is keyed by guid.
							if(!pubGuid.equals("")){
								PurchaseOptions pO = new PurchaseOptions();
								pO.publicationGuid = pubGuid;
								pO.publicationName = pub.optString("name");
								pO.isFreeAccess = pub.optBoolean("freeaccess");
								pO.isLoggedIn = pub.optBoolean("loggedin");
								pO.popupViewUrl = pub.optString("popupviewurl");
								
								JSONArray editions = pub.optJSONArray("editions");
								if(editions != null){
									int eCount = editions.length();
									// The editions and subscriptions lists are assigned only when
									// the JSON array has entries. A missing or empty array leaves
									// whatever value PurchaseOptions starts with, and edition
									// entries with an empty guid are skipped.
									if(eCount > 0){
										pO.editions = new ArrayList<String>();
										
										for(int j = 0; j < eCount; j++){
											JSONObject edition = editions.optJSONObject(j);
											if(edition != null){
												String editionGuid = edition.optString("editionguid");
												if(!editionGuid.equals("")){
													pO.editions.add(editionGuid);
												}
											}
										}
									}
								}
								
								JSONArray subscriptions = pub.optJSONArray("subscriptions");
								if(subscriptions != null){
									int sCount = subscriptions.length();
									if(sCount > 0){
										pO.subscriptions = new ArrayList<Subscription>();
										
										for(int j = 0; j < sCount; j++){
											JSONObject subscription = subscriptions.optJSONObject(j);
											if(subscription != null){
												Subscription s = new Subscription();
												s.access = subscription.optBoolean("access");
												s.archive = subscription.optBoolean("archive");
												s.startDate = subscription.optString("startdate");
												s.endDate = subscription.optString("enddate");
												pO.subscriptions.add(s);
											}
										}
										pO.subscriptions.trimToSize();
									}
								}
								
								this.application.purchaseOptions.put(pubGuid, pO);
							}
						}
					}
				}
			}
			
			JSONArray purchases = purchasesConfig.optJSONArray("Purchases");
			if(purchases!= null){
				
			}
			
			// The downloader is told the file parsed correctly and is then dropped. When parsing
			// throws, this report is skipped and the field keeps the downloader.
			if(this.purchasesConfigDownloader != null){
				purchasesConfigDownloader.fileParsedCorrectly(this, purchasesConfigUrl, "feeds", fromCache);
				purchasesConfigDownloader = null;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally {
			getTrackingConfig();
		}
	}
	
	/**
	 * Reports a failed download back to the downloader with the same URL and "feeds" name. The
	 * field is then cleared, so each downloader gets at most one such report.
	 */
	protected void giveCachedPurchasesConfig(boolean fromCache){
		try{
			if(purchasesConfigDownloader != null){
				//if cache is included then try and get from cache, but over ride the parsed configs
				purchasesConfigDownloader.fileDidNotParse(this, purchasesConfigUrl, "feeds", fromCache, true, false);
				purchasesConfigDownloader = null;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Connectivity receiver and filter, used only while the no-content dialog is waiting for a
	 * connection.
	 */
	protected ConnectionChangedReceiver conRec;
	protected IntentFilter listenForConnection;
	
	/**
	 * Third link of the chain. The templates listener is assigned before the download starts,
	 * because parseConfig passes this field to downloadTemplates. When the templates arrive, the
	 * root view's template becomes the active one and completeSetup continues start-up.
	 */
	protected void downloadConfig(){
		try{
			templatesListener = new Listeners.TemplatesListener() {
			
				@Override
				public void templatesLoaded(HashMap<String, Template> templates) {
					// rootViewId was set by parseConfig from the first viewControllers entry
					// before the templates were requested.
					templateFragment.activeTemplate = templates.get(rootViewId);
					templateFragment.viewId = rootViewId;
					completeSetup();
				}
			
				@Override
				public void errored() {
				}
			};
			
			createTemplate();

			//download this apps configs
			rootUrl = getString(R.string.dns_root) + getString(R.string.urls_rootConfig);
			rootUrl = rootUrl.replace("{APPID}", getString(R.string.config_appId));
			rootUrl = rootUrl.replace("{PLATFORMID}", application.getApplicationPlatform());
			rootUrl = rootUrl.replace("{VERSIONID}", StaticUtils.getAppVersion(this));

			int orientation = getResources().getConfiguration().orientation;
			
			if(orientation == Configuration.ORIENTATION_PORTRAIT) {
				rootUrl = rootUrl.replace("{WIDTH}", Integer.toString(screenWidth));
				rootUrl = rootUrl.replace("{HEIGHT}", Integer.toString(screenHeight));
			}else{
				rootUrl = rootUrl.replace("{WIDTH}", Integer.toString(screenHeight));
				rootUrl = rootUrl.replace("{HEIGHT}", Integer.toString(screenWidth));
			}
			
			rootUrl = rootUrl.replace("{ACCOUNT_ID}", application.getAccountId());
			rootUrl = rootUrl.replace("{PACKAGE_NAME}", application.getPackageName());
			
			Log.i("Nico", "rootUrl: " + rootUrl);

			PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
				
				@Override
				public void finished(String result, boolean fromCache) {
					parseConfig(result, fromCache);
				}
				
				@Override
				public void cancelled() {
				}

				@Override
				public void failed(DownloaderException ex) {
					Log.e("MainActivity", "Error - " + ex.getHttpCode() + " : " + ex.error().name());
					// Without a download or a cache the app has no root config to run on, so the
					// blocking dialog is shown unless one is already on screen. Other errors fall
					// back to the cached copy.
					if(ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
						if(_notConnectedDialog == null || !_notConnectedDialog.isShowing()){
							showNoContentError();
						}
					}else{
						giveCachedConfig(false);
					}
					isRefreshing = false;
				}
			};
			
			if(PS_HttpUtils.isNetworkAvailable(this)){
				//you're online
				configDownloader = new PS_HttpRetrieverV25(this, rootUrl, "feeds", true, listener);
			}else{
				//OK no internet, but could the file be cached?
				configDownloader = new PS_HttpRetrieverV25(this, rootUrl, "feeds", true, true, true, listener);
			}
			configDownloader.execute();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Shows the splash screen once per activity instance when the config gave a valid splash URL.
	 * Its result, REQUEST_SPLASHSCREEN, leads to doPostSplashscreen, which runs the payments check
	 * itself. Without a usable splash URL the payments check runs at once, and in this class
	 * doPostSplashscreen is not reached.
	 */
	protected void completeSetup(){
		try{
			try{
				if(URLUtil.isValidUrl(application.splashUrl) && !shownSplash){
					shownSplash = true;
					Intent i = new Intent(this, InfinitySplashscreenActivity.class);
					i.putExtra("viewIdDownload", application.splashUrl);
					startActivityForResult(i, Consts.Requests.REQUEST_SPLASHSCREEN);
				}else{
					checkInitializePayments();
				}
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * These flags make the splash and data capture screens one-shot per activity instance.
	 */
	protected boolean shownSplash, shownDataCapture;
	/**
	 * Downloaders in flight. Each is cleared once its result has been reported as parsed or not
	 * parsed.
	 */
	protected PS_HttpRetrieverV25 configDownloader, purchasesConfigDownloader;
	protected boolean isRefreshing;
	/**
	 * Screen size in density-independent units with the status bar removed, computed in setup.
	 */
	protected int screenHeight, screenWidth;
	protected String rootUrl, purchasesConfigUrl, rootViewId;
	protected Listeners.TemplatesListener templatesListener;
	protected boolean receiverRegistered = false;
	/**
	 * Kept so that at most one no-connection dialog is shown, and so that the connectivity
	 * callback can dismiss it.
	 */
	protected AlertDialog _notConnectedDialog = null;

	/**
	 * Blocks the app with a non-cancelable dialog when neither a download nor a cache is
	 * available. A connectivity receiver is registered once, guarded by receiverRegistered. When a
	 * connection appears the receiver dismisses the dialog, unregisters itself and reruns setup,
	 * which asks for the account id again and so can restart the chain.
	 */
	protected void showNoContentError(){
		try{
			if(!receiverRegistered){
				listenForConnection = new IntentFilter();
				listenForConnection.addAction("android.net.conn.CONNECTIVITY_CHANGE");
				conRec = new ConnectionChangedReceiver();
				conRec.setListener(new ConnectionChangedReceiver.ConnectionChangeListener() {
				
					@Override
					public void disconnected() {
					}
				
					@Override
					public void connected() {
						if(_notConnectedDialog != null){
							_notConnectedDialog.dismiss();
							unregisterReceiver(conRec);
							receiverRegistered = false;
						}
						setup();
					}
				});
			
				registerReceiver(conRec, listenForConnection);
				receiverRegistered = true;
			}
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.dialogs_noConnection_title));
			builder.setMessage(getString(R.string.startup_without_intenet_nor_cache));
		
			// The "later" button closes the activity, since start-up cannot go on without content.
			// The settings button opens the wireless settings with request code 999, which
			// onActivityResult only logs.
			builder.setPositiveButton(getString(R.string.dialogs_buttons_noConnection_later), new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();						
				}
			});
			builder.setNegativeButton(getString(R.string.dialogs_buttons_noConnection_settings), new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 999);
				}
			});

			//only allow 1 alert window to display at once
			if(_notConnectedDialog == null){
				// The dialog is built and shown through runOnUiThread, which moves the work to the
				// UI thread when this runs from a download callback on another thread. A dismissed
				// dialog is replaced by a fresh one, while one that is showing is left alone.
				runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					_notConnectedDialog = builder.create();
					_notConnectedDialog.setCanceledOnTouchOutside(false);
					_notConnectedDialog.setCancelable(false);
					_notConnectedDialog.show();
				}
			});
			}else if(!_notConnectedDialog.isShowing()){
				runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					_notConnectedDialog = builder.create();
					_notConnectedDialog.setCanceledOnTouchOutside(false);
					_notConnectedDialog.setCancelable(false);
					_notConnectedDialog.show();
				}
			});
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	protected void onDestroy(){
		// The receiver is unregistered only while the flag says it is registered, since the
		// connected callback may already have done it.
		if (receiverRegistered && conRec != null) {
			unregisterReceiver(conRec);
		}
		super.onDestroy();
	}


	/**
	 * Same fallback as giveCachedPurchasesConfig, applied to the root config. It is also called
	 * when parseConfig throws.
	 */
	protected void giveCachedConfig(boolean fromCache){
		try{
			if(configDownloader != null){
				//if cache is included then try and get from cache, but over ride the parsed configs
				configDownloader.fileDidNotParse(this, rootUrl, "feeds", fromCache, true, false);
				configDownloader = null;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the root app config into the application object, then requests templates for every
	 * view controller plus the reader view. Only a non-empty viewControllers array moves start-up
	 * forward; without it no templates are requested here. Any thrown error, such as a non-object
	 * entry rejected by getJSONObject, sends the downloader to its cached fallback.
	 */
	protected void parseConfig(final String rawJson, final boolean fromCache) {
		try{
			JSONObject j = new JSONObject(rawJson);
			application.readerViewId = j.optString("readerviewid");
			application.readerComponentId = j.optString("readerviewcomponentguid");
			
			// optInt gives 0 for a missing key, so a missing or non-positive value keeps the
			// existing splash delay.
			int splashDelay = j.optInt("splashseconds");
			if(splashDelay > 0){
				application.splashDelay = splashDelay;
			}

			application.splashUrl = j.optString("splashurl");	
			
			//default publication
			application.defaultPublication = j.optString("mainpublicationguid");
			
			JSONObject dataCapture = j.optJSONObject("datacapture");
			if(dataCapture != null){
				application.dataCaptureUrl = dataCapture.optString("url");
				application.alwaysShowDataCapture = dataCapture.optBoolean("alwaysshow");
			}
			
			
			JSONArray controllIDs = j.optJSONArray("viewControllers");
			if(controllIDs != null){
				int len = controllIDs.length();
				if(len > 0){
					ArrayList<Object> viewIds = new ArrayList<Object>();
					for (int i = 0; i < len; i++) {
						JSONObject viewController = controllIDs.getJSONObject(i);
						viewIds.add(viewController.optString("viewid"));
					}

					// The first listed view becomes the root view. The reader view is appended
					// when configured, so controllers [a, b] with reader r give the list [a, b,
					// r].
					rootViewId = (String) viewIds.get(0);

					if(StaticUtils.isNotEmptyOrNull(application.readerViewId)){
						viewIds.add(application.readerViewId);
					}

					//done downloading configs
					viewIds.trimToSize();
					if(configDownloader != null){
						configDownloader.fileParsedCorrectly(this, rootUrl, "feeds", fromCache);
						configDownloader = null;
					}
					int orientation = this.getResources().getConfiguration().orientation;

					// The template dimensions use the same landscape swap as the URLs.
					if(orientation == Configuration.ORIENTATION_PORTRAIT) {
						application.downloadTemplates(templatesListener, screenWidth, screenHeight, viewIds);
					}else{
						application.downloadTemplates(templatesListener, screenHeight, screenWidth, viewIds);
					}
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
			this.giveCachedConfig(fromCache);
		}
	}
	
	protected String trackingConfigUrl;
	protected PS_HttpRetrieverV25 trackingConfigDownloader;
	
	/**
	 * Second link of the chain. Its parser always ends by calling downloadConfig, and a no-cache
	 * failure calls it directly, so the root config is fetched even without tracking data. The URL
	 * carries only the app and platform ids, not the account or the screen size.
	 */
	protected void getTrackingConfig(){
		try{
			trackingConfigUrl = getString(R.string.dns_root) + getString(R.string.urls_trackingConfig);
			trackingConfigUrl = trackingConfigUrl.replace("{APPID}", getString(R.string.config_appId));
			trackingConfigUrl = trackingConfigUrl.replace("{PLATFORMID}", application.getApplicationPlatform());
			Log.d("Nico", "TrackingConfigUrl: " + trackingConfigUrl);
			PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
				
				@Override
				public void finished(String result, boolean fromCache) {
					parseTrackingConfig(result, fromCache);
				}
				
				@Override
				public void cancelled() {
				}

				@Override
				public void failed(DownloaderException ex) {
					Log.e("MainActivity", "Error - " + ex.getHttpCode() + " : " + ex.error().name());
					// Errors that may still have a cached copy go to giveCachedTrackingConfig.
					// Only the no-cache case moves straight on to the root config.
					if(!ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)){
						giveCachedTrackingConfig(false);
					}else{
						downloadConfig();
					}
				}
			};
			
			if(PS_HttpUtils.isNetworkAvailable(this)){
				//you're online
				trackingConfigDownloader = new PS_HttpRetrieverV25(this, trackingConfigUrl, "feeds", true, listener);
			}else{
				//OK no internet, but could the file be cached?
				trackingConfigDownloader = new PS_HttpRetrieverV25(this, trackingConfigUrl, "feeds", true, true, true, listener);
			}
			trackingConfigDownloader.execute();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds one TrackingConfig per array element and indexes each config's events by trigger
	 * code. The list is replaced only when the array has entries, so an empty array keeps the
	 * configs from an earlier parse. Afterwards it sends the launch event and any waiting push
	 * open. The finally block always moves on to downloadConfig, even after an error.
	 */
	protected void parseTrackingConfig(String rawJson, boolean fromCache){
		try{
			JSONArray t = new JSONArray(rawJson);
			int tCount = t.length();
			
			if(tCount > 0){
				application.trackingConfigs = new ArrayList<TrackingConfig>();
				
				for(int i = 0; i < tCount; i++){
					JSONObject config = t.optJSONObject(i);
					
					if(config != null){
						TrackingConfig tr = new TrackingConfig();
						tr.name = config.optString("Name");
						tr.provider = config.optString("Provider");
						tr.providerId_1 = config.optString("ProviderID1");
						tr.providerId_2 = config.optString("ProviderID2");
						
						JSONArray events = config.optJSONArray("Information");
						if(events != null){
							int eCount = events.length();
							if(eCount > 0){
								HashMap<String, TrackingEvent> trEvents = new HashMap<String, TrackingEvent>();
								
								for(int j = 0; j < eCount; j++){
									JSONObject e = events.optJSONObject(j);
									
									if(e != null){
										TrackingEvent te = new TrackingEvent();
										te.name = e.optString("Name");
										te.trigger = e.optString("Code");
										
										// The server code "PageLoaded" is stored as
										// "onValueChange", so lookups by trigger must use the new
										// name.
										if(te.trigger.equals("PageLoaded")){
											te.trigger = "onValueChange";
										}
										
										te.params = new HashMap<String, String>();
										JSONArray eventParams = e.optJSONArray("Information");
										if(eventParams != null){
											int epCount = eventParams.length();
											if(epCount > 0){
												for(int k=0; k<epCount; k++){
													JSONObject p = eventParams.optJSONObject(k);
													
													if(p != null){
														String name = p.optString("Name");
														String value = p.optString("Value");
														
														// Parameters without a name are skipped; the value
														// may be empty.
														if(!name.equals("")){
															te.params.put(name, value);
														}
													}
												}
											}
										}
										
										// Events are keyed by trigger, so two events with the same
										// code keep only the last one. trackEvent looks events up
										// by this key.
										trEvents.put(te.trigger, te);
									}
								}
								
								tr.events = trEvents;
							}
						}
						
						application.trackingConfigs.add(tr);
					}
				}
				
				application.trackingConfigs.trimToSize();
			}
			
			// Events are sent only after the configs exist, because trackEvent sends nothing while
			// trackingConfigs is null. A push open recorded earlier by onNewIntent is sent now for
			// the same reason.
			trackAppLaunch();
			if(hasPendingPushOpen){
				hasPendingPushOpen = false;
				trackOpenPushNotification();
			}
			
			if(trackingConfigDownloader != null){
				trackingConfigDownloader.fileParsedCorrectly(this, trackingConfigUrl, "feeds", fromCache);
				trackingConfigDownloader = null;
			}
		}catch(Exception ex){
			ex.printStackTrace();
			this.giveCachedTrackingConfig(fromCache);
		}finally {
			downloadConfig();
		}
	}
	
	protected void trackAppLaunch(){
		try{
			if(!hasNotifiedLaunch){
				hasNotifiedLaunch = true;
				trackEvent("launchApp", "Google Analytics");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	protected void trackOpenPushNotification(){
		try{
			trackEvent("pushOpened", "Google Analytics");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sends one analytics hit for each tracking config that has the given event and whose provider
	 * string equals the given one exactly. A new PS_GoogleAnalytics is initialized for each
	 * matching config with that config's first provider id, so several configs can report the same
	 * event to different ids.
	 */
	protected void trackEvent(String event, String provider){
		try{
			ArrayList<TrackingConfig> configs = this.application.trackingConfigs;
			
			if(configs != null && configs.size() > 0){
				for(TrackingConfig c : configs){
					if(c.events != null){
						TrackingEvent e = c.events.get(event);
						
						if(e != null){
							if(c.provider.equals(provider)){
								PS_GoogleAnalytics ga = new PS_GoogleAnalytics();
								ga.initialize(c.providerId_1, application);
								
								if(ga != null && ga.tracker != null){
									//get the category
									String category = e.params.get("Category");
									category = category == null ? null : category.toLowerCase();
									String action = e.params.get("Action");
									action = action == null ? null : action.toLowerCase();
									String label = e.params.get("Label");
									label = label == null ? null : label.toLowerCase();
									if(label != null){
										if(label.equalsIgnoreCase("%PUBLICATIONNAME%")){
											label = c.name;
										}
									}
									String value = e.params.get("Value");
									value = value == null ? null : value.toLowerCase();
									
									// The hit is sent only when all four parameters pass the
									// StaticUtils check. An event that lacks, for instance, its
									// Value parameter is dropped without any message.
									if(StaticUtils.isNotEmptyOrNull(category) && StaticUtils.isNotEmptyOrNull(action) && StaticUtils.isNotEmptyOrNull(label) && StaticUtils.isNotEmptyOrNull(value)){
										long valueLong = 0;
										
										try{
											// Example: the value "5" sends 5, while "five" fails
											// to parse and sends 0.
											valueLong = Long.parseLong(value);
										}catch(Exception ex){
											//non-numeric values are sent as 0
										}
										
										ga.tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(valueLong).build());
									}
								}
							}
						}
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Loads the root template first. Payments then start when access is not global, or when access
	 * is global but at least one publication lacks free access. Example: with global access,
	 * publications A (free) and B (not free) still start payments; an empty purchase options map
	 * starts none.
	 */
	private void checkInitializePayments(){
		//load the template
		templateFragment.loadTemplate();
		
		boolean needsPayments = false;
		
		if(!application.isGlobalAccess){
			initializePayments();
		}else{
			if(application.purchaseOptions != null){
				Set<Map.Entry<String, PurchaseOptions>> purchases = application.purchaseOptions.entrySet();
				for(Map.Entry<String, PurchaseOptions> p : purchases){
					PurchaseOptions pO = p.getValue();
					if(!pO.isFreeAccess){
						//a publication without free access needs payments
						needsPayments = true;
						break;
					}
				}
				
				if(needsPayments){
					//OKay show them payment options!
					initializePayments();
				}
			}
		}
	}
	
	/**
	 * Fallback for the tracking config, used on download errors other than no-cache and when
	 * parsing throws.
	 */
	protected void giveCachedTrackingConfig(boolean fromCache){
		try{
			if(trackingConfigDownloader != null){
				//if cache is included then try and get from cache, but over ride the parsed configs
				trackingConfigDownloader.fileDidNotParse(this, trackingConfigUrl, "feeds", fromCache, true, false);
				trackingConfigDownloader = null;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs when the splash activity returns. It starts the payments check, then shows the data
	 * capture view once, or every time when alwaysShowDataCapture is set. It resumes downloads
	 * when no capture is due, and finally asks about push notifications when
	 * PushSDK.checkUserPreference returns false.
	 */
	protected void doPostSplashscreen(){
		try{
			//load the subs and the login
			//loading it up at the end of the splash
			//load payments prompts the load template, so no need to call it afterwards
			checkInitializePayments();

				if (application.isNetworkAvailable() && !shownDataCapture) {
					if (URLUtil.isValidUrl(application.dataCaptureUrl)) {
						final SharedPreferences appSettings = getSharedPreferences("appSettings", MODE_PRIVATE);
						// The "showDataCapture" setting is true once the capture has been shown,
						// so false means it is still due. With alwaysShowDataCapture the setting
						// is not written here, so the capture shows on every launch that reaches
						// this point.
						final boolean showDataCapture = appSettings.getBoolean("showDataCapture", false);
						if (!showDataCapture) {
							//show data capture once only
							if (!application.alwaysShowDataCapture) {
								SharedPreferences.Editor editor = appSettings.edit();
								editor.putBoolean("showDataCapture", true);
								editor.commit();
							}

							//show data capture
							if (application.dataCaptureUrl.startsWith("http://") && application.dataCaptureUrl.contains("get_sub_project.aspx")) {
								final String targetViewIdString = "viewid=";
								final int firstIndex = application.dataCaptureUrl.indexOf(targetViewIdString);
								// The id runs from "viewid=" to the next "&", or to the end.
								final int lastIndex = application.dataCaptureUrl.indexOf("&", firstIndex + 1);
								// Example: for a query viewid=42&width=320&height=480 the id is
								// "42", and splitQuery supplies width 320 and height 480 for the
								// placeholders.
								final String viewId = application.dataCaptureUrl.substring(firstIndex + targetViewIdString.length(), lastIndex != -1 ? lastIndex : application.dataCaptureUrl.length());

								String url = getString(R.string.dns_root) + getString(R.string.urls_view).replace("{VIEWID}", viewId);

								Map<String, String> params = StaticUtils.splitQuery(application.dataCaptureUrl);
								final String width = params.get("width");
								final String height = params.get("height");
								//fill the template holders
								url = url.replace("{WIDTH}", width);
								url = url.replace("{HEIGHT}", height);
								url = url.replace("{APPID}", getString(R.string.config_appId));
								url = url.replace("{PLATFORMID}", application.getApplicationPlatform());
								url = url.replace("{VERSIONID}", StaticUtils.getAppVersion(this));
								url = url.replace("{ACCOUNT_ID}", application.getAccountId());
								url = url.replace("{PACKAGE_NAME}", application.getPackageName());

								Intent infinityActivity;
								// Extra-large tablets show the view in a lightbox activity; other
								// devices show it in a full InfinityActivity.
								if (application.isXLargeTablet()) {
									infinityActivity = new Intent(this, LightBoxActivity.class);
									infinityActivity.putExtra("lightBox", true);
								} else {
									infinityActivity = new Intent(this, InfinityActivity.class);
								}

								infinityActivity.putExtra("viewIdDownload", url);
								//don't show this again if re-login...
								shownDataCapture = true;
								startActivityForResult(infinityActivity, Consts.Requests.REQUEST_DATACAPTURE);
							}
						} else {
							application.getDownloadManager().tryResumeDownloads(this);
						}
					}else {
						application.getDownloadManager().tryResumeDownloads(this);
					}
				}
			
			//PUSH
			if(!PushSDK.checkUserPreference(this)){
				Dialog pushDialog = showPushDialog();
				pushDialog.setCancelable(true);
				pushDialog.setCanceledOnTouchOutside(true);
				pushDialog.show();
				// Cancelling by back, by an outside touch or with the No button (which calls
				// cancel) stores a negative preference. Yes stores a positive one and registers
				// for push.
				pushDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						PushSDK.setUserPreference(application,false);
					}
				});
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private boolean paymentsInitialised;
	
	/**
	 * Runs at most once per activity instance. The spinner shown here is dismissed in
	 * subscriptionsVerified, which then moves on to the login popup.
	 */
	protected void initializePayments(){
		if(!paymentsInitialised){
			paymentsInitialised = true;
			application.initializePayments(this);
			showVerifySpinner();
			PS_SubscriptionManager subManager = application.mSubscriptionManager;
			subManager.initialize(new PS_Misc.SubscriptionsVerifiedListener() {
			
				@Override
				public void onSubscriptionsVerified() {
					subscriptionsVerified();
				}
			});
		}
	}
	

	protected ProgressDialog verifyProgressDialog;
	
	protected void showVerifySpinner(){
		verifyProgressDialog = new ProgressDialog(this);
		verifyProgressDialog.setMessage(getString(R.string.dialogs_verifyingSubscriptions));			
		verifyProgressDialog.show();
	}
	
	/**
	 * Login is shown only while the spinner is still set. A repeated verification callback
	 * therefore dismisses nothing and opens no second login.
	 */
	protected void subscriptionsVerified(){
		if(verifyProgressDialog != null){
			verifyProgressDialog.dismiss();
			verifyProgressDialog = null;
			showLogin();
		}
	}
	
	/**
	 * The login popup opens only when the saved loggedIn flag, global access and the login manager
	 * all say the user has no access. A cached template is opened by view id; otherwise the URL is
	 * passed for download. Request 784 closes the app in onActivityResult if the user is still not
	 * logged in afterwards.
	 */
	protected void showLogin(){
		final SharedPreferences settings = application.getSharedPreferences("appSettings", 0);
		final boolean loggedIn = settings.getBoolean("loggedIn", false);

		if(!loggedIn && !application.isGlobalAccess && !application.mSubscriptionManager.getLoginManager().isLoggedIn()){
			String popupViewUrl = application.getPopupView(null);

			if(StaticUtils.isNotEmptyOrNull(popupViewUrl)){
				try{
					Intent i;
					if(!application.isXLargeTablet()){
						i = new Intent(this, TransparentInfinityActivity.class);
					}else{
						i = new Intent(this, LightBoxActivity.class);
					}


					if(application.cachedTemplates.containsKey(popupViewUrl)){
						i.putExtra("viewId", popupViewUrl);
					}else{
						i.putExtra("viewIdDownload", popupViewUrl);
					}

					startActivityForResult(i, 784);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Builds the dialog but does not show it, so the caller can set its cancel behaviour first.
	 */
	private Dialog showPushDialog(){
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        if (which == DialogInterface.BUTTON_POSITIVE){
		        	PushSDK.setUserPreference(application, true);
		        	application.registerForPush(application, null);
		        }else{
		            dialog.cancel();
		        }
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.str_push));
		builder.setMessage(getString(R.string.str_push_preference));
		builder.setPositiveButton(getString(R.string.str_yes), dialogClickListener).setNegativeButton(getString(R.string.str_no), dialogClickListener);
		return builder.create();
	}

	/**
	 * Geofence state. The preferences map each registered fence id to its title, which is how
	 * fences missing from a later download are found.
	 */
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;

	// Defines an array to hold Geofence objects
	private ArrayList<Geofence> mCurrentGeofences;

	private GeofenceUtils.REQUEST_TYPE mRequestType;

	private GeofenceUtils.REMOVE_TYPE mRemoveType;
	private ArrayList<String> mGeofenceIdsToRemove;

	// Stores the current instantiation of the remove geofence request
	private GeofenceRemover mGeofenceRemover;

	// Stores the current instantiation of the location client request
	private GeofenceRequester mGeofenceRequester;

	/**
	 * Downloads the fence list, saves the raw text to a private file, parses it and registers the
	 * fences. The requester, remover and list are created here before the download, because
	 * createGeofences uses all of them.
	 */
	private void setupGeofences(){
		// Instantiate the current List of geofences
		mPrefs = getSharedPreferences("com.example.android.location.SHARED_PREFERENCES", MODE_PRIVATE);
		mEditor = mPrefs.edit();

		mCurrentGeofences = new ArrayList<Geofence>();
					
		// Instantiate a Geofence requester
		mGeofenceRequester = new GeofenceRequester(this);
					
		// Instantiate a Geofence remover
		mGeofenceRemover = new GeofenceRemover(this);

		PS_HttpRetrieverV2 geoFenceDownloader = new PS_HttpRetrieverV2(this, geofenceURL, new PS_HttpRetrieverV2.HttpRetrieverListenerV2() {

			@Override
			public void finished(final String result) {
				saveFile(result);

				GeoFenceParser gfp = new GeoFenceParser();
				ArrayList<PS_GeoFence> fences = gfp.parse(result);
				createGeofences(fences);
			}

			@Override
			public void failed(DownloaderException ex) {
				Log.d("Bram", "FAILED");
			}

			@Override
			public void cancelled() {
				Log.d("Bram", "CANCELLED");
			}
		});
		
		geoFenceDownloader.execute();
	}

	private String geofenceURL = "http://geo.vendor.example/location_test.txt";

	/**
	 * Overwrites the same private file on each call. getBytes uses the platform default charset,
	 * UTF-8 on Android. Errors are only printed, so a failed save does not stop the parse that
	 * follows.
	 */
	protected void saveFile(String geofences){
		FileOutputStream fos;
		try {
			fos = openFileOutput("geofencejson.txt", Context.MODE_PRIVATE);
			fos.write(geofences.getBytes());
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns each parsed fence into a platform Geofence and records its id and title in
	 * preferences. It then unregisters stored ids that the new list lacks, commits all preference
	 * changes together and asks the requester to add the fences.
	 */
	protected void createGeofences(ArrayList<PS_GeoFence> fences){
		mRequestType = GeofenceUtils.REQUEST_TYPE.ADD;
		
		String geofenceId;
		double lat1;
		double lng1;
		float radius;
		Long expirationTime;
		int trans;

		for(final PS_GeoFence fence : fences){
			// Set the ID of the current geofence
			geofenceId = fence.locationID;
						
			// Set the latitude of the current geofence
			lat1 = fence.latitude;
						
			// Set the longitude of the current geofence
			lng1 = fence.longitude;
						
			// Set the radius of the current geofence
			radius = fence.radius;
						
			// Set the expiration time of the current geofence (-1 defaults to no expiration)
			if(fence.expiration > 0){
				expirationTime = fence.expiration;
			}else{
				expirationTime = (long) -1;
			}

			//set up the geofence notification behaviours - in, out, in and out
			if(fence.entryPush != null && fence.exitPush == null){
				trans = Geofence.GEOFENCE_TRANSITION_ENTER;
			}else if(fence.exitPush != null && fence.entryPush == null){
				trans = Geofence.GEOFENCE_TRANSITION_EXIT;
			}else{
				trans = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
			}
						
			SimpleGeofence mGeoFence1 = new SimpleGeofence(geofenceId, lat1, lng1, radius, expirationTime, trans);

			mCurrentGeofences.add(mGeoFence1.toGeofence());

			//store id and title - unregister
			mEditor.putString(fence.locationID, fence.title);
		}//end for

		//unregister any out of date geofences
		mGeofenceIdsToRemove = checkRemovedFences(fences);
		if(!mGeofenceIdsToRemove.isEmpty()){
			onUnregisterGeofenceList();
		}

		// One commit writes both the new id/title pairs and the removals staged by
		// checkRemovedFences.
		mEditor.commit();
					
		// Send a request to add the current geofences
		try{
			mGeofenceRequester.addGeofences(mCurrentGeofences);
		}catch(UnsupportedOperationException e){
			// Notify user that previous request hasn't finished.
			Toast.makeText(this, R.string.add_geofences_already_requested_error, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Returns every saved id that is not in the incoming list and stages its removal on the shared
	 * editor; the caller commits. Example: saved {a, b} and incoming {b, c} return [a].
	 */
	private ArrayList<String> checkRemovedFences(ArrayList<PS_GeoFence> fences){
		ArrayList<String> fencesToRemove = new ArrayList<String>();
		HashMap<String, String> ourFences = new HashMap<String, String>();

		for(PS_GeoFence fence : fences){
			ourFences.put(fence.locationID, fence.title);
		}

		Set<String> savedFences = mPrefs.getAll().keySet();
		for(String fence : savedFences){
			if(!ourFences.containsKey(fence)){
				fencesToRemove.add(fence);
				mEditor.remove(fence);
			}
		}

		return fencesToRemove;
	}

	/**
	 * Removal is attempted only when Play services is available.
	 */
	private void onUnregisterGeofenceList(){
		mRemoveType = GeofenceUtils.REMOVE_TYPE.LIST;

		// If Google Play services is available
		if(checkPlayServices(this)){
			// Try to remove the geofence
			try{
				mGeofenceRemover.removeGeofencesById(mGeofenceIdsToRemove);
			}catch(IllegalArgumentException iae){
				iae.printStackTrace();
			}catch(UnsupportedOperationException e){
			// Notify user that previous request hasn't finished.
				Toast.makeText(this, R.string.remove_geofences_already_requested_error, Toast.LENGTH_LONG).show();
			}
		}	
	}

	/**
	 * Returns true only for SUCCESS. Otherwise it returns false, after showing the platform's
	 * resolution dialog when the error is user-recoverable; the cast means the context must be an
	 * Activity.
	 */
	private static boolean checkPlayServices(Context context) {
		// Get the error code
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		
		// If Google Play services is available
		if (ConnectionResult.SUCCESS == errorCode) {
			return true;
			// Google Play services was not available for some reason
		} else {
			// If the user can resolve the error, show the Google Play services error dialog
			if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
				GooglePlayServicesUtil.getErrorDialog(errorCode, (Activity) context, 0).show();
			}else{
				//not supported for google play
				Log.i("Bram", "This device is not supported.");
			}
			return false;
		}
		
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes drive the rest of start-up. The splash result continues setup, the data
		// capture result resumes downloads when online, 784 closes the app if login did not
		// succeed, and 9000 retries a geofence request after Play services resolved a problem.
		switch (requestCode) {
		case Consts.Requests.REQUEST_SPLASHSCREEN:
			this.doPostSplashscreen();
			break;
		case Consts.Requests.REQUEST_DATACAPTURE:
		{
			if(application.isNetworkAvailable()){
				application.getDownloadManager().tryResumeDownloads(MainActivity.this);
			}
		}
		break;
		case 784:
		{
			if(!application.mSubscriptionManager.getLoginManager().isLoggedIn()){
				finish();
			}
		}
		break;
		case 9000:
			/*
			* If the result code is Activity.RESULT_OK, try
			* to connect again
			*/
			switch (resultCode){
			case Activity.RESULT_OK:
				/*
				 * Try the request again
				 */
				if(GeofenceUtils.REQUEST_TYPE.ADD == mRequestType){
					mGeofenceRequester.setInProgressFlag(false);
					mGeofenceRequester.addGeofences(mCurrentGeofences);
				}else if(GeofenceUtils.REQUEST_TYPE.REMOVE == mRequestType){
					mGeofenceRemover.setInProgressFlag(false);
					if (GeofenceUtils.REMOVE_TYPE.INTENT == mRemoveType) {
						mGeofenceRemover.removeGeofencesByIntent(mGeofenceRequester.getRequestPendingIntent());
					}else{
						mGeofenceRemover.removeGeofencesById(mGeofenceIdsToRemove);
					}
				}
				Log.d("Bram", getString(R.string.unknown_activity_request_code, requestCode));
				break;
				default:
					Log.d("Bram", getString(R.string.no_resolution));
				Log.d("Bram", getString(R.string.unknown_activity_request_code, requestCode));
				break;
			}
			break;
		default:
			Log.d("Bram", getString(R.string.unknown_activity_request_code, requestCode));
			break;
		}
	}
}
