/*
 * Downloads a zipped HTML puzzle, unpacks it into the cache and shows its page. loadPuzzle(String)
 * names both the zip and the extraction folder after an MD5 of the URL under cacheDir/puzzles.
 * With a network it downloads the zip; the listener's finished callback runs unzipFile, whose
 * success callback deletes the zip and calls loadPuzzle(). Offline, an existing extraction folder
 * is shown; otherwise a toast reports the puzzle is unavailable. loadPuzzle() relies on fileName
 * set by loadPuzzle(String).
 */
package com.sollario.infinity.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.filemanager.PS_UnZipper;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.concurrent.remote.PS_LastModifiedDownloader;
import com.sollario.infinity.utils.StaticUtils;

import java.io.File;

public class PuzzleView extends InfinityWebView{
	
	/**
	 * Set only for a URL that passes URLUtil.isValidUrl. unzipFile hashes it again to find the
	 * extraction folder.
	 */
	protected String puzzleUrl;
	/**
	 * Path of the downloaded zip, such as cacheDir + "/puzzles/<md5>.zip". loadPuzzle() swaps
	 * ".zip" for "/" to reach the matching folder cacheDir + "/puzzles/<md5>/".
	 */
	protected String fileName;
	protected PS_LastModifiedDownloader zipDownloader;
	protected PS_LastModifiedDownloader.PS_BinaryFileProgressListener zipProgressListener;
	public static final String TAG = "PuzzleView";

	public PuzzleView(Context context) {
		super(context);
	}
	
	public PuzzleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PuzzleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@SuppressLint("NewApi")
	public PuzzleView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);		
	}
		
	
	public void loadPuzzle(String _puzzleUrl){
		try{
			Log.i(TAG, "Loading puzzle: " + _puzzleUrl);
			
			// An invalid URL is only logged, so puzzleUrl and fileName keep any earlier values.
			if (URLUtil.isValidUrl(_puzzleUrl)){
				puzzleUrl = _puzzleUrl;
				
				zipProgressListener = new PS_LastModifiedDownloader.PS_BinaryFileProgressListener() {
					
					@Override
					public void updateProgress(Integer newProgress) {
						//No implementation
					}
					
					@Override
					public void finished() {
						unzipFile();
					}
					
					@Override
					public void failed(DownloaderException exception) {
						Log.e(TAG, "DownloadException: " + exception.getHttpCode() + " - " + exception.error().name());
					}
				};
				
				File zipDirectory = new File(cacheDir + "/puzzles/");
				if (!zipDirectory.exists()){
					zipDirectory.mkdirs();
				}
				
				fileName = cacheDir + "/puzzles/" + StaticUtils.makeMd5(puzzleUrl) + ".zip";
													
				InfinityApplication application = (InfinityApplication)getContext().getApplicationContext();
				if (application.isNetworkAvailable()){
					zipDownloader = new PS_LastModifiedDownloader(getContext(), fileName, false, zipProgressListener);
					zipDownloader.downloadNow(puzzleUrl);
				}else{
					
					//Check has already been downloaded
					String extractLocation = cacheDir + "/puzzles/" + StaticUtils.makeMd5(puzzleUrl) + "/";	
					File extractDir = new File(extractLocation);
					// unzipFile creates this folder before unzipping, and its presence is the only
					// test used for an offline copy.
					if (extractDir.exists()){
						//Already downloaded and extracted
						loadPuzzle();
					}else{
					
						//Not available offline, show an error to the user
						Toast.makeText(getContext(), R.string.errors_puzzleOffline, Toast.LENGTH_SHORT).show();
						
					}
				}
			}else{
				Log.e(TAG, "Invalid url: [" + _puzzleUrl + "]");
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	protected void unzipFile(){
		try{
			
			
			String extractLocation = cacheDir + "/puzzles/" + StaticUtils.makeMd5(puzzleUrl) + "/";	
			File extractDir = new File(extractLocation);
			if (!extractDir.exists()){
				extractDir.mkdirs();
			}

			File zipfile = new File(fileName);
			// If the zip is missing, only an error is logged and the view keeps its current page.
			if (zipfile.exists()){
					
				File location = new File(extractLocation);
				if (!location.exists()){
					location.mkdirs();
				}
				
				//Unzip file
				PS_UnZipper unzipper = new PS_UnZipper(StaticUtils.makeMd5(puzzleUrl), cacheDir + "/puzzles/", extractLocation, new PS_UnZipper.PS_UnZipListener() {				
					@Override
					public void unZipError(Exception ex) {
						ex.printStackTrace();
					}
					
					@Override
					public void setTotal(int totalProgress) {
						
					}
					
					@Override
					public void setCurrent(int currentProgress) {
						
					}
					
					@Override
					public void progressBarUpdate(int progress) {
						
					}
					
					@Override
					public void progressBarMax(int maxProgress) {
						
					}
					
					@Override
					public void finishedSuccessfully() {
						
						
						//if the unzip was successful, delete downloaded file
						deleteZip();
						Log.i(TAG, "Unzipped");
						
						// The zip is already deleted at this point, so later offline opens rely
						// only on the extracted folder.
						loadPuzzle();
						
					}
				});
				
				unzipper.unzip();
			}else{
				Log.e(TAG, "no zip file");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}

	
	protected void loadPuzzle(){
		try{
			Log.i("Halden", "Dir: " + fileName.replace(".zip", "/"));
			
			File dir = new File(fileName.replace(".zip", "/"));
			// listFiles returns null when the folder is missing, which ends in the catch block
			// with nothing loaded. Otherwise the first .htm or .html file in listing order is
			// shown.
			for (File file : dir.listFiles()){
				if (file.getName().endsWith(".htm") || file.getName().endsWith(".html")){
					Log.i("Halden", "found: " + file.getName());
					
					loadUrl("about:blank");
					loadUrl("file:///" + file.getAbsolutePath());
					
					break;					
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	protected void deleteZip(){
		try{
			File zipFile = new File(fileName);
			// The boolean from delete is ignored, so a zip that cannot be removed stays in the
			// cache without notice.
			zipFile.delete();					

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	
}
