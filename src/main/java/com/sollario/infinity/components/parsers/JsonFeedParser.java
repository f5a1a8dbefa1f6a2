package com.sollario.infinity.components.parsers;

import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.utils.StaticUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Parses a JSON feed into FeedContent items. dataRootPath is a dot-separated chain of object keys
 * leading from the document root to the items ("data.articles"); null or "" means the root itself.
 * An array there gives one item per object element, an object gives one item. Each item's fields
 * are flattened to strings (nested objects and arrays as their JSON text). Returns null when the
 * feed does not parse or the path does not lead to an array or object.
 */
public class JsonFeedParser {

    public ArrayList<FeedContent> parse(String json, String dataRootPath) {
        try {
            Object node = new JSONTokener(json).nextValue();
            if (StaticUtils.isNotEmptyOrNull(dataRootPath)) {
                // Each dot-separated part is looked up as one key, so a key that itself contains a
                // dot cannot be reached.
                for (String key : dataRootPath.split("\\.")) {
                    // A missing key, or a step that lands on an array or a plain value, gives null
                    // rather than an empty list.
                    if (!(node instanceof JSONObject) || !((JSONObject) node).has(key))
                        return null;
                    node = ((JSONObject) node).get(key);
                }
            }

            ArrayList<FeedContent> items = new ArrayList<FeedContent>();
            if (node instanceof JSONArray) {
                JSONArray array = (JSONArray) node;
                for (int i = 0; i < array.length(); i++) {
                    // Elements that are not objects (numbers, strings, nested arrays) are skipped.
                    // An empty array gives an empty list, not null.
                    JSONObject item = array.optJSONObject(i);
                    if (item != null)
                        items.add(toFeedContent(item));
                }
            } else if (node instanceof JSONObject) {
                items.add(toFeedContent((JSONObject) node));
            } else {
                return null;
            }
            return items;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    protected FeedContent toFeedContent(JSONObject item) {
        FeedContent content = new FeedContent();
        content.strings = stringMap(item);
        return content;
    }

    /**
     * The object's fields as texts (see toText), JSON nulls left out; an empty map for null.
     */
    public static HashMap<String, String> stringMap(JSONObject json) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // opt returns JSONObject.NULL for a JSON null, and toText turns that into null, so
                // such keys are left out of the map.
                String value = toText(json.opt(key));
                if (value != null)
                    map.put(key, value);
            }
        }
        return map;
    }

    /**
     * A JSON value as text: integral numbers without ".0", booleans as "true"/"false", objects and
     * arrays as their JSON text, null for JSON null.
     */
    public static String toText(Object value) {
        if (value == null || value == JSONObject.NULL)
            return null;
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            // Integral values below 1e15 are exact as doubles, so the long conversion loses
            // nothing: 42.0 gives "42", while 2.5 stays "2.5". Larger numbers, infinities and NaN
            // use the Number's own toString.
            if (number == Math.rint(number) && !Double.isInfinite(number) && Math.abs(number) < 1e15)
                return Long.toString((long) number);
            return value.toString();
        }
        return value.toString();
    }
}
