/*
 * Groups the callback interfaces through which asynchronous work reports back to its caller,
 * covering templates, edition downloads, view generation, uploads, splash dismissal, edition lists
 * and accounts. Each is a plain interface with no shared state, so call order depends on the code
 * that drives it.
 */
package com.sollario.infinity.components;

import android.view.View;

import com.sollario.infinity.components.objectified.Template;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.ArrayList;
import java.util.HashMap;

public class Listeners 
{
	public interface RemakeListener
	{
		void refresh();
		
		void reload();
	}
	
	public interface ActivityRotationListener
	{
		void rotated(boolean onCreate);
	}
	
	public interface EditionChangeListener
	{
		void progressUpdate(String eguid, int percentage);
		
		void downloadStarted(String eguid);
		
		void pauseDownload(String eguid);
		
		void resumeDownload(String eguid);
		
		void cancelDownload(String eguid);
		
		void downloadFinished(String eguid);
		
		void deletePage(String pageGuid);
		
		void deleteEdition(String eguid);
	}
	
	public interface ViewChangeListener
	{
		void onViewChanged();
		
		void onViewLoaded(View layoutView);
		
		void viewIsEmpty(); 
	}
	
	public interface ValueChangeListener
	{
		void valueChanged(String key, String value);
	}
	
	/**
	 * TemplateDownloader moves on to its next download after templateLoaded or templateFailed, and
	 * answers requestFont by fetching the font only when FontsMinion reports it unavailable.
	 */
	public interface TemplateListener
	{
		void templateLoaded(Template parsedTemplate);
		
		void templateFailed();
		
		void requestFont(String fontName, String fontURL);
	}
	
	/**
	 * TemplateDownloader calls templatesLoaded with the viewId-keyed map once its queue empties
	 * with at least one template, and errored when none parsed or a download fails with no cache.
	 */
	public interface TemplatesListener
	{
		void templatesLoaded(HashMap<String, Template> parsedTemplates);
		
		void errored();
	}
	
	public interface ReadyListener
	{
		void viewsGenerated(View layout);
	}
	
	public interface UploadCompletionListener 
	{
		void finished(Boolean success);
		
		void uploadResponse(String response);
	}
	
	public interface SplashListener 
	{
		void dismiss();
	}
	
	public interface EditionsListener
	{
		void complete(ArrayList<PS_Edition> editions);
		
		void failed();
	}
	
	public interface AccountListener
	{
		void accountIdFound();
	}
}
