/*
 * Starts MainActivity under Robolectric against the ContentServer stub, setting up the device's
 * accounts, network, cached state and orientation for each case. The checks cover the order of
 * requests the server logged, the activities started for a result, the dialogs shown and what the
 * template displays. requestIndex scans the server's static request list to compare orderings.
 * runUntilRootShown steps the main looper and runs any splash the app starts for a result, and
 * waitForAlertDialog waits for a newly shown dialog. Each test starts its own server;
 * clearServerLists and stopServer keep the shared static lists and the port from carrying over
 * between tests.
 */
package com.sollario.infinity;

import static com.sollario.infinity.EditionJobsTest.hit;
import static com.sollario.infinity.EditionJobsTest.openView;
import static com.sollario.infinity.StartApp.text;
import static com.sollario.infinity.StartApp.view;
import static com.sollario.infinity.StartApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.sollario.contentserver.ContentServer;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.InfinitySplashscreenActivity;
import com.sollario.infinity.activities.MainActivity;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.thirdparty.googleanalytics.PS_GoogleAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The app's start as a user meets it: MainActivity against the content server
 * from stubs/, with the device's accounts, network and files set up as each case needs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	/**
	 * The Google account most tests add; its id (accountId) is what the purchases and root config
	 * requests must carry as uuid.
	 */
	static final String ACCOUNT = "reader@dailystub.example";

	/**
	 * Stays null in a test that never starts a server, and is set back to null once a test stops
	 * its own, so stopServer never stops a server twice.
	 */
	ContentServer server;

	@Before
	public void clearServerLists() {
		// These lists are static and outlive each test. Stale entries from an earlier test would
		// be found first by requestIndex and spoil the order checks, and these tests call
		// ContentServer.start directly rather than StartApp.startServer, which also clears them.
		ContentServer.requests.clear();
		ContentServer.formPosts.clear();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** Account id -> purchases config -> tracking config -> root config -> every template -> the root template on screen. */
	@Test
	public void startupChainDownloadsInOrderAndShowsRootTemplate() throws Exception {
		server = ContentServer.start(ContentServer.DEFAULT_PORT);
		MainActivity activity = StartApp.launch();

		// requestIndex gives the first match or -1. A missing tracking or root request gives -1
		// and fails the ordering below, since purchases is at least 0.
		int purchases = requestIndex("/API/get_purchases_config.aspx?", "uuid=" + accountId(ACCOUNT) + "&");
		int tracking = requestIndex("/API/get_tracking_config.aspx?", "");
		int root = requestIndex("/API/get_root_config.aspx?", "uuid=" + accountId(ACCOUNT) + "&");
		// The message is the whole request list, so a failure shows the order the app actually
		// used.
		assertTrue(ContentServer.requests.toString(), 0 <= purchases && purchases < tracking && tracking < root);
		// Starts at the root index and ends as the latest view-controller fetch. For example, with
		// root at 5 and the six views at 6 to 11 it ends at 11, and the light box must then come
		// at 12 or later.
		int lastViewController = root;
		for (String viewId : new String[] {"home", "widgets", "editions", "login", "overlay", "reader"}) {
			int view = requestIndex("/API/get_sub_project.aspx?", "viewid=" + viewId + "&");
			assertTrue(viewId + " after the root config", view > root);
			lastViewController = Math.max(lastViewController, view);
		}
		// The light box is no view controller: it is found in home's loadView events and fetched after the others.
		assertTrue(requestIndex("/API/get_sub_project.aspx?", "viewid=lightbox&") > lastViewController);

		assertTrue(StartApp.rootTemplateShown(activity));
		assertTrue(view(activity, "home").isShown());
		assertEquals("The Daily Stub", text(activity, "homeTitle"));
		assertEquals("Ready", text(activity, "homeStatus"));
		assertTrue(view(activity, "navWidgets").isShown());
	}

	/** No network and nothing cached: the dialog; "Later" closes the app; when the network returns the chain runs again. */
	@Test
	public void noConnectionNoCacheShowsDialogAndRestartsWhenConnected() throws Exception {
		addAccounts(ACCOUNT);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// The real network info is kept in network so the test can restore it later; a null active
		// network is how the app sees no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		// null means any showing alert dialog counts, since none has been seen yet.
		AlertDialog firstDialog = waitForAlertDialog(null);
		assertEquals(string(R.string.dialogs_noConnection_title), shadowOf(firstDialog).getTitle().toString());
		assertEquals(string(R.string.startup_without_intenet_nor_cache), shadowOf(firstDialog).getMessage().toString());
		assertEquals(string(R.string.dialogs_buttons_noConnection_later), firstDialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The positive button is the one labelled Later above; clicking it must close the dialog
		// and finish the activity.
		firstDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartApp.step();
		assertFalse(firstDialog.isShowing());
		assertTrue(first.get().isFinishing());
		// Takes the first activity through its teardown so that only the second one is running
		// from here on.
		first.pause().stop().destroy();

		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Passing firstDialog keeps the first activity's dialog, which may still be the latest,
		// from being taken as the second one's.
		AlertDialog secondDialog = waitForAlertDialog(firstDialog);
		assertFalse(StartApp.rootTemplateShown(second));
		// The server starts only now, so nothing the second activity tried while offline could
		// have reached it. The network is restored and the connectivity broadcast sent, and that
		// alone must rerun the chain.
		server = ContentServer.start(ContentServer.DEFAULT_PORT);
		shadowOf(connectivity).setActiveNetworkInfo(network);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// runUntilRootShown returns false on timeout instead of failing, so the assert carries the
		// failure.
		assertTrue(runUntilRootShown(second));
		assertFalse(secondDialog.isShowing());
		assertEquals("The Daily Stub", text(second, "homeTitle"));
	}

	/** A first start caches configs and templates; a second start with no server and no network renders from them. */
	@Test
	public void secondStartOfflineRendersFromCache() throws Exception {
		server = ContentServer.start(ContentServer.DEFAULT_PORT);
		assertTrue(StartApp.rootTemplateShown(StartApp.launch()));
		// The server is stopped and the field nulled so stopServer does not stop it again; the
		// second start then has neither server nor network.
		server.stop();
		server = null;
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);

		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(runUntilRootShown(second));
		assertEquals("The Daily Stub", text(second, "homeTitle"));
		assertTrue(view(second, "navWidgets").isShown());
	}

	/**
	 * The root config's splash URL: the splash shows its template and closes after the delay and the editions
	 * download; then payments, data capture (only on the first of two starts) and the push opt-in dialog.
	 */
	@Test
	public void splashThenPaymentsDataCaptureOnceAndPushDialog() throws Exception {
		server = ContentServer.start(ContentServer.DEFAULT_PORT);
		addAccounts(ACCOUNT);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		// Waits until the app starts an activity for a result, which is the splash with request
		// code 782.
		waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertEquals(782, started.requestCode);
		assertEquals(InfinitySplashscreenActivity.class.getName(), started.intent.getComponent().getClassName());

		ActivityController<InfinitySplashscreenActivity> splash = Robolectric.buildActivity(InfinitySplashscreenActivity.class, started.intent).setup();
		waitFor(() -> view(splash.get(), "splashTitle") != null);
		// uptimeMillis follows the looper clock that step advances, so the difference checked
		// later measures how long the splash stayed after its title appeared.
		long shownAt = SystemClock.uptimeMillis();
		assertEquals("The Daily Stub", text(splash.get(), "splashTitle"));
		assertFalse(splash.get().isFinishing());
		waitFor(() -> splash.get().isFinishing());
		// The delay must have run at least 1000 ms of looper time before the splash finished.
		assertTrue(SystemClock.uptimeMillis() - shownAt >= 1000);
		assertTrue(requestIndex("/API/get_editions.aspx?", "publicationguid=P-DAILY") >= 0);
		ShadowActivity splashShadow = shadowOf(splash.get());
		splash.pause().stop().destroy();
		// MainActivity must not show its root template until the splash's result is handed back on
		// the next line.
		assertFalse(StartApp.rootTemplateShown(activity));
		shadow.receiveResult(started.intent, splashShadow.getResultCode(), splashShadow.getResultIntent());

		assertTrue(StartApp.rootTemplateShown(activity));
		ProgressDialog verifying = null;
		// Keeps the last ProgressDialog among all shown dialogs, which is the verifying dialog of
		// the payments step.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog) {
				verifying = (ProgressDialog) dialog;
			}
		}
		assertNotNull(verifying);
		// The data capture screen, request 783, is expected only after verifying has closed, so it
		// is read here.
		waitFor(() -> !verifyingShowing());
		ShadowActivity.IntentForResult dataCapture = shadow.getNextStartedActivityForResult();
		assertEquals(783, dataCapture.requestCode);
		assertEquals(InfinityActivity.class.getName(), dataCapture.intent.getComponent().getClassName());
		assertTrue(dataCapture.intent.getStringExtra("viewIdDownload").contains("viewid=form&"));
		AlertDialog push = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(push.isShowing());
		assertEquals(string(R.string.str_push), shadowOf(push).getTitle().toString());

		// A second start in the same test: data capture must not be started again (nothing started
		// for result), yet a new push dialog shows.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(runUntilRootShown(again));
		assertNull(shadowOf(again).peekNextStartedActivityForResult());
		AlertDialog pushAgain = ShadowAlertDialog.getLatestAlertDialog();
		// Requiring a different instance proves the second start showed its own push dialog, not
		// the first start's one still recorded.
		assertTrue(pushAgain != push && pushAgain.isShowing());
		assertEquals(string(R.string.str_push), shadowOf(pushAgain).getTitle().toString());
	}

	/** Two Google accounts: the dialog lists them; the chosen one is saved and the chain goes on with it. */
	@Test
	public void accountDialogListsAccountsAndChoiceContinuesChain() throws Exception {
		server = ContentServer.start(ContentServer.DEFAULT_PORT);
		addAccounts("first@dailystub.example", "second@dailystub.example");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = waitForAlertDialog(null);
		assertEquals(string(R.string.play_services_selectPrimary), shadowOf(dialog).getTitle().toString());
		assertArrayEquals(new CharSequence[] {"first@dailystub.example", "second@dailystub.example"}, shadowOf(dialog).getItems());
		// One step gives the app a chance to send requests; none may go out before an account is
		// chosen.
		StartApp.step();
		assertTrue(ContentServer.requests.isEmpty());

		// Index 1 is the second listed account, so its id, not the first one's, must appear in the
		// requests below.
		shadowOf(dialog).clickOnItem(1);
		assertFalse(dialog.isShowing());
		// The saved choice is stored in the shared preferences file under a key equal to the
		// file's own name.
		assertEquals("second@dailystub.example", RuntimeEnvironment.getApplication()
				.getSharedPreferences(InfinityApplication.SHARED_PREFS_FILE, Context.MODE_PRIVATE).getString(InfinityApplication.SHARED_PREFS_FILE, null));
		assertTrue(runUntilRootShown(activity));
		assertTrue(requestIndex("/API/get_purchases_config.aspx?", "uuid=" + accountId("second@dailystub.example") + "&") >= 0);
		assertTrue(requestIndex("/API/get_root_config.aspx?", "uuid=" + accountId("second@dailystub.example") + "&") >= 0);
	}

	/**
	 * Turning to landscape rebuilds the template with the landscape layout and states; the rebuilt screens'
	 * rotation, foreground and timer events still run once a trigger.
	 */
	@Test
	public void rotationToLandscapeRebuildsTemplate() throws Exception {
		server = ContentServer.start(ContentServer.DEFAULT_PORT);
		addAccounts(ACCOUNT);
		PS_GoogleAnalytics analytics = new PS_GoogleAnalytics();
		analytics.initialize("UA-0000000-1", RuntimeEnvironment.getApplication());
		// The tracker's hit list is cleared so only hits from this test are counted.
		List<Map<String, String>> hits = analytics.tracker.hits;
		hits.clear();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(runUntilRootShown(controller.get()));
		MainActivity activity = controller.get();
		assertEquals("The Daily Stub", text(activity, "homeTitle"));
		assertEquals(View.VISIBLE, view(activity, "homePortraitOnly").getVisibility());
		assertEquals(View.GONE, view(activity, "homeLandscapeOnly").getVisibility());

		// Adding the land qualifier and calling configurationChange rebuilds the template as a
		// rotated device would.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		StartApp.step();
		assertEquals("The Daily Stub (landscape)", text(activity, "homeTitle"));
		// 450 is the width the landscape layout gives the home title, a portrait-only value would
		// fail here.
		assertEquals(450, view(activity, "homeTitle").getLayoutParams().width);
		assertEquals(View.VISIBLE, view(activity, "homeLandscapeOnly").getVisibility());
		assertEquals(View.GONE, view(activity, "homePortraitOnly").getVisibility());

		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		StartApp.step();
		// Two rotations (to landscape and back to portrait) must each give exactly one rotated
		// hit.
		assertEquals(2, Collections.frequency(hits, hit("home", "tap", "rotated", "1")));
		hits.clear();
		// One full background-and-return cycle must give exactly one foreground hit and no other.
		controller.pause().stop().start().resume();
		assertEquals(List.of(hit("home", "tap", "foreground", "1")), hits);

		// The widgets screen's ticker repeats once a second, also after its screen is rebuilt
		Activity widgets = openView(activity, "navWidgets", "wTitle");
		// Rebuilds the widgets screen with its current configuration. One second later there must
		// be exactly one ticker hit, so the rebuild neither stops the ticker nor leaves a second
		// one running.
		widgets.onConfigurationChanged(widgets.getResources().getConfiguration());
		hits.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(List.of(hit("home", "tap", "ticker", "1")), hits);
	}

	/** A start in landscape keeps the measured sizes in portrait form: back in portrait a reload asks for the root config's width. */
	@Test
	public void landscapeStartAsksForPortraitSizes() throws Exception {
		server = ContentServer.start(ContentServer.DEFAULT_PORT);
		// Set before launch, so the first start measures its sizes in landscape.
		RuntimeEnvironment.setQualifiers("+land");
		MainActivity activity = StartApp.launch();
		assertEquals("The Daily Stub (landscape)", text(activity, "homeTitle"));
		// The width the app sent with the root config during the landscape start.
		String rootWidth = StaticUtils.splitQuery(ContentServer.requests.get(requestIndex("/API/get_root_config.aspx?", ""))).get("width");
		RuntimeEnvironment.setQualifiers("+port");
		StartApp.controller.configurationChange();
		StartApp.step();
		// Cleared so that requestIndex finds the reload's home request, not the one from the
		// start.
		ContentServer.requests.clear();
		view(activity, "homeLogo").performClick(); // reload
		waitFor(() -> requestIndex("/API/get_sub_project.aspx?", "viewid=home&") >= 0);
		// After turning back to portrait the reload must send the same width as the root config
		// did.
		assertEquals(rootWidth, StaticUtils.splitQuery(ContentServer.requests.get(requestIndex("/API/get_sub_project.aspx?", "viewid=home&"))).get("width"));
	}

	/** With no Google account and no saved choice the chain goes on with the default user. */
	@Test
	public void noAccountGoesOnWithTheDefaultUser() throws Exception {
		server = ContentServer.start(ContentServer.DEFAULT_PORT);
		// No account is added, so no account dialog appears and the default user's id must be
		// sent.
		assertTrue(runUntilRootShown(Robolectric.buildActivity(MainActivity.class).setup().get()));
		assertTrue(requestIndex("/API/get_purchases_config.aspx?", "uuid=" + accountId(InfinityApplication.DEFAULT_USER) + "&") >= 0);
	}

	static void addAccounts(String... names) {
		for (String name : names) {
			shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
		}
	}

	/** Steps an already built MainActivity (running the splash it starts) until the root template shows. */
	static boolean runUntilRootShown(Activity activity) throws Exception {
		// The same loop as StartApp.launch, for an activity the test built itself without launch's
		// account setup.
		long end = System.currentTimeMillis() + StartApp.START_TIMEOUT_MS;
		while (!StartApp.rootTemplateShown(activity) && System.currentTimeMillis() < end) {
			StartApp.runStartedSplash(activity, end);
			StartApp.step();
		}
		// Checked again after the loop so a timeout returns false rather than the last loop state.
		return StartApp.rootTemplateShown(activity);
	}

	/** Waits for a showing alert dialog other than the one given. */
	static AlertDialog waitForAlertDialog(AlertDialog previous) throws InterruptedException {
		// The latest alert dialog may still be the previous one, so the condition waits for a
		// different instance that is showing.
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog != previous && dialog.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static boolean verifyingShowing() {
		// True while any ProgressDialog ever shown is still showing.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && dialog.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/** The index of the first GET request for path holding part, or -1. */
	static int requestIndex(String path, String part) {
		// Holds the list's lock for the whole scan so size() and get(i) are read together while
		// the server may be adding entries.
		synchronized (ContentServer.requests) {
			for (int i = 0; i < ContentServer.requests.size(); i++) {
				String request = ContentServer.requests.get(i);
				// The GET prefix skips form posts. part matches anywhere in the request line,
				// which is why callers end it with "&": "viewid=home&" does not match a request
				// for a view whose id only starts with home.
				if (request.startsWith("GET " + path) && request.contains(part)) {
					return i;
				}
			}
		}
		return -1;
	}

	/** The account id the app sends: the account name in Base64 without padding. */
	static String accountId(String name) {
		// Encodes the name's bytes in the platform's default charset and strips the padding. A
		// 25-byte name, for example, encodes to 36 characters ending in two "=" and is sent as 34.
		return Base64.getEncoder().encodeToString(name.getBytes()).replace("=", "");
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
