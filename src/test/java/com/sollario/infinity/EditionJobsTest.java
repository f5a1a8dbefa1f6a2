package com.sollario.infinity;

import static com.sollario.infinity.StartApp.text;
import static com.sollario.infinity.StartApp.view;
import static com.sollario.infinity.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.sollario.contentserver.ContentServer;
import com.sollario.infinity.activities.InboxActivity;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.activities.MainActivity;
import com.sollario.thirdparty.googleanalytics.PS_GoogleAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Edition downloads, tracking and push, run from the app's start against the
 * content server.
 */
@RunWith(RobolectricTestRunner.class)
public class EditionJobsTest {

	ContentServer server;
	/** The hits of the tracking config's analytics property (the tracker outlives a test, so it is emptied first). */
	List<Map<String, String>> hits;

	@Before
	public void startServer() throws Exception {
		// Each test gets a fresh content server, stopped in stopServer.
		server = StartApp.startServer();
		PS_GoogleAnalytics analytics = new PS_GoogleAnalytics();
		// The property id is the one the tracking config uses, so the app's hits land in this
		// tracker.
		analytics.initialize("UA-0000000-1", RuntimeEnvironment.getApplication());
		hits = analytics.tracker.hits;
		// The tracker outlives a single test, so earlier tests' hits are cleared here.
		hits.clear();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** An edition of the editions view downloads with progress, shows "Saved", and its removal deletes its pages and shows "Download" again. */
	@Test
	public void editionDownloadsAndIsRemoved() throws Exception {
		// Returns once the start-up feeds have loaded.
		MainActivity main = StartApp.launch();
		// The editions list fetched at start, newest first
		assertEquals("E-DAILY-1", ((InfinityApplication) main.getApplication()).getLatestEdition().editionguid);

		// Row 1 lists the second edition of the newest-first list.
		Activity editions = openView(main, "navEditions", "editionDownload_1");
		assertEquals("Thursday 11 December", text(editions, "editionName_1"));
		view(editions, "editionDownload_1").performClick();
		// idle runs the click's posted work, so the "Loading" state is already showing.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Loading", text(editions, "editionDownload_1"));
		// Waits for the download to finish in the background.
		waitFor(() -> "Saved".equals(text(editions, "editionDownload_1")));
		ProgressBar progress = (ProgressBar) ReaderJobsTest.findType(view(editions, "editionProgress_1"), ProgressBar.class);
		// A finished download leaves the bar at its 100 maximum.
		assertEquals(100, progress.getProgress());
		File pages = new File(editions.getFilesDir(), "pdfs/P-DAILY/E-DAILY-2");
		// The edition's three page files, one per page.
		assertEquals(3, pages.list().length);
		// Switching the state makes the downloads list rebuild from disk.
		view(editions, "downloadsTitle").performClick(); // its state lists the downloads again
		StartApp.step();
		assertEquals("Thursday 11 December", text(editions, "downloadName_0"));

		view(editions, "editionDelete_1").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the dialog starts the removal; cancelling would leave the files.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartApp.step();
		// Passes when the folder is gone or left empty.
		assertFalse(pages.exists() && pages.list().length > 0);
		assertEquals("Download", text(editions, "editionDownload_1")); // back in its default state

		// An edition the purchases config doesn't give: the purchase popup instead of a download
		view(editions, "editionDownload_0").performClick();
		// A purchase view is opened instead of a download.
		StartApp.step();
		Intent popup = shadowOf(editions).getNextStartedActivity();
		assertEquals(LightBoxActivity.class.getName(), popup.getComponent().getClassName());
		// The purchase view id carries the edition guid as a query parameter.
		assertEquals("purchase&editionguid=E-DAILY-1", popup.getStringExtra("viewIdDownload"));
		assertEquals("Download", text(editions, "editionDownload_0"));
		// No folder is created for an edition that was not downloaded.
		assertFalse(new File(editions.getFilesDir(), "pdfs/P-DAILY/E-DAILY-1").exists());
	}

	/** The launch, a trackEvent button, a loadView and a repeating timer send the hits the tracking config describes. */
	@Test
	public void trackedEventsSendTheirHits() throws Exception {
		MainActivity main = StartApp.launch();
		// The launch hit is the first one sent after start.
		assertEquals(hit("app", "launch", "The Daily Stub", "1"), hits.get(0));

		// Clearing before each tap makes the tap's hit index 0.
		hits.clear();
		view(main, "navTrack").performClick();
		assertEquals(hit("home", "tap", "promo", "5"), hits.get(0));

		hits.clear();
		view(main, "navEditions").performClick();
		assertEquals(hit("navigation", "open", "editions", "0"), hits.get(0));

		// The widgets screen's timer repeats once a second, however many of its views have events
		openView(main, "navWidgets", "wTitle");
		// Cleared after the screen opens, so only the timer's hits are counted.
		hits.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Comparing the whole list also catches a second hit in the same second.
		assertEquals(List.of(hit("home", "tap", "ticker", "1")), hits);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(List.of(hit("home", "tap", "ticker", "1"), hit("home", "tap", "ticker", "1")), hits);
	}

	/** A push message posts a notification opening MainActivity, which tracks the open; the opt-in registers; the inbox lists it. */
	@Test
	public void pushMessageIsNotifiedOpenedAndListed() throws Exception {
		MainActivity main = StartApp.launch();
		Context app = main.getApplication();

		// The opt-in dialog of the start: yes stores the choice and registers the device
		AlertDialog optIn = ShadowAlertDialog.getLatestAlertDialog();
		// The opt-in dialog appears on the first start.
		assertTrue(optIn.isShowing());
		optIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SharedPreferences push = app.getSharedPreferences("pushSDK", Context.MODE_PRIVATE);
		// Yes stores the preference and completes registration.
		assertTrue(push.getBoolean("userPreference", false));
		assertTrue(push.getBoolean("registered", false));

		// The receive action with the app's package as category, as the push receiver expects.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", "Market hall reopens today").putExtra("id", "42");
		app.sendOrderedBroadcast(message, null);
		// idle runs the receiver and anything it posts before notifications are read.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Market hall reopens today", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Tapping it brings MainActivity (single top) the push extra
		Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		// The notification's intent targets MainActivity.
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		hits.clear();
		// Called directly because the activity is single top. Hits are cleared first so the open
		// hit is index 0.
		main.onNewIntent(open);
		assertEquals(hit("push", "opened", "notification", "1"), hits.get(0));

		Activity widgets = openView(main, "navWidgets", "wInbox");
		view(widgets, "wInbox").performClick();
		Intent inboxIntent = shadowOf(widgets).getNextStartedActivity();
		assertEquals(InboxActivity.class.getName(), inboxIntent.getComponent().getClassName());
		// The inbox is built from the very intent the button started.
		InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class, inboxIntent).setup().get();
		ListView list = inbox.getListView();
		assertEquals(1, list.getAdapter().getCount());
		// The inbox lists the raw message text.
		assertEquals("Market hall reopens today", list.getAdapter().getItem(0));
	}

	/** A push open on a cold start is tracked once the tracking config arrives; "no" in the opt-in dialog is stored and registers nothing; error and deletion messages post no notification. */
	@Test
	public void pushOptOutIsStoredAndOtherMessagesPostNothing() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// An empty push bundle is enough to count as an open on a cold start.
		StartApp.launch(new Intent(app, MainActivity.class).putExtra("pushNotification", new Bundle()));
		// Checked with contains, since the launch hit is also recorded.
		assertTrue(hits.contains(hit("push", "opened", "notification", "1")));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SharedPreferences push = app.getSharedPreferences("pushSDK", Context.MODE_PRIVATE);
		// contains proves that "no" was stored, not just read back as the default.
		assertTrue(push.contains("userPreference"));
		assertFalse(push.getBoolean("userPreference", true));
		assertFalse(push.getBoolean("registered", false));

		// Both message types must post no notification.
		for (String type : new String[]{"send_error", "deleted_messages"}) {
			app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
					.putExtra("message_type", type).putExtra("message", "Not shown"), null);
			shadowOf(Looper.getMainLooper()).idle();
		}
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}

	static Map<String, String> hit(String category, String action, String label, String value) {
		// Google Analytics parameters: hit type, event category, action, label and value. Map.of
		// equals any map with the same entries.
		return Map.of("&t", "event", "&ec", category, "&ea", action, "&el", label, "&ev", value);
	}

	/** Clicks a loadView button and runs the template activity it starts until the view with the given tag is on screen. */
	static Activity openView(Activity from, String button, String shownTag) throws Exception {
		view(from, button).performClick();
		StartApp.step();
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The loadView button must start InfinityActivity.
		assertEquals(InfinityActivity.class.getName(), intent.getComponent().getClassName());
		Activity view = Robolectric.buildActivity(InfinityActivity.class, intent).setup().get();
		// The template loads in the background, so this waits until the tagged view exists.
		waitFor(() -> view(view, shownTag) != null);
		return view;
	}
}
