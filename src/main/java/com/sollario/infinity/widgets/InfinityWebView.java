/*
 * A WebView that configures itself in every constructor. It enables JavaScript, databases, DOM
 * storage and an app cache in the app's cache directory. Mailto links open an email chooser
 * instead of loading, and an offline page is shown when a host cannot be resolved. All setup is
 * skipped in edit mode. Each setup step catches and prints its own exceptions, so a failure in one
 * does not stop the later steps.
 */
package com.sollario.infinity.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollario.infinity.R;

public class InfinityWebView extends WebView {

	protected static final String TAG = "InfinityWebView";
	/**
	 * Absolute path of the app's cache directory, filled by init and left null in edit mode. It
	 * serves as the app cache path and as the root subclasses use for their files.
	 */
	protected String cacheDir;

	public InfinityWebView(Context context) {
		super(context);
		init(context);
	}
	
	public InfinityWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public InfinityWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	@SuppressLint("NewApi")
	public InfinityWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);		
		init(context);
	}	
	
	
	protected void init(Context context){
		if (!isInEditMode()){
			// Must be set before setupWebSettings, which passes it to setAppCachePath.
			cacheDir = context.getCacheDir().getAbsolutePath();
			setupWebSettings();
			setupWebChromeClient();
			setupWebViewClient();
		}
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	protected void setupWebSettings(){
		try{
			getSettings().setJavaScriptEnabled(true);
			getSettings().setDatabaseEnabled(true);
			getSettings().setDomStorageEnabled(true);
			getSettings().setAppCacheEnabled(true);
			getSettings().setBuiltInZoomControls(false);
			getSettings().setLoadsImagesAutomatically(true);
			getSettings().setAppCachePath(cacheDir);

			// The setter exists only from API 16, hence the version check. Setting it to false
			// stops scripts in file-URL pages from accessing content of any origin.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				getSettings().setAllowUniversalAccessFromFileURLs(false);
			}			
			
		}catch(Exception ex){
			ex.printStackTrace();
		}		
	}

	protected void setupWebChromeClient(){
		try{
			setWebChromeClient(new WebChromeClient() {
				
			});
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	protected void setupWebViewClient(){
		try{
			setScrollbarFadingEnabled(true);
			setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

			setWebViewClient(new WebViewClient(){
				
				@Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) 
			    {
					boolean result = false;
					
					Log.e("corwin", "shouldOverrideUrlLoading: " + Uri.fromParts("mailto", url, null));
			    	// Email link
			        if (url.contains("mailto:") ) 
			        {
			        	Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",url.replace("mailto:", ""), null));
			    	    getContext().startActivity(Intent.createChooser(emailIntent, getContext().getString(R.string.feedback_sendEmail)));
			    	    result = true;
			        }
			        else
			        {
			        	// Web Link
			        	result = super.shouldOverrideUrlLoading(view, url);
			        }
			        
			        return result;
			    }
				
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);					
				}
				
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					
					Log.e(TAG, "Page Error (" + Integer.toString(errorCode) + "): " + description);
					
					// On a failed host lookup the offline page from resources is shown with assets as
					// its base.
					if (errorCode == ERROR_HOST_LOOKUP){
						loadDataWithBaseURL("file:///android_asset/", getContext().getString(R.string.offline_webView), "text/html", "utf-8", null);
					}
				}
				
				@SuppressLint("NewApi")
				@Override
				public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
					return super.shouldInterceptRequest(view, url);
				}
				
				@Override
				public void onLoadResource(WebView view, String url) {
					super.onLoadResource(view, url);
				}
			});

		}catch(Exception ex){
			ex.printStackTrace();
		}		
	}

}
