package com.sollario.infinity;

import static com.sollario.infinity.StartApp.text;
import static com.sollario.infinity.StartApp.view;
import static com.sollario.infinity.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.sollario.contentserver.ContentServer;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.widgets.AdvertView;
import com.sollario.infinity.widgets.InfinityEllipsizingTextView;
import com.sollario.infinity.widgets.InfinityVideoView;
import com.sollario.infinity.widgets.InfinityWebView;
import com.sollario.infinity.widgets.MiniFlipView;
import com.sollario.infinity.widgets.ProgressBarTextView;
import com.sollario.infinity.widgets.PuzzleView;
import com.sollario.infinity.widgets.ShapeView;
import com.sollario.infinity.widgets.TabViewWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Template jobs, run from the app's start against the content server: rendering, states and
 * rules, feeds, fonts and the puzzle and web view widgets. The helpers here
 * are shared with TemplateEventsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateJobsTest extends StartApp.AppOnRootTemplate {

	/** Each template type becomes its widget, laid out and in its default state, on the root and in an InfinityActivity. */
	@Test
	public void templateTypesRenderAsTheirWidgets() throws Exception {
		TextView title = (TextView) view(main, "homeTitle");
		// homeTitle is the ellipsizing text view subclass, not a plain TextView.
		assertTrue(title instanceof InfinityEllipsizingTextView);
		assertEquals("The Daily Stub", title.getText().toString());
		// Colours become ARGB ints with full alpha.
		assertEquals(0xFF1A237E, title.getCurrentTextColor());
		// The template's x and y become margins in a RelativeLayout.
		RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) title.getLayoutParams();
		assertEquals(10, place.leftMargin);
		assertEquals(5, place.topMargin);
		assertEquals(300, place.width);
		assertEquals(30, place.height);
		assertEquals(0xFFFFFFFF, ((ColorDrawable) view(main, "home").getBackground()).getColor());
		// ShapeView keeps the colour string as the template gives it.
		assertEquals("#1A237E", ((ShapeView) view(main, "homeTopLine")).backgroundColour);
		assertEquals("#1A237E", ((ShapeView) view(main, "homeSideLine")).backgroundColour);
		assertEquals("#E53935", ((ShapeView) view(main, "homeBadge")).foregroundColour);
		assertTrue(view(main, "navWidgets") instanceof Button);
		assertTrue(view(main, "homeNews") instanceof RecyclerView);
		final ImageView logo = (ImageView) view(main, "homeLogo");
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return logo.getDrawable() != null;
			}
		});
		// Only the view whose rule matches the current orientation is shown, and the other is
		// GONE.
		assertEquals(View.VISIBLE, view(main, "homePortraitOnly").getVisibility());
		assertEquals(View.GONE, view(main, "homeLandscapeOnly").getVisibility());

		InfinityActivity widgets = show(InfinityActivity.class, tap(main, "navWidgets"));
		ViewGroup screen = (ViewGroup) view(widgets, "widgets").getParent();
		assertTrue(screen.getChildAt(0) instanceof NetworkImageView); // the background image, below the screen's views
		// The tab bar is the widget's first child, with one child per tab, in order.
		ViewGroup tabs = (ViewGroup) ((TabViewWidget) view(widgets, "wTabs")).getChildAt(0);
		assertEquals(3, tabs.getChildCount());
		assertEquals("Account", ((TextView) tabs.getChildAt(2)).getText().toString());
		EditText field = (EditText) view(widgets, "wField");
		assertEquals("Type here", field.getHint().toString());
		assertEquals(5, field.getPaddingLeft()); // padding 4 + border 1
		assertTrue(field.getBackground() instanceof GradientDrawable);
		assertTrue(view(widgets, "wDrop") instanceof Spinner);
		assertEquals("Progress", ((ProgressBarTextView) view(widgets, "wProgress")).textView.getText().toString());
		assertTrue(view(widgets, "wWeb") instanceof InfinityWebView);
		assertTrue(view(widgets, "wPuzzle") instanceof PuzzleView);
		assertTrue(view(widgets, "wVideo") instanceof InfinityVideoView);
		assertEquals("imageAdvert", ((AdvertView) view(widgets, "wAdvert")).adType);
		assertTrue(view(widgets, "wFlip") instanceof MiniFlipView);
		assertTrue(view(widgets, "wScroll") instanceof ScrollView);
		assertTrue(view(widgets, "wHScroll") instanceof HorizontalScrollView);
		assertTrue(view(widgets, "wTable") instanceof RecyclerView);
		for (int i = 0; i < 20; i++) {
			StartApp.step(); // a mini flip without tiles must not stop the looper
		}
		assertFalse(widgets.isFinishing());
	}

	/** The default state applies; a touch switches homeStateBox by its $STATE rules and back, a toggle between its two states; $ROW rules pick the cell template and a row's events. */
	@Test
	public void touchSwitchesStateByRuleAndRowRulePicksCellTemplate() throws Exception {
		ShapeView box = (ShapeView) view(main, "homeStateBox");
		assertEquals("#90A4AE", box.backgroundColour);
		box.performClick();
		StartApp.step();
		assertEquals("#43A047", box.backgroundColour);
		// The stored colour string and the drawn background change together.
		assertEquals(0xFF43A047, ((ColorDrawable) box.getBackground()).getColor());
		box.performClick();
		StartApp.step();
		assertEquals("#90A4AE", box.backgroundColour);
		assertEquals(0xFF90A4AE, ((ColorDrawable) box.getBackground()).getColor());
		view(main, "homeTitle").performClick(); // toggleState: "selected", then back to "default"
		StartApp.step();
		assertEquals("#43A047", box.backgroundColour);
		view(main, "homeTitle").performClick();
		StartApp.step();
		assertEquals("#90A4AE", box.backgroundColour);

		// The $ROW rules give rows 1 and 3 the alternate template and rows 0 and 2 the plain one.
		assertNotNull(view(main, "newsCell_0"));
		assertNotNull(view(main, "newsCellAlt_1"));
		assertNotNull(view(main, "newsCell_2"));
		assertNotNull(view(main, "newsCellAlt_3"));
		// Each row gets only one template, so row 1 has no plain cell.
		assertNull(view(main, "newsCell_1"));
		assertEquals(0xFFE3F2FD, ((ColorDrawable) view(main, "newsCellAlt_1").getBackground()).getColor());
		view(main, "newsCellAlt_3").performClick(); // its set text has the rule $ROW >= 3
		StartApp.step();
		assertEquals("Row 3 or later", text(main, "newsSummary_3"));
		view(main, "newsCellAlt_1").performClick();
		StartApp.step();
		// Row 1 fails $ROW >= 3, so its tap leaves the summary unchanged.
		assertNotEquals("Row 3 or later", text(main, "newsSummary_1"));
	}

	/** A JSON feed fills the collection cells, an XML feed the table cells and the drop-down, though the mini flip's feed fails first; scroll views get their cells. */
	@Test
	public void feedsFillCollectionTableDropDownAndScrollCells() throws Exception {
		assertEquals("Council votes on new bridge", text(main, "newsTitle_0"));
		assertEquals("The vote is due on Monday after a long debate.", text(main, "newsSummary_0"));
		assertEquals("Bakery opens third shop", text(main, "newsTitle_3"));
		// Feed images load in the background, so wait for the drawable.
		final ImageView image = (ImageView) view(main, "newsImage_1");
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return image.getDrawable() != null;
			}
		});

		final InfinityActivity widgets = show(InfinityActivity.class, tap(main, "navWidgets"));
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Wait for both the table cells and the spinner's feed rows; the spinner always
				// has its first row, so only a count above 1 shows the feed arrived.
				return view(widgets, "sectionName_2") != null && ((Spinner) view(widgets, "wDrop")).getAdapter().getCount() > 1;
			}
		});
		assertEquals("News", text(widgets, "sectionName_0"));
		assertEquals("12", text(widgets, "sectionCount_0"));
		assertEquals("Business", text(widgets, "sectionName_2"));
		Spinner drop = (Spinner) view(widgets, "wDrop");
		assertEquals(4, drop.getAdapter().getCount()); // the "nothing selected" row and 3 sections
		assertEquals("Sport", drop.getAdapter().getItem(2));
		// The scroll view's only child is a LinearLayout holding the cells.
		LinearLayout scrollCells = (LinearLayout) ((ViewGroup) view(widgets, "wScroll")).getChildAt(0);
		assertEquals(LinearLayout.VERTICAL, scrollCells.getOrientation());
		assertEquals("scrollCellA", scrollCells.getChildAt(0).getTag()); // the template's order
		assertEquals("Scroll cell A", text(widgets, "scrollCellAText"));
		assertEquals("Scroll cell B", text(widgets, "scrollCellBText"));
		assertEquals("Left cell", text(widgets, "hCellAText"));
		assertEquals("Right cell", text(widgets, "hCellBText"));
	}

	/** The template's font is downloaded once into filesDir/fonts and applied; "Arial" names map to the LibSans assets. */
	@Test
	public void fontsDownloadOnceAndArialMapsToBundledSans() throws Exception {
		// The font applies only after its download finishes.
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return "LiberationSerif-Regular.ttf".equals(fontOf(main, "homeTitle"));
			}
		});
		assertTrue(new File(main.getFilesDir(), "fonts/LiberationSerif-Regular.ttf").isFile());
		// A bundled font is named by its asset path, while a downloaded one is named by its file
		// name.
		assertEquals("fonts/LibSans-Bold.ttf", fontOf(main, "homePortraitOnly"));

		InfinityActivity widgets = show(InfinityActivity.class, tap(main, "navWidgets"));
		assertEquals("fonts/LibSans-Regular.ttf", fontOf(widgets, "wTitle"));
		// A second home screen (the Home tab) takes the font from the file.
		((ViewGroup) ((TabViewWidget) view(widgets, "wTabs")).getChildAt(0)).getChildAt(0).performClick();
		Intent home = shadowOf(widgets).getNextStartedActivity();
		assertEquals("home", home.getStringExtra("viewId"));
		InfinityActivity again = show(InfinityActivity.class, home);
		assertEquals("LiberationSerif-Regular.ttf", fontOf(again, "homeTitle"));
		int downloads = 0;
		for (String request : ContentServer.requests) {
			if (request.contains("LiberationSerif-Regular.ttf")) downloads++;
		}
		// Both home screens together must request the font file only once.
		assertEquals(1, downloads);

		// A failed download is not left pending: the next screen that needs the font downloads it
		assertTrue(new File(main.getFilesDir(), "fonts/LiberationSerif-Regular.ttf").delete());
		server.stop();
		show(InfinityActivity.class, home);
		server = StartApp.startServer();
		InfinityActivity third = show(InfinityActivity.class, home);
		// A later screen must fetch the font again once the server is back.
		waitFor(() -> "LiberationSerif-Regular.ttf".equals(fontOf(third, "homeTitle")));
	}

	/** The puzzle shows its page, its offline error or its unpacked copy; the web view shows pages, the offline page, and hands mailto links to an email intent. */
	@Test
	public void puzzleAndWebViewShowPagesOfflineAndMail() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored after the offline check.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network, the puzzle must show its offline toast.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		show(InfinityActivity.class, tap(main, "navWidgets"));
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return ShadowToast.showedToast(main.getString(R.string.errors_puzzleOffline));
			}
		});

		shadowOf(connectivity).setActiveNetworkInfo(online);
		final InfinityActivity widgets = show(InfinityActivity.class, tap(main, "navWidgets"));
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				String url = shadowOf((WebView) view(widgets, "wPuzzle")).getLastLoadedUrl();
				// With a network, the puzzle loads index.html from its unpacked copy.
				return url != null && url.endsWith("/index.html");
			}
		});

		final WebView web = (WebView) view(widgets, "wWeb");
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("/content/pages/welcome.html");
			}
		});
		// Calling the client directly simulates a failed load; -2 is ERROR_HOST_LOOKUP, and the
		// client answers by loading the offline text as data.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "http://nowhere.example/");
		assertEquals(main.getString(R.string.offline_webView), shadowOf(web).getLastLoadDataWithBaseURL().data);
		// Returning true means the web view does not load the mailto link itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:letters@dailystub.example"));
		Intent chooser = shadowOf(widgets).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("letters@dailystub.example", mail.getData().getSchemeSpecificPart());
	}

	// ---- helpers shared with TemplateEventsTest ----

	static String fontOf(Activity activity, String tag) {
		Typeface typeface = ((TextView) view(activity, tag)).getTypeface();
		// A null typeface gives null; otherwise this returns the family name the shadow recorded.
		return typeface == null ? null : ((ShadowTypeface) Shadow.extract(typeface)).getFontDescription().getFamilyName();
	}

	/** Taps the view with this tag and returns the activity that tap started (or null). */
	static Intent tap(Activity activity, String tag) throws Exception {
		view(activity, tag).performClick();
		// Four steps let the click's events run and any activity start get recorded.
		for (int i = 0; i < 4; i++) {
			StartApp.step();
		}
		// This takes the intent off Robolectric's queue, so a second call will not see it, and
		// gives null if nothing was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Starts the activity the app asked for and steps until its template is on screen. */
	static <T extends Activity> T show(Class<T> type, Intent intent) throws Exception {
		// Fails here with a message when the tap started nothing.
		assertNotNull("an activity was started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup drives the activity through create, start and resume until visible.
		final T activity = Robolectric.buildActivity(type, intent).setup().get();
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return StartApp.rootTemplateShown(activity);
			}
		});
		for (int i = 0; i < 10; i++) {
			StartApp.step(); // texts and feeds arrive just after
		}
		return activity;
	}
}
