/*
 * Runs each parser and the rule evaluator directly, with no server. TemplateTask gets a JSON
 * string and reports through TemplateListener callbacks, which parseTemplate collects by stepping
 * the main looper. The feed parsers take a body and a dot path. The rule tests set state names as
 * numeric variables, as states() shows, before eval. Results are checked field by field: converted
 * numbers, orientation fallbacks and null for bad input.
 */
package com.sollario.infinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sollario.infinity.components.Consts;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.Event;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.parsers.JsonFeedParser;
import com.sollario.infinity.components.parsers.XmlFeedParser;
import com.sollario.infinity.components.rules.Expression;
import com.sollario.infinity.concurrent.TemplateTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The parsers and rules the jobs rest on: a template JSON into the objects ViewMaker
 * reads, feeds into FeedContent items, and the rules EventMinion and ViewMaker evaluate.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

	/**
	 * A root with three labels: "title" has both orientations, a font, a named and an unnamed
	 * state and a touch event; "tall" has portrait only; "wide" has only landscape states and no
	 * layout.
	 */
	static final String TEMPLATE = "{\"rootIdentifier\": \"root\", \"viewConfigurations\": {\"root\": {"
			+ "\"type\": \"PSLViewController\", \"childViews\": [\"title\", \"tall\", \"wide\"],"
			+ "\"portraitConfiguration\": {\"position\": {\"x\": 0, \"y\": 0, \"width\": 320, \"height\": 470}},"
			+ "\"landscapeConfiguration\": {\"position\": {\"x\": 0, \"y\": 0, \"width\": 470, \"height\": 320}},"
			+ "\"childTemplates\": {"
			+ " \"title\": {\"type\": \"PSLLabel\","
			+ "  \"portraitConfiguration\": {\"position\": {\"x\": 10, \"y\": 5.6, \"width\": 300, \"height\": 30},"
			+ "   \"padding\": {\"left\": 4, \"top\": 2, \"right\": 4, \"bottom\": 2}, \"bottomBorder\": {\"width\": 2, \"colour\": \"#FF0000\"}},"
			+ "  \"landscapeConfiguration\": {\"position\": {\"x\": 10, \"y\": 5, \"width\": 450, \"height\": 30}},"
			+ "  \"portraitStates\": {\"default\": {\"name\": \"default\", \"bindings\": {\"text\": \"Hello\", \"textSize\": 20,"
			+ "   \"font\": \"Serif.ttf\", \"fontURL\": \"http://fonts.example/Serif.ttf\"}}},"
			+ "  \"landscapeStates\": {\"default\": {\"name\": \"default\", \"bindings\": {\"text\": \"Hello wide\"}},"
			+ "   \"selected\": {\"bindings\": {\"text\": \"Picked\"}}},"
			+ "  \"events\": {\"onTouch\": [{\"actionType\": \"changeState\", \"params\": {\"target\": \"title\", \"state\": \"selected\", \"interval\": 1500},"
			+ "   \"rules\": [\"$STATE == default\"]}]}},"
			+ " \"tall\": {\"type\": \"PSLLabel\", \"portraitConfiguration\": {\"position\": {\"x\": 1, \"y\": 2, \"width\": 3, \"height\": 4}},"
			+ "  \"portraitStates\": {\"default\": {\"bindings\": {\"text\": \"Portrait only\"}}}},"
			+ " \"wide\": {\"type\": \"PSLLabel\", \"landscapeStates\": {\"default\": {\"bindings\": {\"text\": \"Landscape only\"}}}}"
			+ "}}}}";

	/** A template JSON becomes the Template, view configurations, layouts, states and events ViewMaker reads. */
	@Test
	public void templateTaskParsesTemplateIntoViewMakerObjects() throws Exception {
		// Blocks until TemplateTask reports or ten seconds pass.
		Parsed parsed = parseTemplate(TEMPLATE);
		assertFalse(parsed.failed);
		Template template = parsed.template;
		assertEquals("root", template.rootIdentifier);
		ViewConfiguration root = template.viewConfigurations.get("root");
		assertEquals("root", root.identifier);
		assertEquals(Arrays.asList("title", "tall", "wide"), root.childViews);
		assertEquals(470, root.landscapeConfiguration.position.width);

		ViewConfiguration title = root.childTemplates.get("title");
		assertEquals("title", title.identifier);
		assertEquals("PSLLabel", title.type);
		// Both orientation configurations are given, so the label shows in both.
		assertEquals(Consts.ORIENTATION_VISIBILITY.BOTH, title.visiblity);
		// The JSON y of 5.6 is read as the int 6.
		assertEquals(6, title.portraitConfiguration.position.y);
		assertEquals(4, title.portraitConfiguration.padding.left);
		assertEquals("#FF0000", title.portraitConfiguration.bottomBorder.colour);
		assertEquals(450, title.landscapeConfiguration.position.width);
		assertEquals("Hello", title.portraitStates.get("default").bindings.get("text"));
		// Numeric binding values come back as strings: 20 becomes "20".
		assertEquals("20", title.portraitStates.get("default").bindings.get("textSize"));
		assertEquals("Hello wide", title.landscapeStates.get("default").bindings.get("text"));
		// The "selected" state has no name in the JSON, so its name comes from its key.
		assertEquals("selected", title.landscapeStates.get("selected").name);
		Event touch = title.events.get("onTouch").get(0);
		assertEquals("changeState", touch.actionType);
		assertEquals("selected", touch.params.get("state"));
		// Event params are strings too: the interval 1500 becomes "1500".
		assertEquals("1500", touch.params.get("interval"));
		assertEquals(Arrays.asList("$STATE == default"), touch.rules);
		// Each binding with a font reaches requestFont once, recorded here as name=url.
		assertEquals(Arrays.asList("Serif.ttf=http://fonts.example/Serif.ttf"), parsed.fonts);

		// One orientation given: shown only there, and the other orientation reads the same layout and states.
		ViewConfiguration tall = root.childTemplates.get("tall");
		assertEquals(Consts.ORIENTATION_VISIBILITY.PORTRAIT, tall.visiblity);
		// assertSame: the missing orientation refers to the very same object, so a change to one
		// shows in the other.
		assertSame(tall.portraitConfiguration, tall.landscapeConfiguration);
		assertSame(tall.portraitStates, tall.landscapeStates);
		ViewConfiguration wide = root.childTemplates.get("wide");
		assertEquals(Consts.ORIENTATION_VISIBILITY.LANDSCAPE, wide.visiblity);
		// "wide" has landscape states only, and its portrait states read them.
		assertEquals("Landscape only", wide.portraitStates.get("default").bindings.get("text"));
		// No events gives an empty map, not null.
		assertTrue(wide.events.isEmpty());
	}

	/** Malformed JSON, a missing type and a root missing from viewConfigurations all report templateFailed. */
	@Test
	public void brokenTemplateReportsFailed() throws Exception {
		// Truncated JSON that cannot parse.
		assertTrue(parseTemplate("{\"rootIdentifier\": \"root\", \"viewConfigurations\": {").failed);
		// A view configuration without "type".
		assertTrue(parseTemplate("{\"rootIdentifier\": \"root\", \"viewConfigurations\": {\"root\": {\"childViews\": []}}}").failed);
		// rootIdentifier "home" names no entry of viewConfigurations.
		assertTrue(parseTemplate("{\"rootIdentifier\": \"home\", \"viewConfigurations\": {\"root\": {\"type\": \"PSLView\"}}}").failed);
	}

	/** JSON and XML feeds become FeedContent items found under dataRootPath; a wrong path gives no items. */
	@Test
	public void feedsParseIntoItemsUnderDataRootPath() {
		String json = "{\"feed\": {\"title\": \"Top\", \"items\": [{\"title\": \"Bridge\", \"count\": 12, \"tags\": [\"a\"]},"
				+ " {\"title\": \"Rowing\", \"score\": 0.5}]}}";
		// The path "feed.items" walks the keys down to the item array.
		ArrayList<FeedContent> items = new JsonFeedParser().parse(json, "feed.items");
		assertEquals(2, items.size());
		assertEquals("Bridge", items.get(0).get("title"));
		assertEquals("12", items.get(0).get("count"));
		// An array value is kept as its JSON text.
		assertEquals("[\"a\"]", items.get(0).get("tags"));
		assertEquals("0.5", items.get(1).get("score"));
		// A key the item lacks reads as "", not null.
		assertEquals("", items.get(1).get("count"));
		// An empty path means the document itself is the item array.
		assertEquals(2, new JsonFeedParser().parse("[{\"editionguid\": \"E-1\"}, {\"editionguid\": \"E-2\"}]", "").size());
		// A path that matches nothing gives null, not an empty list.
		assertNull(new JsonFeedParser().parse(json, "feed.stories"));

		String xml = "<?xml version=\"1.0\"?><sections><channel><title>Sections</title>"
				+ "<section id=\"1\"><Name>News</Name><count> 12 </count></section>"
				+ "<section id=\"2\"><Name>Sport</Name><count>8</count></section></channel></sections>";
		// The path starts below the root element: "channel.section" inside <sections>.
		items = new XmlFeedParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "channel.section");
		assertEquals(2, items.size());
		// Attributes become fields as well as child elements.
		assertEquals("1", items.get(0).get("id"));
		assertEquals("News", items.get(0).get("Name"));
		// Element text is trimmed: " 12 " reads as "12".
		assertEquals("12", items.get(0).get("count"));
		assertEquals("Sport", items.get(1).get("Name"));
		// A path that matches nothing gives null here too.
		assertNull(new XmlFeedParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "rss.item"));
	}

	/** Rules as EventMinion and ViewMaker hand them over: $ROW/$STATE already replaced, state names as variables. */
	@Test
	public void rulesEvaluateTrueFalseAndUnknownVariable() {
		// A comparison yields 1 for true and 0 for false.
		assertEquals(1, new Expression("3 % 2 == 1").eval().intValue());
		assertEquals(0, new Expression("2 % 2 == 1").eval().intValue());
		// default is 2 and downloaded is 3, so they are not equal: 0.
		assertEquals(0, states(new Expression("default == downloaded")).eval().intValue());
		// selected == selected is 1, and loggedin (10) < free (5) is false, so the whole rule is
		// 1.
		assertEquals(1, states(new Expression("selected == selected && !(loggedin < free)")).eval().intValue());
		assertEquals(0, new Expression("true && false").eval().intValue());
		assertEquals(1, new Expression("false || true").eval().intValue());
		// Multiplication binds first: 1 + 6 = 7, and 7 >= 7 is 1.
		assertEquals(1, new Expression("1 + 2 * 3 >= 7").eval().intValue());
		try {
			// premium is not among the names states() sets.
			states(new Expression("premium == default")).eval();
			fail("an unknown variable must throw");
		} catch (RuntimeException expected) {
			// The message names the unknown variable.
			assertTrue(expected.getMessage(), expected.getMessage().contains("premium"));
		}
	}

	/** The state names EventMinion sets as variables before it evaluates an event's rule. */
	static Expression states(Expression e) {
		// Each name gets a different number, default 2 through loggedin 10, so == between two
		// names is true only for the same name.
		String[] names = {"default", "downloaded", "downloading", "free", "purchase", "purchased", "purchasing", "selected", "loggedin"};
		for (int i = 0; i < names.length; i++) {
			e.setVariable(names[i], new BigDecimal(i + 2));
		}
		return e;
	}

	/**
	 * Collects the TemplateListener callbacks; done is set by either outcome, and fonts keeps each
	 * requestFont in order.
	 */
	static class Parsed {
		Template template;
		boolean failed;
		boolean done;
		List<String> fonts = new ArrayList<String>();
	}

	/** Runs TemplateTask on json and steps the main looper until it reports. */
	static Parsed parseTemplate(String json) throws Exception {
		final Parsed parsed = new Parsed();
		TemplateTask task = new TemplateTask();
		task.templateListener = new Listeners.TemplateListener() {
			@Override
			public void templateLoaded(Template parsedTemplate) {
				parsed.template = parsedTemplate;
				parsed.done = true;
			}

			@Override
			public void templateFailed() {
				parsed.failed = true;
				parsed.done = true;
			}

			@Override
			public void requestFont(String fontName, String fontURL) {
				parsed.fonts.add(fontName + "=" + fontURL);
			}
		};
		// The task reports through the main looper, so the loop below steps it.
		task.execute(json);
		// A ten-second limit, so a task that never reports fails the assertion below instead of
		// hanging.
		long end = System.currentTimeMillis() + 10000;
		while (!parsed.done && System.currentTimeMillis() < end) {
			StartApp.step();
		}
		assertTrue(parsed.done);
		return parsed;
	}
}
