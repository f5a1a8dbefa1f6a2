/*
 * doInBackground turns the JSON text into a Template: parseViewConfigurations walks the top-level
 * map, and parseViewConfiguration fills each entry through parseEvent, parseLayout with
 * parseBorder, and parseStates, recursing into childTemplates through parseViewConfigurations
 * again. parseStates also records font names and URLs in the fonts field on the worker thread.
 * onPostExecute reads that field on the main thread once parsing has ended. Any exception thrown
 * anywhere in the tree discards the whole template. The static helpers text, number and strings
 * convert JSON values and are also used for edition lists.
 */
package com.sollario.infinity.concurrent;

import android.os.AsyncTask;

import com.sollario.infinity.components.Consts;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.Border;
import com.sollario.infinity.components.objectified.ChildTemplate;
import com.sollario.infinity.components.objectified.Event;
import com.sollario.infinity.components.objectified.LayoutConfiguration;
import com.sollario.infinity.components.objectified.Padding;
import com.sollario.infinity.components.objectified.Position;
import com.sollario.infinity.components.objectified.State;
import com.sollario.infinity.components.objectified.Tab;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.parsers.JsonFeedParser;
import com.sollario.infinity.utils.StaticUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses one template JSON (the body of a template download) into a Template on a background
 * thread, then reports on the main thread: requestFont for each font a binding names with a
 * fontURL, then templateLoaded, or templateFailed when the JSON does not parse. The JSON keys are
 * the field names of the objectified classes. Every ViewConfiguration gets both layout
 * configurations and both state maps (a missing orientation copies the other, after visiblity is
 * derived from which orientations the JSON gave), non-null bindings, params and events, and all
 * binding and param values as strings.
 */
public class TemplateTask extends AsyncTask<String, Void, Template> {

    public String udid;
    public Listeners.TemplateListener templateListener;

    /**
     * Font name to URL. A name met again keeps its first position but takes the later URL, and
     * fonts are requested in the order their names first appeared.
     */
    protected LinkedHashMap<String, String> fonts = new LinkedHashMap<String, String>();

    @Override
    protected Template doInBackground(String... params) {
        try {
            // getString and getJSONObject throw when a key is missing or has the wrong type; the
            // catch turns that into null, and onPostExecute then reports templateFailed.
            JSONObject json = new JSONObject(params[0]);
            Template template = new Template();
            template.rootIdentifier = json.getString("rootIdentifier");
            template.viewConfigurations = parseViewConfigurations(json.getJSONObject("viewConfigurations"));
            // The check is against the top-level JSON keys, not the identifier fields inside them.
            // A root that is not among those keys falls through to null without an exception.
            if (template.viewConfigurations.containsKey(template.rootIdentifier))
                return template;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Template template) {
        if (template == null) {
            templateListener.templateFailed();
            return;
        }
        // Fonts are requested before templateLoaded so the listener learns of them before it
        // receives the template.
        for (Map.Entry<String, String> font : fonts.entrySet()) {
            templateListener.requestFont(font.getKey(), font.getValue());
        }
        templateListener.templateLoaded(template);
    }

    protected HashMap<String, ViewConfiguration> parseViewConfigurations(JSONObject json) throws Exception {
        HashMap<String, ViewConfiguration> configurations = new LinkedHashMap<String, ViewConfiguration>(); // the template's order
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Every top-level value must be an object; a single value of another kind makes
            // getJSONObject throw and fails the whole template.
            configurations.put(key, parseViewConfiguration(key, json.getJSONObject(key)));
        }
        return configurations;
    }

    protected ViewConfiguration parseViewConfiguration(String key, JSONObject json) throws Exception {
        ViewConfiguration config = new ViewConfiguration();
        // Falls back to the map key; a numeric identifier comes through text as a string, so 7
        // becomes "7".
        config.identifier = text(json, "identifier");
        if (config.identifier == null)
            config.identifier = key;
        config.type = json.getString("type");
        // Null when the key is absent, whereas events below are always a map, empty if absent.
        config.childViews = strings(json.optJSONArray("childViews"));
        if (json.optJSONObject("childTemplates") != null)
            config.childTemplates = parseViewConfigurations(json.getJSONObject("childTemplates"));

        config.events = new HashMap<String, ArrayList<Event>>();
        JSONObject events = json.optJSONObject("events");
        if (events != null) {
            Iterator<String> triggers = events.keys();
            while (triggers.hasNext()) {
                String trigger = triggers.next();
                // Each trigger must map to an array of objects, or the whole template fails.
                JSONArray list = events.getJSONArray(trigger);
                ArrayList<Event> parsed = new ArrayList<Event>();
                for (int i = 0; i < list.length(); i++) {
                    parsed.add(parseEvent(list.getJSONObject(i)));
                }
                config.events.put(trigger, parsed);
            }
        }

        config.portraitConfiguration = parseLayout(json.optJSONObject("portraitConfiguration"));
        config.landscapeConfiguration = parseLayout(json.optJSONObject("landscapeConfiguration"));
        config.portraitStates = parseStates(json.optJSONObject("portraitStates"));
        config.landscapeStates = parseStates(json.optJSONObject("landscapeStates"));

        // Evaluated before the fallbacks below, which would make both sides non-null. Example:
        // only portraitStates given leads to PORTRAIT; both orientations or neither leads to BOTH.
        boolean portrait = config.portraitConfiguration != null || config.portraitStates != null;
        boolean landscape = config.landscapeConfiguration != null || config.landscapeStates != null;
        if (portrait && !landscape)
            config.visiblity = Consts.ORIENTATION_VISIBILITY.PORTRAIT;
        else if (landscape && !portrait)
            config.visiblity = Consts.ORIENTATION_VISIBILITY.LANDSCAPE;
        else
            config.visiblity = Consts.ORIENTATION_VISIBILITY.BOTH;

        // The copy shares the same object, so a change to one orientation's layout shows in the
        // other. The layouts stay null only when neither orientation gave one.
        if (config.portraitConfiguration == null)
            config.portraitConfiguration = config.landscapeConfiguration;
        if (config.landscapeConfiguration == null)
            config.landscapeConfiguration = config.portraitConfiguration;
        if (config.portraitStates == null)
            config.portraitStates = config.landscapeStates != null ? config.landscapeStates : new HashMap<String, State>();
        if (config.landscapeStates == null)
            config.landscapeStates = config.portraitStates;

        // tabs stays null when absent; an entry that is not an object throws.
        JSONArray tabs = json.optJSONArray("tabs");
        if (tabs != null) {
            config.tabs = new ArrayList<Tab>();
            for (int i = 0; i < tabs.length(); i++) {
                JSONObject tabJson = tabs.getJSONObject(i);
                Tab tab = new Tab();
                tab.title = text(tabJson, "title");
                tab.viewId = text(tabJson, "viewId");
                config.tabs.add(tab);
            }
        }

        config.dataUrl = text(json, "dataUrl");
        config.dataRootPath = text(json, "dataRootPath");
        config.portraitBackgroundImage = text(json, "portraitBackgroundImage");
        config.landscapeBackgroundImage = text(json, "landscapeBackgroundImage");
        return config;
    }

    protected Event parseEvent(JSONObject json) throws Exception {
        Event event = new Event();
        event.actionType = json.getString("actionType");
        // stringMap returns an empty map for missing params, so params is never null; rules, by
        // contrast, is null when absent.
        event.params = JsonFeedParser.stringMap(json.optJSONObject("params"));
        event.rules = strings(json.optJSONArray("rules"));
        return event;
    }

    protected LayoutConfiguration parseLayout(JSONObject json) {
        if (json == null)
            return null;
        LayoutConfiguration layout = new LayoutConfiguration();
        JSONObject position = json.optJSONObject("position");
        // position is always created and holds zeros for any missing value, while padding and the
        // borders stay null when absent.
        layout.position = new Position();
        if (position != null) {
            layout.position.x = number(position, "x");
            layout.position.y = number(position, "y");
            layout.position.width = number(position, "width");
            layout.position.height = number(position, "height");
        }
        JSONObject padding = json.optJSONObject("padding");
        if (padding != null) {
            layout.padding = new Padding();
            layout.padding.left = number(padding, "left");
            layout.padding.top = number(padding, "top");
            layout.padding.right = number(padding, "right");
            layout.padding.bottom = number(padding, "bottom");
        }
        layout.leftBorder = parseBorder(json.optJSONObject("leftBorder"));
        layout.topBorder = parseBorder(json.optJSONObject("topBorder"));
        layout.rightBorder = parseBorder(json.optJSONObject("rightBorder"));
        layout.bottomBorder = parseBorder(json.optJSONObject("bottomBorder"));
        return layout;
    }

    protected Border parseBorder(JSONObject json) {
        if (json == null)
            return null;
        Border border = new Border();
        border.width = number(json, "width");
        border.colour = text(json, "colour");
        return border;
    }

    protected HashMap<String, State> parseStates(JSONObject json) throws Exception {
        if (json == null)
            return null;
        HashMap<String, State> states = new HashMap<String, State>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject stateJson = json.getJSONObject(key);
            State state = new State();
            state.name = text(stateJson, "name");
            if (state.name == null)
                state.name = key;
            state.bindings = JsonFeedParser.stringMap(stateJson.optJSONObject("bindings"));
            String font = state.bindings.get("font");
            String fontURL = state.bindings.get("fontURL");
            // A font is registered only when the same state's bindings hold both a non-empty font
            // and a non-empty fontURL.
            if (StaticUtils.isNotEmptyOrNull(font) && StaticUtils.isNotEmptyOrNull(fontURL))
                fonts.put(font, fontURL);

            JSONObject templates = stateJson.optJSONObject("templates");
            if (templates != null) {
                state.templates = new HashMap<String, ChildTemplate>();
                Iterator<String> templateKeys = templates.keys();
                while (templateKeys.hasNext()) {
                    String templateKey = templateKeys.next();
                    JSONObject templateJson = templates.getJSONObject(templateKey);
                    ChildTemplate childTemplate = new ChildTemplate();
                    childTemplate.id = text(templateJson, "id");
                    if (childTemplate.id == null)
                        childTemplate.id = templateKey;
                    // optBoolean gives false when the key is absent.
                    childTemplate.isDefault = templateJson.optBoolean("isDefault");
                    childTemplate.rules = strings(templateJson.optJSONArray("rules"));
                    state.templates.put(templateKey, childTemplate);
                }
            }
            states.put(key, state);
        }
        return states;
    }

    protected static String text(JSONObject json, String key) {
        // Null for a missing key or a JSON null; an integral number such as 12.0 becomes "12".
        return JsonFeedParser.toText(json.opt(key));
    }

    protected static int number(JSONObject json, String key) {
        // A missing value gives 0; Math.round rounds half up, so 2.5 gives 3 and 2.4 gives 2.
        return (int) Math.round(json.optDouble(key, 0));
    }

    protected static ArrayList<String> strings(JSONArray json) {
        if (json == null)
            return null;
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < json.length(); i++) {
            // Null and JSON-null elements are dropped, so the list can be shorter than the array:
            // [1, null, "a"] gives ["1", "a"].
            String value = JsonFeedParser.toText(json.opt(i));
            if (value != null)
                list.add(value);
        }
        return list;
    }
}
