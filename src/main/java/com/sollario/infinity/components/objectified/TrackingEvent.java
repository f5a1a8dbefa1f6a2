package com.sollario.infinity.components.objectified;

import java.util.HashMap;

/**
 * One tracked event: its name, the trigger it is kept under, and its parameters
 * (Category, Action, Label, Value).
 */
public class TrackingEvent {

    public String name;
    public String trigger;
    /**
     * All parameter values, including Value, are kept as text.
     */
    public HashMap<String, String> params;
}
