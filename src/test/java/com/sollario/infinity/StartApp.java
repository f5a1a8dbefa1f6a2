package com.sollario.infinity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollario.contentserver.ContentServer;
import com.sollario.infinity.components.viewmaker.minions.FontsMinion;
import com.sollario.infinity.activities.InfinitySplashscreenActivity;
import com.sollario.infinity.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app the way a device would: the content server from stubs/ on dns_root's port, then
 * MainActivity under Robolectric as the host. The host's part and no more: a Google account on
 * the device, the main looper run in small steps alongside real time, and the activity the app
 * starts for a result on the way (the splash screen) run and its result handed back. When the
 * root template is on screen it prints the screen's view tree and writes target/screenshot.png.
 *
 * Not a test (surefire's default patterns skip it); run it with
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 *
 * It is the tests' harness too: its static helpers start the server and the app, step and wait, and
 * find views and texts by tag; AppOnRootTemplate is the template tests' shared start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	static final long STEP_MS = 50;
	static final long START_TIMEOUT_MS = 60000;
	static final long SETTLE_MS = 3000;

	@Test
	public void start() throws Exception {
		ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
		try {
			MainActivity activity = launch();
			System.out.println(rootTemplateShown(activity) ? "Root template on screen." : "Root template NOT on screen after " + START_TIMEOUT_MS + " ms.");

			// Feeds, images and fonts of the template arrive a little later.
			for (long settled = 0; settled < SETTLE_MS; settled += STEP_MS) {
				step();
			}

			View decor = activity.getWindow().getDecorView();
			System.out.println("View tree of " + activity.getClass().getSimpleName() + ":");
			printTree(decor, 0);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("Dialog showing: " + dialog.getClass().getSimpleName());
			}
			// Peeked, so the printout does not take it off the list.
			ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
			if (next != null) {
				System.out.println("Started for result " + next.requestCode + ": " + next.intent);
			}
			screenshot(decor, new File("target/screenshot.png"));
		} finally {
			server.stop();
		}
	}

	/** The MainActivity that launch() started, for its lifecycle. */
	static ActivityController<MainActivity> controller;

	/** Launches MainActivity with one Google account on the device and steps it until the root template is on screen (or the timeout). */
	static MainActivity launch() throws Exception {
		return launch(null);
	}

	/** launch() with this intent (null for the launcher's). */
	static MainActivity launch(Intent intent) throws Exception {
		FontsMinion.fontLoadedListeners.clear(); // a new start is a new process: no font download pending
		// The account type com.google makes it a Google account.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("reader@dailystub.example", "com.google"));
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity activity = controller.get();
		long end = System.currentTimeMillis() + START_TIMEOUT_MS;
		// Also returns at the timeout; callers assert rootTemplateShown themselves.
		while (!rootTemplateShown(activity) && System.currentTimeMillis() < end) {
			// Runs before the step, so a splash started during setup gets its result handed back
			// before the looper moves on.
			runStartedSplash(activity, end);
			step();
		}
		return activity;
	}

	/** Starts the content server on dns_root's port with its lists of requests and form posts emptied. */
	static ContentServer startServer() throws Exception {
		// The lists are static and outlive a test. Emptied here, a test's request checks see only
		// its own requests.
		ContentServer.requests.clear();
		ContentServer.formPosts.clear();
		return ContentServer.start(ContentServer.DEFAULT_PORT);
	}

	/**
	 * The start the template tests share: before each test the content server (startServer()) and the app
	 * launched until its root template is on screen with its feed, the screens started on the way taken off the started
	 * list; after each test the server stopped.
	 */
	abstract static class AppOnRootTemplate {

		ContentServer server;
		MainActivity main;

		@Before
		public void startApp() throws Exception {
			server = startServer();
			main = launch();
			assertTrue("root template shown", rootTemplateShown(main));
			waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return view(main, "newsTitle_0") != null; // the home feed's cells
				}
			});
			// Each call takes one started activity off the list and the loop stops at null, so a
			// test's own getNextStartedActivity sees only what it started.
			while (shadowOf(main).getNextStartedActivity() != null) {
				// the splash and data capture screens started on the way
			}
		}

		@After
		public void stopServer() {
			server.stop();
		}
	}

	/** The fragment container holds the template fragment's view, which holds the template's root view (tagged with its identifier). */
	static boolean rootTemplateShown(Activity activity) {
		View container = activity.findViewById(R.id.layout_fragmentContainer);
		return container != null && holdsTemplateView(container);
	}

	static boolean holdsTemplateView(View view) {
		// Any String tag counts, on the container itself or at any depth.
		if (view.getTag() instanceof String) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (holdsTemplateView(group.getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/** Runs the splash screen the app started for a result, until it finishes, and returns its result. */
	static void runStartedSplash(Activity activity, long end) throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		// Peeked, not taken: another activity started for a result stays on the list for the
		// caller.
		ShadowActivity.IntentForResult started = shadow.peekNextStartedActivityForResult();
		if (started == null || started.intent.getComponent() == null
				|| !started.intent.getComponent().getClassName().equals(InfinitySplashscreenActivity.class.getName())) {
			return;
		}
		// Taken off now, so the next pass does not run the same splash again.
		shadow.getNextStartedActivityForResult();
		System.out.println("Running " + started.intent.getComponent().getShortClassName() + " (request " + started.requestCode + ")");
		ActivityController<InfinitySplashscreenActivity> splash =
				Robolectric.buildActivity(InfinitySplashscreenActivity.class, started.intent).setup();
		// Also stops at the caller's end time. The result handed back is then whatever the
		// unfinished splash has set.
		while (!splash.get().isFinishing() && System.currentTimeMillis() < end) {
			step();
		}
		ShadowActivity splashShadow = shadowOf(splash.get());
		splash.pause().stop().destroy();
		shadow.receiveResult(started.intent, splashShadow.getResultCode(), splashShadow.getResultIntent());
	}

	/** Lets the main looper catch up with real time: background downloads post their results to it. */
	static void step() throws InterruptedException {
		// idleFor advances the main looper's clock by 50 ms and runs what falls due. The sleep
		// lets the server and download threads work in real time, so their posted results are
		// there for the next step. Without idleFor nothing posted runs; without the sleep, looper
		// time races ahead of the network.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
		Thread.sleep(STEP_MS);
	}

	/** Steps the main looper until the condition holds; fails after START_TIMEOUT_MS. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + START_TIMEOUT_MS;
		while (!condition.getAsBoolean()) {
			// The condition is checked before the timeout on each pass, so a condition already
			// true returns without a step and the last step's result still counts.
			assertTrue("timed out", System.currentTimeMillis() < end);
			step();
		}
	}

	/** The view with this tag in the activity's window, or null. */
	static View view(Activity activity, String tag) {
		// The first view whose tag equals this one. Views in dialogs are in their own windows and
		// are not found.
		return activity.getWindow().getDecorView().findViewWithTag(tag);
	}

	/** The text of the text view with this tag in the activity's window, or null when there is no such view. */
	static String text(Activity activity, String tag) {
		View view = view(activity, tag);
		// A view with this tag that is not a TextView throws ClassCastException.
		return view == null ? null : ((TextView) view).getText().toString();
	}

	static void printTree(View view, int depth) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			line.append("  ");
		}
		// Anonymous subclasses (the template's shapes) are shown by the class they extend.
		Class<?> type = view.getClass().isAnonymousClass() ? view.getClass().getSuperclass() : view.getClass();
		line.append(type.getSimpleName());
		if (view.getTag() != null) {
			line.append(" tag=").append(view.getTag());
		}
		if (view instanceof TextView) {
			line.append(" text=\"").append(((TextView) view).getText()).append('"');
		}
		line.append(' ').append(visibility(view.getVisibility()));
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTree(group.getChildAt(i), depth + 1);
			}
		}
	}

	static String visibility(int visibility) {
		if (visibility == View.VISIBLE) return "VISIBLE";
		if (visibility == View.INVISIBLE) return "INVISIBLE";
		// Anything neither VISIBLE nor INVISIBLE prints as GONE.
		return "GONE";
	}

	static void screenshot(View decor, File file) throws Exception {
		int width = decor.getResources().getDisplayMetrics().widthPixels;
		int height = decor.getResources().getDisplayMetrics().heightPixels;
		// Measured and laid out at the full display size, so the picture does not depend on an
		// earlier layout pass.
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The class's NATIVE graphics mode makes this draw real pixels into the bitmap.
		decor.draw(new Canvas(bitmap));
		// Creates target/ when it is missing.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("Screenshot: " + file.getPath() + " (" + width + "x" + height + ")");
	}
}
