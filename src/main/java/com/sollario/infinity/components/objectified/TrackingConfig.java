package com.sollario.infinity.components.objectified;

import java.util.HashMap;

/**
 * One analytics provider from the tracking config and its events by trigger.
 */
public class TrackingConfig {

    public String name;
    public String provider;
    public String providerId_1;
    public String providerId_2;
    /**
     * Keyed by trigger, so each trigger holds at most one event per provider.
     */
    public HashMap<String, TrackingEvent> events;
}
