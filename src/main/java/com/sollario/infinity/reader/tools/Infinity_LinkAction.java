/*
 * Handles taps on PDF links. Under the document lock it reads the tapped link's action. URI links
 * are first offered to the application as Atex objects, then matched in turn as phone numbers,
 * email addresses, web or video URLs, and finally bare page numbers. GoTo links are passed to the
 * viewer to execute. getUrl turns scheme-less web addresses into http URIs for that matching.
 */
package com.sollario.infinity.reader.tools;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.sollario.infinity.reader.fragments.ReaderFragment;
import com.sollario.readersdkv3.activities.sections.reader.tools.PS_LinkAction;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.xml.atex.PS_AtexHandler;

import pdftron.PDF.Action;
import pdftron.PDF.PDFViewCtrl;
import pdftron.SDF.Obj;

public class Infinity_LinkAction extends PS_LinkAction{

	public ReaderFragment readerFragment;
	
	public Infinity_LinkAction(PDFViewCtrl ctrl) {
		super(ctrl);
	}
	
	public Infinity_LinkAction(PDFViewCtrl ctrl, ReaderFragment _readerFragment){
		this(ctrl);
		
		readerFragment = _readerFragment;
	}
	
	@Override
	public void onPostSingleTapConfirmed() {
		mNextToolMode = 1;
		if (getmLink() != null) {
			try {
				// This docLock is paired with the docUnlock in the finally block, so an exception
				// anywhere in the handling still releases the document.
				mPDFView.docLock(true);

				Action action = getmLink().getAction();
				if (action != null) {
					int actionType = action.getType();
					if (actionType == Action.e_URI) {
						Obj uriObj = action.getSDFObj();
						uriObj = uriObj.findObj("URI");
						
						if (uriObj != null) {
							String uri = uriObj.getAsPDFText();

							Intent intent = null;

							//Check if internal PDF action
							V3_Application application = (V3_Application)mPDFView.getContext().getApplicationContext();
							PS_AtexHandler.AtexObject atexObject = PS_AtexHandler.AtexObject.fromString(uri);
							
							// A non-null Atex object is handed to the application, and none of the
							// branches below run for it.
							if (atexObject != null){
								application.doAtexAction(mPDFView.getContext(), atexObject);
							}else{

								Uri url = null;

								//does the uri contain a period, possibly a http/mailto/sms etc
								if(uri.contains(".")){
									//gets the url
									url = getUrl(uri);	
								}
								
								//phone number
								if (uri.startsWith("tel:")){
									//ACTION_DIAL launches phone app with number entered - no permission needed
									Intent dialIntent = new Intent(Intent.ACTION_DIAL,Uri.parse(uri));
									mPDFView.getContext().startActivity(dialIntent);									
								}
								//email
								else if (uri.contains("@") && !uri.contains("://")){
									//prepares an email intent with the address filled in
									intent = new Intent(Intent.ACTION_SEND);
									String[] s = {uri.replace("mailto:", "")};
									intent.putExtra(Intent.EXTRA_EMAIL, s);
									intent.setType("text/html");					
								}
								//open a URL
								else if(url != null){

									//youtube
									if(uri.contains("youtube")){

										//gets the video id
										String videoID = getYoutubeId(uri);

										//app installed? then use youtube app else open the url						
										String packageName = "com.google.android.youtube";
										boolean isYoutubeInstalled = isAppInstalled(packageName);
										Intent youTubeIntent = new Intent(Intent.ACTION_VIEW);							

										if(isYoutubeInstalled){
											youTubeIntent.setData(Uri.parse("vnd.youtube://" + videoID));
										}else{
											youTubeIntent.setData(url);
										}

										mPDFView.getContext().startActivity(youTubeIntent);

									}//end youtube
									//vimeo
									else if(uri.contains("vimeo")){

										getVimeoId(uri);
										Intent vimeoIntent = new Intent(Intent.ACTION_VIEW, url);
										mPDFView.getContext().startActivity(vimeoIntent);

									}//end vimeo
									//all other webpages					
									else{
										intent = new Intent(Intent.ACTION_VIEW, url);									
									}

								}//end open URL
								else{
									try{
										// Reached only when no earlier branch matched. "12"
										// becomes jumpToPage(0, 11) because link page numbers are
										// 1-based, and text that is not a number is ignored.
										int pnum = Integer.parseInt(uri);
										Log.d("LinkAction", "Page number: " + pnum);
										if (readerFragment != null){
											readerFragment.jumpToPage(0, pnum - 1);
										}
									}catch(Exception e){}
								}

								// Email and plain web intents are started here through
								// readerFragment, while dial and video intents were already
								// started from the view's context.
								if (intent != null){
									readerFragment.startActivity(intent);
								}
							}
						}
					} else if (actionType == Action.e_GoTo) {
						mPDFView.executeAction(action);
					}

					mPDFView.invalidate();
				}
			} catch (Exception ex) {
				// error...some exception happened
			} finally {
				mPDFView.docUnlock();
			}
		}
	}
	
	//http, https, etc
	public static Uri getUrl(String urlStr){

		if( !urlStr.contains("http://") && 
				!urlStr.contains("https://") && 
				!urlStr.contains("@") && 
				urlStr.contains(".")){

			String http = "http://";

			if(!urlStr.contains("www")){
				http += "www.";
			}				

			urlStr = http + urlStr;
		}

		//uri
		Uri uri = null;
		//catch exception if malformed URL
		try {
			uri = Uri.parse(urlStr);
		}catch(Exception e){
			// Returns null only when Uri.parse throws.
			uri = null;
		}

		return uri;
	}
}
