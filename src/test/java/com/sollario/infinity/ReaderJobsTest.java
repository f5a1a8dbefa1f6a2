package com.sollario.infinity;

import static com.sollario.infinity.StartApp.text;
import static com.sollario.infinity.StartApp.view;
import static com.sollario.infinity.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sollario.contentserver.ContentServer;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.activities.InfinityReaderSearchActivity;
import com.sollario.infinity.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import pdftron.PDF.PDFViewCtrl;

/**
 * The reader jobs, run from the app's start against the content server: the reader
 * opened from the home template, its pages, controls and menu; search; links on a page.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {

	ContentServer server;

	@Before
	public void startServer() throws Exception {
		server = StartApp.startServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The edition's pages in the pager, thumbnails (of the edition shown), moves, jump, DPS, tutorial and the menu. */
	@Test
	public void readerShowsTheEditionAndMovesThroughIt() throws Exception {
		InfinityReaderActivity reader = openReader(StartApp.launch());
		// Single paged: one pager item for each of the three pages, the first with its template
		ViewPager pager = (ViewPager) findType(view(reader, "readerView"), ViewPager.class);
		// Three pages, single paged, so there is one item for each.
		assertEquals(3, pager.getAdapter().getCount());
		assertNotNull(view(reader, "pageoverlay"));

		// A tap on the page shows the thumbnails and the reader's controls
		assertEquals(View.INVISIBLE, view(reader, "readerRight").getVisibility());
		// (150, 200) is the centre of the 300 x 400 page.
		tap(currentPage(reader), 150, 200);
		assertEquals(View.VISIBLE, view(reader, "readerRight").getVisibility());
		View thumbnails = reader.findViewById(R.id.readerFragment_thumbnails);
		assertEquals(View.VISIBLE, thumbnails.getVisibility());
		assertEquals("1\n2\n3\n", texts(thumbnails));

		click(reader, "readerRight", "Page 2 of 3");
		click(reader, "readerLeft", "Page 1 of 3");
		click(reader, "readerJump", "Page 2 of 3");
		// DPS joins pages 2 and 3 into one spread, shown as a range.
		click(reader, "readerDps", "Page 2 - 3 of 3");

		view(reader, "readerTutorial").performClick();
		View tutorial = reader.findViewById(R.id.readerTutorial);
		assertEquals(View.VISIBLE, tutorial.getVisibility());
		reader.findViewById(R.id.readerTutorial_closeButton).performClick();
		assertEquals(View.GONE, tutorial.getVisibility());

		chooseFromMenu(reader, R.id.action_share);
		Intent share = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("The Daily Stub Thursday 11 December - http://edition.reader.example/launch.aspx?eid=E-DAILY-2",
				share.getStringExtra(Intent.EXTRA_TEXT));

		chooseFromMenu(reader, R.id.action_search);
		assertEquals(InfinityReaderSearchActivity.class.getName(),
				shadowOf(reader).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// The latest edition of the editions list (E-DAILY-1), parsed double paged: [1], [2, 3]
		chooseFromMenu(reader, R.id.action_openLatestEdition);
		// Double paged, page 1 stands alone and pages 2 and 3 share a spread, so the pager has two
		// items. The wait also needs the label back on page 1.
		waitFor(() -> pager.getAdapter().getCount() == 2 && "Page 1 of 3".equals(text(reader, "readerPage")));
		click(reader, "readerRight", "Page 2 - 3 of 3");
		ListView firstGroup = (ListView) findType(thumbnails, ListView.class); // the thumbnails are the edition's
		ImageView thumb = firstGroup.getAdapter().getView(0, null, firstGroup).findViewById(R.id.thumbnail_image);
		// The bitmap's source path names the edition, so the thumbnails were redrawn for
		// E-DAILY-1.
		assertTrue(shadowOf(((BitmapDrawable) thumb.getDrawable()).getBitmap()).getCreatedFromPath().contains("/E-DAILY-1/"));
		// Single paged again on page 2, which has a sub-page below it
		click(reader, "readerDps", "Page 2 of 3");
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Part 1 of 2", text(reader, "readerPart"));
		view(reader, "readerDown").performClick();
		waitFor(() -> "Part 2 of 2".equals(text(reader, "readerPart")));
		click(reader, "readerRight", "Page 3 of 3");
		assertEquals("Part 1 of 1", text(reader, "readerPart"));
		// Back on page 2 the reader is on the part it left, part 2.
		click(reader, "readerLeft", "Page 2 of 3");
		assertEquals("Part 2 of 2", text(reader, "readerPart"));
		view(reader, "readerUp").performClick();
		waitFor(() -> "Part 1 of 2".equals(text(reader, "readerPart")));
	}

	/** A search result in the open edition (780) or in another edition (781) takes the reader to its page. */
	@Test
	public void searchResultTakesTheReaderToItsPage() throws Exception {
		InfinityReaderActivity reader = openReader(StartApp.launch());

		search(reader, "ab", false, null);
		// "ab" has two characters, under the three a search needs, so no search request reaches
		// the server.
		assertFalse(ContentServer.requests.stream().anyMatch(r -> r.contains("search.aspx")));
		search(reader, "bakery", false, "Page 2\nBusiness Local bakery expands to three shops");
		waitFor(() -> "Page 2 of 3".equals(text(reader, "readerPage")));
		assertEquals("Part 1 of 1", text(reader, "readerPart"));

		// Archive search finds the page in the other edition, whose page 2 has a sub-page
		search(reader, "rowing", true, "Page 2\nSport Harbour rowing club wins again");
		waitFor(() -> "Part 1 of 2".equals(text(reader, "readerPart")));
		assertEquals("Page 2 of 3", text(reader, "readerPage"));
		assertTrue(ContentServer.requests.stream().anyMatch(r -> r.contains("get_edition_pages.aspx?editionguid=E-DAILY-1")));
		chooseFromMenu(reader, R.id.action_share); // the reader is on that edition now
		assertTrue(shadowOf(reader).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith("eid=E-DAILY-1"));

		// A search's jump is kept as the edition's page: back from another edition, the latest opens on it
		click(reader, "readerLeft", "Page 1 of 3");
		search(reader, "rowing", false, "Page 2\nSport Harbour rowing club wins again");
		waitFor(() -> "Page 2 of 3".equals(text(reader, "readerPage")));
		// This archive jump goes to the other edition, leaving E-DAILY-1's kept page at 2.
		search(reader, "bakery", true, "Page 2\nBusiness Local bakery expands to three shops");
		waitFor(() -> "Part 1 of 1".equals(text(reader, "readerPart")));
		chooseFromMenu(reader, R.id.action_openLatestEdition);
		waitFor(() -> "Part 1 of 2".equals(text(reader, "readerPart")));
		assertEquals("Page 2 of 3", text(reader, "readerPage"));
	}

	/** The links the page template puts on page 1 of the latest edition open a web page, a mail, an in-app action and a page. */
	@Test
	public void linksOnAPageOpenTheirTargets() throws Exception {
		InfinityReaderActivity reader = openReader(StartApp.launch());
		PDFViewCtrl first = currentPage(reader);
		chooseFromMenu(reader, R.id.action_openLatestEdition); // E-DAILY-1, whose page 2 has a part below it
		// The page template moves to the new edition's page view, so the wait is for a page view
		// other than the first.
		waitFor(() -> currentPage(reader) != null && currentPage(reader) != first);
		PDFViewCtrl page = currentPage(reader);
		assertTrue(view(reader, "pageoverlay").getParent() instanceof PDFViewCtrl); // its views laid out on the page

		// pageLink, the "Interactive" shape: x 20, y 300, 260 x 60 from the top of the 300 x 400 page
		tap(page, 150, 70);
		Intent web = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString().endsWith("/content/pages/welcome.html"));

		tap(page, 80, 360);
		Intent mail = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("letters@dailystub.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		tap(page, 220, 360);
		Intent app = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, app.getAction());
		assertEquals("http://localhost:8321/content/pages/second.html", app.getDataString());

		// A page number: no activity, the reader moves to the page's first part (started activities are kept app-wide)
		shadowOf(reader).clearNextStartedActivities();
		tap(page, 80, 300);
		waitFor(() -> "Page 2 of 3".equals(text(reader, "readerPage")));
		assertEquals("Part 1 of 2", text(reader, "readerPart"));
		// Null because the list was cleared and the page link started no activity.
		assertNull(shadowOf(reader).getNextStartedActivity());
	}

	/**
	 * Runs a search from the reader's Find button in the search screen it starts, chooses the
	 * first result (whose text is checked; with none given, nothing is chosen) and hands the
	 * screen's result back to the reader.
	 */
	static void search(InfinityReaderActivity reader, String query, boolean archive, String firstResult) throws Exception {
		view(reader, "readerSearch").performClick();
		ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
		assertEquals(InfinityReaderSearchActivity.class.getName(), started.intent.getComponent().getClassName());
		// The search screen is built from the intent the reader started it with, as the system
		// would start it.
		InfinityReaderSearchActivity search = Robolectric.buildActivity(InfinityReaderSearchActivity.class, started.intent).setup().get();
		StartApp.step();
		((EditText) search.findViewById(R.id.fragment_search_queryText)).setText(query);
		((RadioButton) search.findViewById(archive ? R.id.archive_rb : R.id.edition_rb)).setChecked(true);
		search.findViewById(R.id.fragment_search_submitButton).performClick();
		if (firstResult == null) {
			// Fewer than three characters: no search
			StartApp.step();
			return;
		}
		ListView list = search.findViewById(android.R.id.list);
		// The results come from the server, so the wait is for a filled adapter.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		View item = list.getAdapter().getView(0, null, list);
		assertTrue(texts(item).contains(firstResult));
		// Position 0 and id 0 stand for the first result, as a tap on it would report.
		list.performItemClick(item, 0, 0);
		assertTrue(search.isFinishing());
		// Hands the finished screen's result code and intent to the reader, as the system does
		// when a screen started for a result finishes. Without it the reader never moves.
		shadowOf(reader).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
	}

	/** Clicks the home template's Read button and runs the reader it starts until its first page shows, with its template. */
	static InfinityReaderActivity openReader(MainActivity main) throws Exception {
		view(main, "navRead").performClick();
		// One step lets the click start the reader before its intent is looked up.
		StartApp.step();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(InfinityReaderActivity.class.getName(), intent.getComponent().getClassName());
		InfinityReaderActivity reader = Robolectric.buildActivity(InfinityReaderActivity.class, intent).setup().get();
		// Waits until the page label exists and reads page 1, and the page template is placed.
		waitFor(() -> view(reader, "readerPage") != null && "Page 1 of 3".equals(text(reader, "readerPage"))
				&& view(reader, "pageoverlay") != null);
		return reader;
	}

	/** The page view that holds the page template: page 1 once the reader has opened. */
	static PDFViewCtrl currentPage(Activity reader) {
		View template = view(reader, "pageoverlay");
		// Null until the page template is placed. The page view is found from the template's
		// parent, not from the pager, so it follows whichever page holds the template.
		return template == null ? null : (PDFViewCtrl) findType((View) template.getParent(), PDFViewCtrl.class);
	}

	static void chooseFromMenu(Activity reader, int itemId) throws Exception {
		view(reader, "readerMenu").performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The popup is not tapped on screen. Its listener gets the menu item directly, as a tap on
		// it would pass it.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
		StartApp.step();
	}

	/** A finger's tap, through the window, at a point of page 1 of the page view (page points, origin at the bottom left). */
	static void tap(PDFViewCtrl page, double x, double y) throws Exception {
		// Page points on page 1, origin at the bottom left, become screen points within the view.
		// Adding the view's place in the window gives the window coordinates the root view
		// dispatches on.
		double[] at = page.convPagePtToScreenPt(x, y, 1);
		int[] origin = new int[2];
		page.getLocationInWindow(origin);
		float windowX = (float) (origin[0] + at[0]), windowY = (float) (origin[1] + at[1]);
		long now = SystemClock.uptimeMillis();
		page.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, windowX, windowY, 0));
		// The up comes 50 ms after the down, well under the long-press timeout, so it reads as a
		// tap.
		page.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, windowX, windowY, 0));
		// Eight steps give the tap's posted work 400 ms of looper and real time before the caller
		// checks.
		for (int i = 0; i < 8; i++) {
			StartApp.step();
		}
	}

	static void click(Activity activity, String tag, String pageText) throws Exception {
		view(activity, tag).performClick();
		// Fails at the wait's timeout when the label never reads pageText.
		waitFor(() -> pageText.equals(text(activity, "readerPage")));
	}

	/** The texts of the text views in a view, one a line. */
	static String texts(View view) {
		// Each text view ends its own line, so the three thumbnail labels give "1\n2\n3\n".
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder texts = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}

	static View findType(View view, Class<?> type) {
		// Only a visible view matches, so hidden pager pages of the same type are passed over. A
		// hidden match is still searched inside. The search is depth first and the first visible
		// match wins.
		if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findType(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
