package com.sollario.infinity.components.objectified;

import android.view.View;

/**
 * An event waiting to be run, with the view, identifier, configuration and feed item it belongs to.
 */
public class EventBubble {

    public Event event;
    public FeedContent itemData;
    /**
     * A held bubble keeps its view, and so its context, reachable.
     */
    public View view;
    public String identifier;
    public ViewConfiguration viewConfiguration;
}
