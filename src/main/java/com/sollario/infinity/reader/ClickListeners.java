package com.sollario.infinity.reader;

import android.view.View;

import java.util.HashMap;

/**
 * Process-wide store of the page fragments' click listeners, keyed by publication guid + edition
 * guid + page id, so that a restored VerticalFragment gets its listeners back. The maps always
 * exist; InfinityReaderActivity empties them when it is destroyed.
 */
public class ClickListeners {

	/**
	 * An entry keeps its listener, and whatever the listener refers to, until replaced by a put
	 * with the same key or the maps are emptied.
	 */
	public static HashMap<String, View.OnClickListener> clickListeners = new HashMap<String, View.OnClickListener>();
	public static HashMap<String, View.OnClickListener> upClickListeners = new HashMap<String, View.OnClickListener>();
	public static HashMap<String, View.OnClickListener> downClickListeners = new HashMap<String, View.OnClickListener>();
	public static HashMap<String, View.OnClickListener> leftClickListeners = new HashMap<String, View.OnClickListener>();
	public static HashMap<String, View.OnClickListener> rightClickListeners = new HashMap<String, View.OnClickListener>();
}
