/*
 * Carries one template view's settings and copies them for per-row use. clone starts from
 * Object.clone, which shares every field, and then replaces only the events map with fresh lists,
 * Event objects, params maps and rules lists. Children, layouts, states, tabs and child templates
 * stay shared between copy and original, so changing them through a copy also changes the
 * original.
 */
package com.sollario.infinity.components.objectified;

import com.sollario.infinity.components.Consts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Configuration of one view in a template: its type, children, layout and states per orientation,
 * events and feed source. clone() copies the events deeply, so each row can rewrite its own
 * event targets without touching the others.
 */
public class ViewConfiguration implements Cloneable {

    public String identifier;
    public String type;
    public ArrayList<String> childViews;
    public HashMap<String, ViewConfiguration> childTemplates;
    public HashMap<String, ArrayList<Event>> events;
    public LayoutConfiguration portraitConfiguration;
    public LayoutConfiguration landscapeConfiguration;
    public HashMap<String, State> portraitStates;
    public HashMap<String, State> landscapeStates;
    public ArrayList<Tab> tabs;
    public String dataUrl;
    public String dataRootPath;
    public String portraitBackgroundImage;
    public String landscapeBackgroundImage;
    /**
     * Starts at BOTH. A configuration that never sets this keeps that value, and clone carries it
     * over.
     */
    public Consts.ORIENTATION_VISIBILITY visiblity = Consts.ORIENTATION_VISIBILITY.BOTH;

    @Override
    public ViewConfiguration clone() {
        try {
            ViewConfiguration copy = (ViewConfiguration) super.clone();
            if (events != null) {
                copy.events = new HashMap<String, ArrayList<Event>>();
                for (Map.Entry<String, ArrayList<Event>> entry : events.entrySet()) {
                    ArrayList<Event> list = new ArrayList<Event>();
                    for (Event event : entry.getValue()) {
                        Event eventCopy = new Event();
                        eventCopy.actionType = event.actionType;
                        // Null params or rules stay null in the copy rather than becoming empty,
                        // so code that tests for null sees the same result on both.
                        if (event.params != null)
                            eventCopy.params = new HashMap<String, String>(event.params);
                        if (event.rules != null)
                            eventCopy.rules = new ArrayList<String>(event.rules);
                        list.add(eventCopy);
                    }
                    copy.events.put(entry.getKey(), list);
                }
            }
            return copy;
        } catch (CloneNotSupportedException ex) {
            // This cannot happen while the class implements Cloneable. Wrapping the checked
            // exception keeps it out of clone's signature.
            throw new RuntimeException(ex);
        }
    }
}
