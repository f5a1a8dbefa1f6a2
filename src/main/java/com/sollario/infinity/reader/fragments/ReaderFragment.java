/*
 * Runs a paged edition reader: it fetches an edition's page list over HTTP, parses it in the
 * background into nested page groups, and shows them in a horizontal pager with a thumbnail strip.
 * Whenever a parse finishes or the single/double-page mode changes, the pager and thumbnail
 * adapters are rebuilt from the shared pageGroups. The current position flows from the pager
 * listeners into horizontalPageNumber, the application's pageIndex map and pageChangeListener.
 * After a successful parse the reader either starts a progressive page download or follows the
 * download manager, with one EditionChangeListener reporting progress. onActivityCreated must
 * build the listeners before setupViews creates the adapters that capture them.
 */
package com.sollario.infinity.reader.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityPagesActivity;
import com.sollario.infinity.activities.InfinityReaderSearchActivity;
import com.sollario.infinity.components.Consts;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.manager.InfinityDownloadManager;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.adapters.HorizontalAdapter;
import com.sollario.infinity.reader.adapters.ThumbnailAdapter;
import com.sollario.infinity.reader.adapters.ThumbnailGroupAdapter;
import com.sollario.infinity.reader.concurrent.EditionParser;
import com.sollario.infinity.reader.downloads.InfinityProgressiveDownloader;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;

import pdftron.PDF.PDFNet;

public class ReaderFragment extends BasicFragment {

	public static final String TAG = "ReaderFragment";
	/**
	 * Set from the application in onActivityCreated; downloadFinished and onDestroy use it to
	 * unregister editionChangeListener.
	 */
	protected InfinityDownloadManager downloadManager;
	/**
	 * The two guids form the pageIndex key "publicationGuid.editionGuid" and the on-disk folder
	 * files/pdfs/publicationGuid/editionGuid/ shared by thumbnails and the progressive downloader.
	 * downloadUrl keeps the last page-list URL so the downloader callbacks can report against it.
	 */
	protected String editionGuid, publicationGuid, downloadUrl;

	protected ViewPager viewPager;
	protected HorizontalAdapter pageAdapter;
	protected HListView thumbnails;
	/**
	 * Public so that other classes can read or change the selected group; updateAdapter replaces
	 * its pageGroups and isDoublePaged on every rebuild.
	 */
	public ThumbnailGroupAdapter thumbnailGroupAdapter;
	protected ProgressBar loadingSpinner, progressBar;

	public PS_Edition edition;
	/**
	 * Holds the page-list retriever only until the outcome is reported back to it; each callback
	 * sets it to null, so a later callback on the same download reports nothing.
	 */
	protected PS_HttpRetrieverV25 downloader;
	/**
	 * Created only by checkProgressiveDownload when the edition is not stored yet; openEdition and
	 * onDestroy cancel it.
	 */
	public InfinityProgressiveDownloader progressiveDownloader;
	protected Listeners.EditionChangeListener editionChangeListener;

	/**
	 * Receives "pageNumber" with horizontalPageNumber as a string, at most once per change, gated
	 * by alreadyNotified.
	 */
	public Listeners.ValueChangeListener pageChangeListener;
	/**
	 * horizontalPageNumber is the pager item, which is a two-page group in double-page mode. It is
	 * also saved and restored as "pageNumber". verticalPageNumber is the position inside the
	 * current item.
	 */
	public int horizontalPageNumber = 0, verticalPageNumber = 0, verticalPageCount = 0;
	/**
	 * Must be a string Color.parseColor accepts; setupViews tints the progress bar with it, and
	 * the thumbnails and search screen receive it as their highlight colour.
	 */
	public String foregroundColour = "#0099ff";

	protected PS_EditionDataSource dataSource;
	protected ViewPager.OnPageChangeListener horizontalPageChangeListener, verticalPageChangeListener;

	public boolean isDoublePaged = false;
	/**
	 * Outer list: one entry per pager item. Middle list: the pages shown side by side, one or two.
	 * Inner list: the ReaderPage objects of one page, indexed by the vertical page number.
	 */
	public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;
	/**
	 * isLoaded stays false until a parse has been applied, which keeps the horizontal listener
	 * from writing pageIndex during rebuilds. alreadyNotified suppresses repeat reports until a
	 * page change or configuration change resets it.
	 */
	protected boolean isProgressive, isLoaded = false, alreadyNotified = false;

	protected View.OnClickListener pageClickListener;
	protected com.sollario.infinity.reader.Listeners.ThumbClickListener thumbClickListener;

	public com.sollario.infinity.reader.Listeners.TutorialClickListener tutorialClickListener;
	/**
	 * Optional hook that pageClickListener calls after toggling the thumbnail strip.
	 */
	public View.OnClickListener publicPageClickListener;

	/**
	 * An empty public constructor is needed because Android recreates fragments by reflection.
	 */
	public ReaderFragment() {

	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_reader, container, false);

		viewPager = (ViewPager) rootView.findViewById(R.id.readerFragment_pager);

		progressBar = (ProgressBar) rootView.findViewById(R.id.readerFragment_progressBar);
		loadingSpinner = (ProgressBar) rootView.findViewById(R.id.readerFragment_loadingSpinner);
		thumbnails = (HListView) rootView.findViewById(R.id.readerFragment_thumbnails);
		// The strip stays hidden until a page tap shows it through pageClickListener.
		thumbnails.setVisibility(View.GONE);

		//Determine if device is in Landscape
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isDoublePaged = true;
		}

		return rootView;
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys written here are read back in onActivityCreated; horizontalPageNumber is saved
		// as the pager item of the current mode, together with that mode.
		outState.putString("publicationGuid", publicationGuid);
		outState.putString("editionGuid", editionGuid);
		outState.putBoolean("isDoublePaged", isDoublePaged);
		outState.putInt("pageNumber", horizontalPageNumber);
		super.onSaveInstanceState(outState);
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			
			// Restored values apply only when the fragment is being recreated. A "readerBundle"
			// argument handled below still overrides the guids and the page.
			if(savedInstanceState != null) {
				editionGuid = savedInstanceState.getString("editionGuid");
				publicationGuid = savedInstanceState.getString("publicationGuid");
				isDoublePaged = savedInstanceState.getBoolean("isDoublePaged");
				horizontalPageNumber = savedInstanceState.getInt("pageNumber");
			}

			PDFNet.initialize(getActivity(), R.raw.pdfnet, "YOUR_PDFNET_LICENSE_KEY");

			// Thumbnail rows are pager groups. In double-page mode the group is doubled because
			// jumpToPage halves it again: group 3 becomes 6, which is even, and 6 / 2 gives back
			// group 3.
			thumbClickListener = new com.sollario.infinity.reader.Listeners.ThumbClickListener() {

				@Override
				public void pageClicked(int page, int pageGroup) {
					if (isDoublePaged) {
						//send an x2, there are 2 pages per group when double paged
						jumpToPage(page, pageGroup * 2);
					}
					else {
						jumpToPage(page, pageGroup);
					}
				}
			};

			// A page tap toggles the thumbnail strip, then forwards the tap to
			// publicPageClickListener if one is set.
			pageClickListener = new View.OnClickListener() {

				@SuppressLint("InlinedApi")
				@Override
				public void onClick(View v) {
					//Add onGlobalLayout here to monitor the thumbnails visibility
					if (thumbnails.getVisibility() == View.GONE) {
						thumbnails.setVisibility(View.VISIBLE);
						// The strip has no height until it has been laid out, so the selection is
						// applied on the first layout pass with a nonzero height. The listener
						// then removes itself so it runs only once per showing.
						thumbnails.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

							@SuppressLint("NewApi")
							@Override
							public void onGlobalLayout() {
								if (thumbnails.getHeight() > 0) {
									// Below Jelly Bean only the older removal method exists; the
									// newer one is used from Jelly Bean on.
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
										thumbnails.getViewTreeObserver().removeGlobalOnLayoutListener(this);
									}
									else {
										thumbnails.getViewTreeObserver().removeOnGlobalLayoutListener(this);
									}
									thumbnails.setSelection(horizontalPageNumber);
								}
							}
						});
					}
					else {
						thumbnails.setVisibility(View.GONE);
					}

					if (publicPageClickListener != null) {
						publicPageClickListener.onClick(v);
					}

				}
			};

			// Vertical moves inside one pager item change the highlighted thumbnail in the current
			// row and re-arm the page report.
			verticalPageChangeListener = new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int newPage) {
					alreadyNotified = false;
					verticalPageNumber = newPage;
					updateThumbnails(newPage);
					triggerOnValueChangedEvents();
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			};

			horizontalPageChangeListener = new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int newPage) {
					alreadyNotified = false;
					// The sub-page the selected group shows: its first until it has been moved.
					BasicFragment group = pageAdapter.registeredFragments.get(newPage);
					verticalPageNumber = group instanceof HorizontalFragment ? ((HorizontalFragment) group).verticalPosition : 0;
					thumbnailGroupAdapter.selectedGroup = newPage;
					thumbnailGroupAdapter.notifyDataSetChanged();

					// A jump of more than one item is applied at once; a move to a neighbouring
					// item scrolls the strip smoothly.
					if (Math.abs(newPage - horizontalPageNumber) > 1) {
						thumbnails.setSelection(newPage);
					}
					else {
						thumbnails.smoothScrollToPosition(newPage);
					}

					// The page is stored and reported only once loading is done and the index
					// actually changed. updateAdapter calls this listener directly while
					// rebuilding. It is stored as the single-page index of the group's first
					// page, which jumpToPage takes in either mode.
					if (isLoaded && horizontalPageNumber != newPage) {
						horizontalPageNumber = newPage;
						application.pageIndex.put(publicationGuid + "." + editionGuid, isDoublePaged && newPage > 0 ? newPage * 2 - 1 : newPage);
						triggerOnValueChangedEvents();
					}
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			};
			viewPager.setOnPageChangeListener(horizontalPageChangeListener);

			// Progress from either the progressive downloader or the download manager arrives
			// here. Each callback acts only on events whose guid matches the edition shown now.
			editionChangeListener = new Listeners.EditionChangeListener() {

				public void cancelDownload(String editionGuid) {
				}

				@Override
				public void progressUpdate(String editionGuid, int percentage) {
					if (editionGuid.equals(ReaderFragment.this.editionGuid)) {
						// The bar starts indeterminate and switches to a percentage on the first
						// progress update.
						if (progressBar.isIndeterminate()) {
							progressBar.setIndeterminate(false);
						}
						progressBar.setProgress(percentage);
					}
				}

				@Override
				public void pauseDownload(String guid) {
				}

				@Override
				public void downloadStarted(String pubEditionGuid) {
					// The parameter is not named editionGuid here, so this compares against the
					// fragment's field directly.
					if (pubEditionGuid.equals(editionGuid)) {
						progressBar.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void downloadFinished(String editionGuid) {
					if (editionGuid.equals(ReaderFragment.this.editionGuid)) {
						progressBar.setVisibility(ProgressBar.GONE);

						// Records the finished edition in the local database, with a page count of
						// 0 when the edition has none. It then marks progress as 100 and signals
						// completion.
						dataSource.createEdition(edition.editionguid, edition.pubguid, StaticUtils.isNotEmptyOrNull(edition.pages) ? Integer.parseInt(edition.pages) : 0, edition.name, edition.date, edition.pubName);
						dataSource.setDownloadProgress(edition.editionguid, 100);
						dataSource.notifyDownloadFinished(edition.editionguid);
						//Only notify download manager if it was a progressive download
						if (downloadManager != null) {
							if (isProgressive) {
								downloadManager.downloadFinished(ReaderFragment.this.editionGuid);
							}
							if (downloadManager.downloadChangeListeners != null) {
								// After completion the listener unregisters itself, so further
								// manager events no longer reach this fragment.
								downloadManager.downloadChangeListeners.remove(ReaderFragment.this.editionChangeListener);
							}
						}
					}
				}

				@Override
				public void resumeDownload(String guid) {
				}

				public void deleteEdition(String editionGuid) {
				}

				@Override
				public void deletePage(String guid) {
				}
			};

			// Must be set before updateReader runs, because downloadFinished and
			// checkProgressiveDownload rely on the manager and its data source.
			downloadManager = (InfinityDownloadManager) application.getDownloadManager();
			dataSource = downloadManager.getEditionDataSource();

			if (getArguments() != null) {
				//Extract Bundle
				Bundle extras = getArguments().getBundle("readerBundle");
				if (extras != null) {
					// The download starts here only if the fragment is already added.
					updateReader(extras);
				}
			}

		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// This sits outside the try, so the adapters are created even if an earlier step threw.
		setupViews();
	}

	/**
	 * Chooses how the page files arrive after the page list is parsed. An edition missing from the
	 * database is downloaded progressively, but only with a network. A stored edition whose
	 * download_state is not 4 is followed through the download manager. In every other case the
	 * progress bar is hidden.
	 */
	protected void checkProgressiveDownload() {
		try {
			InfinityDownloadManager downloadManager = (InfinityDownloadManager) application.getDownloadManager();
			PS_EditionDataSource dataSource = downloadManager.getEditionDataSource();

			PS_EditionModel edition = dataSource.getEdition(editionGuid);

			if (edition == null && application.isNetworkAvailable()) {
				//Proceed with Progressive download
				progressiveDownloader = new InfinityProgressiveDownloader();
				progressiveDownloader.context = application;
				progressiveDownloader.publicationGuid = publicationGuid;
				progressiveDownloader.folderPath = application.getFilesDir().toString() + "/pdfs/" + publicationGuid + "/" + editionGuid + "/";
				// pageGroups must already hold the parsed groups, which is why parseEditionPages
				// calls this only after assigning them.
				progressiveDownloader.pageGroups = pageGroups;
				progressiveDownloader.editionGuid = editionGuid;
				progressiveDownloader.editionChangeListener = editionChangeListener;
				progressiveDownloader.downloadPages();
				isProgressive = true;
			}
			else if (edition != null && edition.download_state != 4 && application.isNetworkAvailable()) {
				// The contains check keeps the listener from being registered twice when this runs
				// again for the same fragment.
				if (!downloadManager.downloadChangeListeners.contains(editionChangeListener)) {
					downloadManager.downloadChangeListeners.add(editionChangeListener);
				}
			}
			else {
				progressBar.setVisibility(View.GONE);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reports the current pager item once. A second call before a page listener or a configuration
	 * change clears alreadyNotified only logs the skipped report.
	 */
	public void triggerOnValueChangedEvents() {
		try {
			if (pageChangeListener != null && !alreadyNotified) {
				Log.i(TAG, "Notifying of valueChange");
				pageChangeListener.valueChanged("pageNumber", Integer.toString(horizontalPageNumber));
				alreadyNotified = true;
			}
			else {
				Log.e(TAG, "Page changeListener is [" + pageChangeListener + "][" + alreadyNotified + "]");
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Finds the thumbnail row for horizontalPageNumber; the only caller passes that same value as
	 * position. A row that is on screen is reused. Otherwise the adapter builds a detached view,
	 * so changes to it do not show on screen.
	 */
	protected View getViewForPosition(HListView listView, int position) {
		View child = null;
		try {
			int firstPosition = listView.getFirstVisiblePosition();
			int lastPosition = listView.getChildCount() + firstPosition - 1;
			// Example: first visible position 4 with three children gives a last position of 6;
			// for page 5 the child index is 5 - 4 = 1.
			if (horizontalPageNumber >= firstPosition && horizontalPageNumber <= lastPosition) {
				int childIndex = horizontalPageNumber - firstPosition;
				child = listView.getChildAt(childIndex);
			}
			else {
				child = listView.getAdapter().getView(horizontalPageNumber, null, listView);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return child;
	}

	/**
	 * Switches between one and two pages per pager item. It flattens all pages, regroups them for
	 * the new mode and rebuilds both adapters. Nothing is rebuilt before a page list has been
	 * parsed.
	 */
	public void setDoublePaged(boolean isDoubled) {
		try {
			if (isDoublePaged != isDoubled) {
				isDoublePaged = isDoubled;
				if (pageGroups != null) {
					int currentPage = viewPager.getCurrentItem();
					// Converts the current item to a single-page index. currentPage * 2 is always
					// even, so it always drops by one: double item 3 becomes page 5. Going to
					// double mode keeps the single index as it is, and jumpToPage halves it: 5
					// becomes 6, then 3.
					if (currentPage > 0 && !isDoubled) {
						//Going from two pages to one should show even numbered pages
						currentPage *= 2;
						if (currentPage % 2 == 0) {
							currentPage--;
						}
					}

					// Flattens every group into one list of pages so they can be regrouped for the
					// new mode.
					ArrayList<ArrayList<ArrayList<ReaderPage>>> newPages = new ArrayList<ArrayList<ArrayList<ReaderPage>>>();
					ArrayList<ArrayList<ReaderPage>> allTemp = new ArrayList<ArrayList<ReaderPage>>();
					for (ArrayList<ArrayList<ReaderPage>> temp : pageGroups) {
						for (ArrayList<ReaderPage> pages : temp) {
							allTemp.add(pages);
						}
					}
					allTemp.trimToSize();

					int pageCount = 0, groupCount = allTemp.size();
					ArrayList<ArrayList<ReaderPage>> tempGroup = new ArrayList<ArrayList<ReaderPage>>();
					// In double mode the first page stands alone and the rest are paired. With
					// five pages, indices 0, 2 and the last close a group: [0], [1,2], [3,4]. With
					// four pages the groups are [0], [1,2], [3]. In single mode each page is
					// closed into its own group.
					for (ArrayList<ReaderPage> page : allTemp) {
						tempGroup.add(page);
						if ((isDoublePaged && pageCount < groupCount - 1)) {
							//only re-create groups when double paged
							if (pageCount % 2 == 0) {
								tempGroup.trimToSize();
								newPages.add(tempGroup);
								tempGroup = new ArrayList<ArrayList<ReaderPage>>();
							}
						}
						else {
							tempGroup.trimToSize();
							newPages.add(tempGroup);
							tempGroup = new ArrayList<ArrayList<ReaderPage>>();
						}
						pageCount++;
					}
					newPages.trimToSize();
					pageGroups = newPages;

					// The adapters must hold the new groups before jumpToPage looks up a fragment
					// for the converted position.
					updateAdapter();
					jumpToPage(0, currentPage);

					thumbnails.setSelection(currentPage);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Creates both adapters and attaches them. If an edition guid is already known and nothing is
	 * loaded yet, it starts the page-list download. Finally it tints the progress bar.
	 */
	protected void setupViews() {
		try {
			pageAdapter = getPagerAdapter();
			viewPager.setAdapter(pageAdapter);

			thumbnailGroupAdapter = getThumbsAdapter();
			thumbnails.setAdapter(thumbnailGroupAdapter);

			if (editionGuid != null && !editionGuid.equals("") && !isLoaded) {
				//if we already have an edition guid
				downloadEditionPages(editionGuid);
			}

			try {
				// An unparsable colour is logged, and the bar keeps its default tint.
				int colour = Color.parseColor(foregroundColour);

				progressBar.getIndeterminateDrawable().setColorFilter(colour, PorterDuff.Mode.MULTIPLY);
				progressBar.getProgressDrawable().setColorFilter(colour, PorterDuff.Mode.MULTIPLY);
			}
			catch (IllegalArgumentException e) {
				Log.e(TAG, "Error - unable to parse colour [" + foregroundColour + "]");
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns null if creation fails, for example when the fragment has no activity yet.
	 */
	private ThumbnailGroupAdapter getThumbsAdapter() {
		ThumbnailGroupAdapter adapter = null;
		try {
			adapter = new ThumbnailGroupAdapter();
			adapter.highlightColour = foregroundColour;
			adapter.pageClickListener = thumbClickListener;
			// This is the same folder the progressive downloader writes to, so thumbnails read the
			// page files from where they are saved.
			adapter.rootDir = getActivity().getFilesDir().toString() + "/pdfs/" + publicationGuid + "/" + editionGuid + "/";
		}
		catch (Exception ex) {
			ex.printStackTrace();
			adapter = null;
		}
		return adapter;
	}

	/**
	 * A fresh adapter is built on each rebuild. The arrow buttons of every page are wired to this
	 * fragment's move methods.
	 */
	protected HorizontalAdapter getPagerAdapter() {
		HorizontalAdapter adapter = null;
		try {
			// The child fragment manager ties the page fragments to this fragment's lifecycle.
			adapter = new HorizontalAdapter(getChildFragmentManager());
			adapter.pageClickListener = pageClickListener;
			adapter.goLeftListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					moveLeft();
				}
			};
			adapter.goRightListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					moveRight();
				}
			};
			adapter.goUpListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					moveUp();
				}
			};
			adapter.goDownListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					moveDown();
				}
			};
			adapter.verticalPageChangeListener = verticalPageChangeListener;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			adapter = null;
		}
		return adapter;
	}

	/**
	 * Loads a new edition from a bundle of string keys, plus an int page that defaults to 0 when
	 * missing. The page list is fetched only when the fragment is added; otherwise setupViews
	 * fetches it later.
	 */
	public void updateReader(Bundle ePagesBundle) {
		if (ePagesBundle != null) {
			try {
				editionGuid = ePagesBundle.getString("eGuid");
				String pageCount = ePagesBundle.getString("pageCount");
				publicationGuid = ePagesBundle.getString("pubGuid");
				String editionName = ePagesBundle.getString("editionName");
				String pubName = ePagesBundle.getString("pubName");
				String date = ePagesBundle.getString("editionDate");
				horizontalPageNumber = ePagesBundle.getInt("pageNumber");

				createEditionObject(editionGuid, pageCount, publicationGuid, editionName, pubName, date);
				if (isAdded()) {
					downloadEditionPages(editionGuid);
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * This edition object supplies the fields used when recording a finished download, searching,
	 * sharing and showing pages.
	 */
	protected void createEditionObject(String eGuid, String pageCount, String pubGuid, String editionName, String pubName, String date) {
		edition = new PS_Edition();
		edition.editionguid = eGuid;
		edition.pages = pageCount;
		edition.pubguid = pubGuid;
		edition.name = editionName;
		edition.pubName = pubName;
		edition.date = date;
	}

	/**
	 * Builds the page-list URL by substituting each placeholder in the configured template, then
	 * fetches it asynchronously. The spinner shows until the result is parsed or the fetch fails.
	 */
	protected void downloadEditionPages(String eGuid) {
		try {
			downloadUrl = getString(R.string.dns_root) + getString(R.string.urls_editionPages).replace("{EGUID}", eGuid);
			downloadUrl = downloadUrl.replace("{VERSIONID}", StaticUtils.getAppVersion(getActivity()));
			downloadUrl = downloadUrl.replace("{APPID}", application.getString(R.string.config_appId));
			downloadUrl = downloadUrl.replace("{PLATFORMID}", application.getApplicationPlatform());

			Log.i("Morgan", "Pages: " + downloadUrl);

			if (loadingSpinner != null && loadingSpinner.getVisibility() != View.VISIBLE) {
				loadingSpinner.setVisibility(View.VISIBLE);
			}

			PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {

				@Override
				public void finished(String fileData, boolean wasOfflineLoad) {
					parseEditionPages(fileData, wasOfflineLoad);
				}

				@Override
				public void failed(DownloaderException exception) {
					// For any error other than BADDOWNLOAD_NOCACHE, the retriever is told the file
					// did not parse, and the reference is dropped so it is reported only once.
					if (!exception.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
						if (downloader != null) {
							downloader.fileDidNotParse(getActivity(), downloadUrl, "feeds", false, true, false);
							downloader = null;
						}
					}
					else {
						hideLoadingSpinner();
					}
				}

				@Override
				public void cancelled() {
				}
			};

			Log.d(TAG, "Downloading pages: " + downloadUrl);
			// Without a network the retriever is built with three extra flags set.
			if (PS_HttpUtils.isNetworkAvailable(getActivity())) {
				downloader = new PS_HttpRetrieverV25(getActivity(), downloadUrl, "feeds", true, listener);
			}
			else {
				downloader = new PS_HttpRetrieverV25(getActivity(), downloadUrl, "feeds", true, true, true, listener);
			}

			downloader.execute();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Parses the page list on a background task using the mode in effect now. On success the
	 * groups are applied, the saved position is restored and the file download is chosen. A null
	 * result is ignored.
	 */
	protected void parseEditionPages(String pagesJson, final boolean wasOfflineLoad) {
		try {
			EditionParser parser = new EditionParser();
			parser.isDoublePaged = isDoublePaged;
			parser.listener = new com.sollario.infinity.reader.Listeners.EditionParserListener() {

				@Override
				public void failed() {
					if (downloader != null) {
						downloader.fileDidNotParse(getActivity(), downloadUrl, "feeds", wasOfflineLoad, true, false);
						downloader = null;
					}
					hideLoadingSpinner();
				}

				@Override
				public void editionParsed(ArrayList<ArrayList<ArrayList<ReaderPage>>> _pageGroups) {
					Log.d("Morgan", "finished parsing");
					if (_pageGroups != null) {
						if (downloader != null && isAdded()) {
							//only notify once, while the downloader is still set
							downloader.fileParsedCorrectly(getActivity(), downloadUrl, "feeds", wasOfflineLoad);
							downloader = null;
						}
						// The groups must be assigned before updateAdapter and
						// checkProgressiveDownload, because both read the field.
						pageGroups = _pageGroups;
						updateAdapter();

						String key = publicationGuid + "." + editionGuid;
						if (application.pageIndex.containsKey(key)) {
							// A position saved for this edition replaces the one from the bundle
							// or saved state.
							horizontalPageNumber = application.pageIndex.get(key);
						}
						// The saved index is a single-page index, which jumpToPage turns into
						// the group of the current mode.

						jumpToPage(0, horizontalPageNumber);
						checkProgressiveDownload();
						// isLoaded is set only after the jump. The horizontal listener therefore
						// does not write the restored position back to pageIndex during this first
						// load.
						isLoaded = true;
						hideLoadingSpinner();
					}
				}
			};
			parser.execute(new String[] { pagesJson });
		}
		catch (Exception ex) {
			ex.printStackTrace();
			hideLoadingSpinner();
		}
	}

	/**
	 * The parser and downloader callbacks may not run on the main thread. Off the main looper, the
	 * change is posted to the spinner's own thread.
	 */
	protected void hideLoadingSpinner() {
		try {
			if (loadingSpinner != null && loadingSpinner.getVisibility() != View.GONE) {
				if (Looper.getMainLooper().equals(Looper.myLooper())) {
					loadingSpinner.setVisibility(View.GONE);
				}
				else {
					loadingSpinner.post(new Runnable() {

						@Override
						public void run() {
							loadingSpinner.setVisibility(View.GONE);
						}
					});
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Pushes the current groups and mode into a rebuilt pager adapter and the thumbnail adapter,
	 * then replays the page-selected logic for horizontalPageNumber. This brings the thumbnail
	 * highlight and vertical position in line with the new adapters.
	 */
	protected void updateAdapter() {
		try {
			thumbnailGroupAdapter.pageGroups = pageGroups;
			thumbnailGroupAdapter.isDoublePaged = isDoublePaged;
			thumbnailGroupAdapter.rootDir = getActivity().getFilesDir().toString() + "/pdfs/" + publicationGuid + "/" + editionGuid + "/";
			thumbnailGroupAdapter.notifyDataSetChanged();
			thumbnails.setAdapter(thumbnailGroupAdapter);
			// Each rebuild hides the strip again; the next page tap shows it.
			thumbnails.setVisibility(View.GONE);

			pageAdapter = getPagerAdapter();
			pageAdapter.pageGroups = pageGroups;
			pageAdapter.editionGuid = editionGuid;
			pageAdapter.publicationGuid = publicationGuid;
			pageAdapter.isDoublePaged = isDoublePaged;
			pageAdapter.notifyDataSetChanged();
			viewPager.setAdapter(pageAdapter);
			horizontalPageChangeListener.onPageSelected(horizontalPageNumber);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Moves one pager item back, and does nothing on the first item.
	 */
	public void moveLeft() {
		try {
			if (viewPager.getCurrentItem() > 0) {
				viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void moveRight() {
		try {
			if (viewPager.getCurrentItem() < pageGroups.size()) {
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Delegates a vertical step to the fragment shown now. If that fragment is neither a
	 * HorizontalFragment nor a DPSFragment, nothing moves.
	 */
	public void moveUp() {
		try {
			BasicFragment frag = pageAdapter.registeredFragments.get(viewPager.getCurrentItem());
			if (frag instanceof HorizontalFragment) {
				HorizontalFragment fragment = (HorizontalFragment) frag;
				fragment.moveUp();
			}
			else if (frag instanceof DPSFragment) {
				DPSFragment fragment = (DPSFragment) frag;
				fragment.moveUp();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void moveDown() {
		try {
			BasicFragment frag = pageAdapter.registeredFragments.get(viewPager.getCurrentItem());
			if (frag instanceof HorizontalFragment) {
				HorizontalFragment fragment = (HorizontalFragment) frag;
				fragment.moveDown();
			}
			else if (frag instanceof DPSFragment) {
				DPSFragment fragment = (DPSFragment) frag;
				fragment.moveDown();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * group is a single-page index and page is the position inside it. In double mode it is
	 * converted to a pager item by rounding odd indices up and halving. The fragment at that item
	 * then moves to page, and the change is reported.
	 */
	public void jumpToPage(int page, int group) {
		try {
			if (isDoublePaged) {
				// Examples: 0 gives 0, 3 gives 4 then 2, and 4 gives 2, so pages 3 and 4 land in
				// item 2, which holds them side by side.
				if (group % 2 == 1) {
					//ensure it is even
					group++;
				}
				group = group / 2;
			}
			// The page number follows the move, so the page listener sees the change and stores it.
			if (viewPager.getCurrentItem() != group) {
				viewPager.setCurrentItem(group);
			}
			horizontalPageNumber = group;
			BasicFragment frag = pageAdapter.registeredFragments.get(viewPager.getCurrentItem());
			if (frag instanceof HorizontalFragment) {
				HorizontalFragment fragment = (HorizontalFragment) frag;
				fragment.moveTo(page);
			}
			else if (frag instanceof DPSFragment) {
				DPSFragment fragment = (DPSFragment) frag;
				fragment.moveTo(page);
			}
			triggerOnValueChangedEvents();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Highlights vertical page page in the thumbnail row of the current pager item.
	 */
	protected void updateThumbnails(int page) {
		try {
			//Update the selected thumbnail
			View child = getViewForPosition(thumbnails, horizontalPageNumber);
			if (child != null) {
				ThumbnailAdapter adapter;
				// A double-page row holds a left and a right list; both are set to the same
				// vertical index, and a missing side is skipped.
				if (isDoublePaged) {
					View viewLeft = child.findViewById(R.id.thumbnails_listView_left);

					if (viewLeft != null) {
						ListView listLeft = (ListView) viewLeft;
						adapter = (ThumbnailAdapter) listLeft.getAdapter();
						adapter.selectedItem = page;
						adapter.notifyDataSetChanged();
						listLeft.smoothScrollToPosition(page);
					}

					View viewRight = child.findViewById(R.id.thumbnails_listView_right);
					if (viewRight != null) {
						ListView listRight = (ListView) viewRight;
						adapter = (ThumbnailAdapter) listRight.getAdapter();
						adapter.selectedItem = page;
						adapter.notifyDataSetChanged();
						listRight.smoothScrollToPosition(page);
					}
				}
				else {
					// In single mode the row itself is the ListView of that page's vertical pages.
					ListView list = (ListView) child;
					adapter = (ThumbnailAdapter) list.getAdapter();
					adapter.selectedItem = page;
					adapter.notifyDataSetChanged();
					list.smoothScrollToPosition(page);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shows the reader's popup menu anchored to v. Each known item runs its action and counts as
	 * handled; any other item returns false.
	 */
	public void openReaderMenu(View v) {
		try {
			PopupMenu popup = new PopupMenu(getActivity(), v);
			popup.inflate(R.menu.reader_main);
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					boolean actionHandled = false;
					if (item.getItemId() == R.id.action_search) {
						doSearch();
						actionHandled = true;
					}
					else if (item.getItemId() == R.id.action_dledition) {
						downloadEdition();
						actionHandled = true;
					}
					else if (item.getItemId() == R.id.action_share) {
						doShare();
						actionHandled = true;
					}
					else if (item.getItemId() == R.id.action_openLatestEdition) {
						openLatestEdition();
						actionHandled = true;
					}
					return actionHandled;
				}
			});
			popup.show();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void openLatestEdition() {
		try {
			PS_Edition latestEdition = application.getLatestEdition();
			// Reopening the edition already shown is skipped. Otherwise the reader resumes at that
			// edition's saved position, or at 0.
			if (latestEdition != null && !latestEdition.editionguid.equals(editionGuid)) {
				//Check if we have a current page number for this latest edition
				String key = latestEdition.pubguid + "." + latestEdition.editionguid;
				if (application.pageIndex.containsKey(key)) {
					openEdition(latestEdition, application.pageIndex.get(key));
				}
				else {
					openEdition(latestEdition, 0);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Switches the reader to another edition at a page, cancelling any progressive download first.
	 */
	protected void openEdition(PS_Edition newEdition, int pageNumber) {
		// isLoaded goes false first so the horizontal listener does not store positions while the
		// new edition rebuilds.
		isLoaded = false;
		edition = newEdition;
		editionGuid = edition.editionguid;
		publicationGuid = edition.pubguid;
		horizontalPageNumber = pageNumber;
		// Stored before the fetch because parseEditionPages restores from pageIndex, so the
		// requested page survives the reload.
		application.pageIndex.put(publicationGuid + "." + editionGuid, pageNumber);

		//if we have a current download, cancel
		if (progressiveDownloader != null) {
			progressiveDownloader.cancel();
		}

		downloadEditionPages(edition.editionguid);
	}

	/**
	 * Opens the readers search page
	 */
	public void doSearch() {
		try {
			Intent searchIntent = new Intent(getActivity(), InfinityReaderSearchActivity.class);
			searchIntent.putExtra("eGuid", edition.editionguid);
			// The search screen opens with an empty query; its result is handled in
			// onActivityResult as REQUEST_SEARCH_RESULT.
			searchIntent.putExtra("query", "");
			searchIntent.putExtra("foregroundColor", foregroundColour);
			startActivityForResult(searchIntent, Consts.Requests.REQUEST_SEARCH_ACTIVITY);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Adds current edition to the download queue
	 */
	protected void downloadEdition() {
		try {
			// Queues a full download of the current edition through the application's download
			// manager.
			application.getDownloadManager().downloadEdition(edition, getActivity());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shares the current edition via: *enabled intents
	 */
	protected void doShare() {
		try {
			// The message is the publication name, the edition name and the text from
			// getShareText.
			String shareMessage = edition.pubName + " " + edition.name + " - " + getShareText();

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_subject));
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds a link that ends with the edition guid.
	 */
	protected String getShareText() {
		return "http://edition.reader.example/launch.aspx?eid=" + edition.editionguid;
	}

	/**
	 * Opens the readers thumbnails page
	 */
	@SuppressWarnings("unused")
	protected void showPages() {
		// The pages screen receives the edition guid and page count; the position it returns is
		// handled as REQUEST_PAGES_RESULT.
		try {
			Bundle b = new Bundle();
			b.putString("eGuid", edition.editionguid);
			b.putString("pageCount", edition.pages);

			Intent newIntent = new Intent(getActivity(), InfinityPagesActivity.class);
			newIntent.putExtra("pagesBundle", b);
			startActivityForResult(newIntent, Consts.Requests.REQUEST_PAGES_ACTIVITY);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Toggles the tutorial overlay for the reader - if present.
	 * @param tutorial true to show the overlay
	 */
	public void toggleTutorial(boolean tutorial) {
		if (tutorialClickListener != null) {
			tutorialClickListener.toggleVisibility(tutorial);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are told apart by resultCode, not requestCode.
		super.onActivityResult(requestCode, resultCode, data);
		//Check for search results
		if (data != null) {
			Bundle b = data.getExtras();
			if (b != null) {
				//Check results of activities
				if (resultCode == Consts.Requests.REQUEST_PAGES_RESULT) {
					int pagePosition = b.getInt("position", 0);
					// The returned position is a single-page index, which jumpToPage converts in
					// double mode.
					jumpToPage(0, pagePosition);
				}
				else if (resultCode == Consts.Requests.REQUEST_SEARCH_RESULT) {
					// A search hit in an edition the application knows goes through openEdition,
					// which saves the position to pageIndex first.
					PS_Edition resultEdition = application.getEdition(b.getString("eGuid"));
					if (resultEdition != null) {
						openEdition(resultEdition, b.getInt("position", 0));
					}
					else {
						// For an unknown edition only the guid and page change. The page list is
						// fetched directly, and the existing edition object is kept.
						horizontalPageNumber = b.getInt("position", 0);
						editionGuid = b.getString("eGuid");
						downloadEditionPages(editionGuid);
					}
				}
			}
		}
	}


	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		try {
			//if we have a current download, cancel
			if (progressiveDownloader != null) {
				// Cancels a running progressive download so it stops reporting to a destroyed
				// fragment.
				progressiveDownloader.cancel();
				progressiveDownloader = null;
			}
			
			// Unregisters the listener that checkProgressiveDownload may have added to the
			// manager.
			if(application != null) {
				InfinityDownloadManager downloadManager = (InfinityDownloadManager) application.getDownloadManager();
				if(downloadManager != null && downloadManager.downloadChangeListeners != null){
					downloadManager.downloadChangeListeners.remove(editionChangeListener);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			// super.onDestroy runs in finally, so it runs even if the cleanup throws.
			super.onDestroy();
		}
	}

	/**
	 * Builds the label for the current item, or returns null before any page list is parsed.
	 */
	public String getPageNumber() {
		String pageNumbers = null;

		if (pageGroups != null) {
			ArrayList<ArrayList<ReaderPage>> group = pageGroups.get(horizontalPageNumber);

			if (isDoublePaged) {
				// In double mode item n starts at page 2n; item 0 is labelled 1. Example: item 2
				// holding two pages gives "4 - 5".
				if (horizontalPageNumber != 0) {
					//Each group after the first holds two pages
					pageNumbers = Integer.toString(horizontalPageNumber * 2);
				}
				else {
					//Show 1 on the first page
					pageNumbers = "1";
				}

				// The second number is added only when the item holds two pages, so a final single
				// page shows one number.
				if (group.size() > 1) {
					//Group shows two pages side by side
					if (horizontalPageNumber != 0) {
						pageNumbers += " - " + Integer.toString((horizontalPageNumber * 2) + 1);
					}
					else {
						pageNumbers += " - 2";
					}
				}

			}
			else {
				// Single mode labels items from 1, so item 0 shows "1".
				pageNumbers = Integer.toString((horizontalPageNumber + 1));
			}
		}

		return pageNumbers;
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		try {
			// Cleared so that the page report after the layout change is sent.
			alreadyNotified = false;
			
			// The mode is chosen only once the pager has a measured size. A pager wider than tall
			// switches to single pages; any other shape switches to double pages.
			if (viewPager.getMeasuredWidth() > 0 && viewPager.getMeasuredHeight() > 0) {
				if (viewPager.getMeasuredWidth() > viewPager.getMeasuredHeight()) {
					setDoublePaged(false);
				}
				else {
					setDoublePaged(true);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
