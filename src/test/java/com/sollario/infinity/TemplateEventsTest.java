/*
 * Robolectric tests that start from the app's root screen and check that each template event does
 * its job. Every test drives the UI the same way: tap clicks a tagged view, steps the looper four
 * times and returns the intent that the click started, and show builds the activity for that
 * intent and waits until its template is on screen. The tests share the main activity and the
 * server field, the request and form-post lists that ContentServer records, the appSettings
 * preferences and the files directory. answer confirms or refuses the latest alert dialog, and
 * swipe replays a three-event drag.
 */
package com.sollario.infinity;

import static com.sollario.infinity.StartApp.text;
import static com.sollario.infinity.StartApp.view;
import static com.sollario.infinity.StartApp.waitFor;
import static com.sollario.infinity.TemplateJobsTest.show;
import static com.sollario.infinity.TemplateJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.sollario.contentserver.ContentServer;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.activities.TransparentInfinityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Template events, run from the app's start against the content server: navigation, form
 * submit, login and logout, access and purchase, clear cache and delete
 * edition.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateEventsTest extends StartApp.AppOnRootTemplate {

	/** LoadView opens full screen, as a light box (with the tapped item) or as a transparent overlay; showOnce opens once. */
	@Test
	public void loadViewOpensFullScreenLightBoxAndOverlayOnce() throws Exception {
		// A full-screen loadView starts InfinityActivity and passes the target view id as the
		// viewId extra.
		Intent full = tap(main, "navWidgets");
		assertEquals(InfinityActivity.class.getName(), full.getComponent().getClassName());
		assertEquals("widgets", full.getStringExtra("viewId"));

		Intent lightBox = tap(main, "navLightbox");
		assertEquals(LightBoxActivity.class.getName(), lightBox.getComponent().getClassName());
		assertEquals("lightbox", lightBox.getStringExtra("viewId"));
		assertTrue(lightBox.getBooleanExtra("lightBox", false));
		// The width arrives as the string "280", and the light box later lays its root view out
		// 280 wide as an int.
		assertEquals("280", lightBox.getStringExtra("width"));
		LightBoxActivity box = show(LightBoxActivity.class, lightBox);
		assertEquals(280, view(box, "lightbox").getLayoutParams().width);

		// Tapping row 1 of the news list opens a light box filled from that row's item, so its
		// title is row 1's headline.
		LightBoxActivity story = show(LightBoxActivity.class, tap(main, "newsCellAlt_1"));
		assertEquals("Rowing club wins again", text(story, "lightboxTitle"));
		view(story, "lightboxClose").performClick();
		// The close button's work runs on the looper, so the step must come before isFinishing is
		// checked.
		StartApp.step();
		assertTrue(story.isFinishing());

		Intent overlay = tap(main, "navOverlay");
		assertEquals(TransparentInfinityActivity.class.getName(), overlay.getComponent().getClassName());
		assertEquals("overlay", overlay.getStringExtra("viewId"));
		assertEquals(TransparentInfinityActivity.class.getName(), tap(main, "navOnce").getComponent().getClassName());
		// showOnce starts the overlay on the first tap only, so the second tap starts nothing and
		// tap returns null.
		assertNull(tap(main, "navOnce"));
	}

	/** RemoveView, moveView, set text, reload, loadURL, refresh and openURL act on their targets; unloadURL empties the web view. */
	@Test
	public void eventsActOnTheirTargets() throws Exception {
		tap(main, "navSetText");
		assertEquals("Hello from set text", text(main, "homeStatus"));
		// A reload with no server and no cached copy fails and leaves the screen as it is
		tap(main, "navClear");
		// With the cache cleared and the server stopped, the reload below has neither a network
		// copy nor a cached one.
		answer(R.string.dialogs_clearCache_message, DialogInterface.BUTTON_POSITIVE);
		server.stop();
		tap(main, "homeLogo");
		StartApp.step();
		// The failed reload leaves the screen alone, so the earlier set-text label is still shown.
		assertEquals("Hello from set text", text(main, "homeStatus"));
		// The new server is stored back in the field so that later steps and the other tests talk
		// to the running one.
		server = StartApp.startServer();
		tap(main, "homeLogo"); // reload: the root screen downloads its template again and is rebuilt
		// The failed reload must not still count as running; otherwise this second tap would show
		// the "Already refreshing..." toast.
		assertFalse(ShadowToast.showedToast("Already refreshing..."));
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// The rebuilt template replaces the set-text label with its own "Ready" text.
				return "Ready".equals(text(main, "homeStatus"));
			}
		});
		tap(main, "navRemove");
		// After removeView the tag no longer resolves, so view returns null.
		assertNull(view(main, "homeBadge"));
		tap(main, "navMove");
		assertEquals(30, view(main, "homeLogo").getLayoutParams().width);
		assertEquals(30, view(main, "homeLogo").getLayoutParams().height);

		// navMore loads a two-item feed into the news list, so rows 0 and 1 change and row 2
		// disappears.
		tap(main, "navMore");
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return "Library extends opening hours".equals(text(main, "newsTitle_0"));
			}
		});
		assertEquals("New bus route from Monday", text(main, "newsTitle_1"));
		assertNull(view(main, "newsTitle_2"));
		// The refresh reloads the list, and four rows appear again, including the original feed's
		// row 3.
		tap(main, "navRefresh");
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return "Bakery opens third shop".equals(text(main, "newsTitle_3"));
			}
		});

		Intent browser = tap(main, "navWeb");
		// openURL hands the page to the system as an ACTION_VIEW intent rather than loading it in
		// the app.
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getData().toString().endsWith("/content/pages/welcome.html"));

		InfinityActivity widgets = show(InfinityActivity.class, tap(main, "navWidgets"));
		final WebView web = (WebView) view(widgets, "wWeb");
		tap(widgets, "wPage2");
		// The shadow records the last URL given to the web view, which shows which page loadURL
		// chose.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/content/pages/second.html"));
		tap(widgets, "wUnload");
		// unloadURL leaves the web view with no loaded URL.
		assertNull(shadowOf(web).getLastLoadedUrl());
		Intent mail = tap(widgets, "wMail");
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		// A mail link is started as a chooser that wraps an ACTION_SENDTO intent.
		assertEquals(Intent.ACTION_SENDTO, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	/** Swipes, a double tap and a long press on homeGesture, the timer on homeTitle, and going to the background and back set their labels. */
	@Test
	public void gesturesAndTimerSetTheirLabels() throws Exception {
		// The timer event on homeTitle fires after startup, so the test waits for its label before
		// the gestures run.
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return "Timer fired".equals(text(main, "homeTimer"));
			}
		});
		View pad = view(main, "homeGesture");
		// A drag of 200 along x with only 10 along y counts as a right swipe; the next three drags
		// reverse it or run mostly along y.
		swipe(pad, 20, 20, 220, 30);
		assertEquals("Swiped right", text(main, "homeStatus"));
		swipe(pad, 220, 20, 20, 30);
		assertEquals("Swiped left", text(main, "homeStatus"));
		swipe(pad, 30, 220, 40, 20);
		assertEquals("Swiped up", text(main, "homeStatus"));
		swipe(pad, 30, 20, 40, 220);
		assertEquals("Swiped down", text(main, "homeStatus"));
		// A 300-pixel drag is still read as a right swipe.
		swipe(pad, 10, 20, 310, 30); // longer than the off-path distance
		assertEquals("Swiped right", text(main, "homeStatus"));

		long t = SystemClock.uptimeMillis();
		// Two taps, each held 50 ms and starting 150 ms apart, are delivered as a double tap;
		// every timestamp is offset from the same uptime t.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 50, 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 50, 20, 0));
		StartApp.step();
		assertEquals("Double tap", text(main, "homeStatus"));

		// Idling a second first keeps the long press apart from the earlier taps.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The up event is stamped after another second of idling, so the press lasts about one
		// second.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, 20, 0));
		StartApp.step();
		assertEquals("Long press", text(main, "homeStatus"));

		// Pausing and stopping fires the background event; starting and resuming again fires the
		// foreground event.
		StartApp.controller.pause().stop();
		assertEquals("Background", text(main, "homeStatus"));
		StartApp.controller.start().resume();
		assertEquals("Foreground", text(main, "homeStatus"));
	}

	/** The data capture form refuses a missing required field, then posts the filled form to urls_formPost. */
	@Test
	public void formSubmitNeedsRequiredFieldsThenPosts() throws Exception {
		// At startup the root screen opened the capture form for a result, and that intent is
		// taken from the shadow here.
		Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
		final InfinityActivity form = show(InfinityActivity.class, capture);
		tap(form, "formSubmit");
		assertEquals(main.getString(R.string.errors_dataCapture_incomplete), ShadowToast.getTextOfLatestToast());
		((EditText) view(form, "formName")).setText("Ann");
		((EditText) view(form, "formEmail")).setText("not an address");
		// Resetting makes sure the incomplete toast checked next comes from this second tap, which
		// fails because the email is invalid.
		ShadowToast.reset();
		tap(form, "formSubmit");
		assertEquals(main.getString(R.string.errors_dataCapture_incomplete), ShadowToast.getTextOfLatestToast());
		// Neither refused submit reached the server.
		assertTrue(ContentServer.formPosts.isEmpty());

		((EditText) view(form, "formEmail")).setText("ann@example.com");
		tap(form, "formSubmit");
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return ShadowToast.showedToast(form.getString(R.string.toasts_thankYouForSubmitting));
			}
		});
		assertEquals(1, ContentServer.formPosts.size());
		String post = ContentServer.formPosts.get(0);
		assertTrue(post, post.contains("name=Ann"));
		// The post is form-encoded, so the @ in the address travels as %40.
		assertTrue(post, post.contains("email=ann%40example.com"));
		// The form goes to the post endpoint with appid=1 in the query.
		assertTrue(ContentServer.requests.toString().contains("POST /API/post_form.aspx?appid=1"));
	}

	/** A blank pair and a wrong pair show their errors; the right pair is stored and fires onLoginSucessful; logout forgets it and opens the login popup. */
	@Test
	public void loginChecksThePairWithTheServer() throws Exception {
		final InfinityActivity login = show(InfinityActivity.class, tap(main, "navAccount"));
		tap(login, "loginButton");
		assertEquals(main.getString(R.string.errors_blankUserPass), ShadowToast.getTextOfLatestToast());
		assertEquals("Not signed in", text(login, "loginStatus"));

		// The username field keeps the plain text input class.
		assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) view(login, "loginUsername")).getInputType() & InputType.TYPE_MASK_CLASS);
		((EditText) view(login, "loginUsername")).setText("demo");
		((EditText) view(login, "loginPassword")).setText("wrong");
		tap(login, "loginButton");
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return "Wrong username or password".equals(text(login, "loginStatus"));
			}
		});
		assertEquals(main.getString(R.string.errors_loginUnsuccessful), ShadowToast.getTextOfLatestToast());
		// Mode 0 opens the app's private appSettings preferences, where the login flag is kept.
		SharedPreferences settings = main.getSharedPreferences("appSettings", 0);
		// A wrong pair must not set loggedIn.
		assertFalse(settings.getBoolean("loggedIn", false));

		((EditText) view(login, "loginPassword")).setText("secret");
		tap(login, "loginButton");
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return "Welcome back".equals(text(login, "loginStatus"));
			}
		});
		assertEquals(main.getString(R.string.errors_loginSuccessful), ShadowToast.getTextOfLatestToast());
		assertTrue(settings.getBoolean("loggedIn", false));
		assertEquals("demo", settings.getString("loginUsername", null));
		assertNull(settings.getString("loginPassword", null)); // no password kept in clear text
		// A successful login then fetches the purchases config from the server.
		assertTrue(ContentServer.requests.toString().contains("POST /API/get_purchases_config.aspx"));

		Intent popup = tap(login, "logoutButton");
		// Logout clears loggedIn at once and starts the login view as a transparent popup.
		assertFalse(settings.getBoolean("loggedIn", false));
		assertEquals(TransparentInfinityActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals("login", popup.getStringExtra("viewId"));
	}

	/** Access follows the purchases config; an unpaid edition opens the purchase popup, whose purchases fail unpaid. */
	@Test
	public void accessFollowsPurchasesConfigAndUnpaidPurchaseFails() throws Exception {
		InfinityApplication application = (InfinityApplication) main.getApplication();
		// isAccessAllowed takes a product and an edition: the free and weekly products allow any
		// edition, while the daily product allows E-DAILY-2 but not E-DAILY-1.
		assertTrue(application.isAccessAllowed("P-FREE", "E-ANY"));
		assertTrue(application.isAccessAllowed("P-WEEKLY", "E-ANY"));
		assertTrue(application.isAccessAllowed("P-DAILY", "E-DAILY-2"));
		assertFalse(application.isAccessAllowed("P-DAILY", "E-DAILY-1"));

		// The allowed edition opens the reader directly.
		Intent reader = tap(main, "navRead");
		assertEquals(InfinityReaderActivity.class.getName(), reader.getComponent().getClassName());
		Intent popup = tap(main, "navLatest");
		assertEquals(LightBoxActivity.class.getName(), popup.getComponent().getClassName());
		// The refused edition E-DAILY-1 instead opens a light box that loads the purchase view for
		// that edition guid.
		assertEquals("purchase&editionguid=E-DAILY-1", popup.getStringExtra("viewIdDownload"));

		LightBoxActivity purchase = show(LightBoxActivity.class, popup);
		tap(purchase, "purchaseSingle");
		tap(purchase, "purchaseSubscribe");
		// Ten steps give both purchase attempts time to finish; their status label stays empty.
		for (int i = 0; i < 10; i++) {
			StartApp.step();
		}
		assertEquals("", text(purchase, "purchaseStatus"));
	}

	/** Clear cache and delete edition ask first; "no" keeps the files, "yes" deletes the cached feeds and pdfs or the edition. */
	@Test
	public void clearCacheAndDeleteEditionAskFirst() throws Exception {
		final InfinityActivity editions = show(InfinityActivity.class, tap(main, "navEditions"));
		assertEquals("Thursday 11 December", text(editions, "editionName_1"));
		tap(editions, "editionDownload_1");
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return "Saved".equals(text(editions, "editionDownload_1"));
			}
		});
		// A saved edition is stored under pdfs, then its product, then its edition, here as three
		// files.
		File edition = new File(main.getFilesDir(), "pdfs/P-DAILY/E-DAILY-2");
		assertEquals(3, edition.list().length);

		tap(editions, "editionDelete_1");
		// Answering no keeps all three files.
		answer(R.string.dialogs_deleteEdition_message, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, edition.list().length);
		tap(editions, "editionDelete_1");
		answer(R.string.dialogs_deleteEdition_message, DialogInterface.BUTTON_POSITIVE);
		// Answering yes removes the whole edition folder.
		assertFalse(edition.exists());

		File feeds = new File(main.getFilesDir(), "feeds");
		assertTrue(feeds.isDirectory());
		tap(main, "navClear");
		answer(R.string.dialogs_clearCache_message, DialogInterface.BUTTON_POSITIVE);
		// Clear cache deletes both the feeds folder and the pdfs folder.
		assertFalse(feeds.exists());
		assertFalse(new File(main.getFilesDir(), "pdfs").exists());
	}

	/**
	 * The dialog must be showing with this message; clicking the given button and stepping lets
	 * its action run before the caller asserts.
	 */
	private void answer(int message, int button) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		StartApp.step();
	}

	/** A quick drag across the view, from (x1, y1) to (x2, y2). */
	private static void swipe(View view, float x1, float y1, float x2, float y2) throws Exception {
		// Every event shares down time t, and the move and up events follow 20 ms apart, so the
		// drag is fast.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		// A single move event at the midpoint joins the start and the end of the drag.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, y2, 0));
		// The step lets any work posted by the gesture run before the label is checked.
		StartApp.step();
	}
}
