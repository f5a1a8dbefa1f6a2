/*
 * Sends Google Analytics events for app actions, driven by the application's tracking
 * configurations. The constructor sets up one static analytics wrapper, shared by every instance,
 * from the first config whose provider is "Google Analytics". trackEvent maps an Event's
 * actionType to a TrackingEvent, then trackOnGA replaces whole-value %key% placeholders using item
 * data and event params before sending. trackSpecialOnGA fills placeholders embedded anywhere in
 * the text from a Bundle instead. viewMaker must be set for trackEvent to do anything, and destroy
 * clears it.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.objectified.Event;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.TrackingConfig;
import com.sollario.infinity.components.objectified.TrackingEvent;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.utils.TextParser;
import com.sollario.thirdparty.googleanalytics.PS_GoogleAnalytics;

import java.util.ArrayList;

public class TrackingMinion {

    public static final String TAG = "TrackingMinion";
    public ViewMaker viewMaker;

    /**
     * Static, so once any instance has assigned it, later constructors skip initialisation and all
     * instances send through the same tracker.
     */
    protected static PS_GoogleAnalytics googleAnalytics;
    protected static String gaCode;
    protected InfinityApplication application;

    /**
     * Failures such as a null application or a config without a provider are caught, leaving the
     * tracker uninitialised.
     */
    public TrackingMinion(InfinityApplication application) {
        try {
            this.application = application;

            //Find and initialise required trackers
            if (this.application.trackingConfigs != null) {
                ArrayList<TrackingConfig> trackingConfigs = this.application.trackingConfigs;
                if (trackingConfigs != null && trackingConfigs.size() > 0) {
                    for (TrackingConfig config : trackingConfigs) {
                        //Initialise the required tracker
                        if (config.provider.equals("Google Analytics")) {
                            // Only the first GA config's providerId_1 is used. initialiseGA
                            // assigns googleAnalytics before calling initialize, so even a failing
                            // initialize stops later configs from trying again.
                            if (googleAnalytics == null) this.initialiseGA(config.providerId_1);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    protected void initialiseGA(String code) {
        try {
            gaCode = code;
            googleAnalytics = new PS_GoogleAnalytics();
            googleAnalytics.initialize(gaCode, this.application);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /* Determine the appropriate TrackingProvider and fire the event */
    public void trackEvent(Event event, FeedContent itemData) {
        try {
            // Configs are read from viewMaker.fragment.application, not from the application
            // passed to the constructor.
            if (viewMaker.fragment != null && viewMaker.fragment.application != null) {
                //Find and initialise required trackers
                ArrayList<TrackingConfig> trackingConfigs = viewMaker.fragment.application.trackingConfigs;
                if (trackingConfigs != null && trackingConfigs.size() > 0) {
                    for (TrackingConfig config : trackingConfigs) {
                        //Loop TrackingConfig's until we find the matching TrackingEvent
                        if (config.events != null) {
                            // Each config's events map is keyed by action type, so the Event's
                            // actionType picks the tracking definition.
                            TrackingEvent trackingEvent = config.events.get(event.actionType);
                            // The loop stops at the first config holding a matching event, even if
                            // its provider is not GA, so later configs are never checked.
                            if (trackingEvent != null) {
                                //Send to appropriate tracker Start
                                if (config.provider.equals("Google Analytics")) {
                                    this.trackOnGA(trackingEvent, event, itemData);
                                }
                                //Send to appropriate tracker End
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /* GA specific tracking method */
    @SuppressLint("DefaultLocale")
    protected void trackOnGA(TrackingEvent trackingEvent, Event event, FeedContent itemData) {
        // Nothing is sent while the tracker is missing. A missing Category, Action, Label or Value
        // param throws NullPointerException on toLowerCase, which the catch below absorbs, and no
        // hit is sent.
        try {
            if (googleAnalytics != null && googleAnalytics.tracker != null) {
                //Assign event values
                String category = trackingEvent.params.get("Category").toLowerCase();
                // A value that is a placeholder is lowercased before lookup: "%Title%" becomes key
                // "title". The item's strings are tried before event.params, and replace strips
                // every % character. A lookup that finds nothing leaves null, which fails the
                // non-empty check and suppresses the hit.
                if (category.startsWith("%") && category.endsWith("%")) {
                    //Lookup itemData first
                    //Does the key exist in itemData?
                    if (itemData != null) {
                        String temp = itemData.strings.get(category.replace("%", ""));
                        if (temp != null) {
                            //Use this
                            category = temp;
                        } else {
                            //Try lookup from event.params
                            if (event.params != null) {
                                category = event.params.get(category.replace("%", ""));
                            }
                        }
                    } else {
                        //Try lookup from event.params
                        if (event.params != null) {
                            category = event.params.get(category.replace("%", ""));
                        }
                    }
                }
                // Action, label and value below follow the same lowercase-then-lookup order as
                // category.
                String action = trackingEvent.params.get("Action").toLowerCase();
                if (action.startsWith("%") && action.endsWith("%")) {
                    if (itemData != null) {
                        String temp = itemData.strings.get(action.replace("%", ""));
                        if (temp != null) {
                            //Use this
                            action = temp;
                        } else {
                            //Try lookup from event.params
                            if (event.params != null) {
                                action = event.params.get(action.replace("%", ""));
                            }
                        }
                    } else {
                        //Try lookup from event.params
                        if (event.params != null) {
                            action = event.params.get(action.replace("%", ""));
                        }
                    }
                }
                String label = trackingEvent.params.get("Label").toLowerCase();
                if (label.startsWith("%") && label.endsWith("%")) {
                    if (itemData != null) {
                        String temp = itemData.strings.get(label.replace("%", ""));
                        if (temp != null) {
                            //Use this
                            label = temp;
                        } else {
                            //Try lookup from event.params
                            if (event.params != null) {
                                label = event.params.get(label.replace("%", ""));
                            }
                        }
                    } else {
                        //Try lookup from event.params
                        if (event.params != null) {
                            label = event.params.get(label.replace("%", ""));
                        }
                    }
                }
                String value = trackingEvent.params.get("Value").toLowerCase();
                if (value.startsWith("%") && value.endsWith("%")) {
                    if (itemData != null) {
                        String temp = itemData.strings.get(value.replace("%", ""));
                        if (temp != null) {
                            //Use this
                            value = temp;
                        } else {
                            //Try lookup from event.params
                            if (event.params != null) {
                                value = event.params.get(value.replace("%", ""));
                            }
                        }
                    } else {
                        //Try lookup from event.params
                        if (event.params != null) {
                            value = event.params.get(value.replace("%", ""));
                        }
                    }
                }

                //Ensure the values contain a value
                if (StaticUtils.isNotEmptyOrNull(category) && StaticUtils.isNotEmptyOrNull(action) && StaticUtils.isNotEmptyOrNull(label) && StaticUtils.isNotEmptyOrNull(value)) {
                    //Fire the event
                    long inputValue = 0;
                    try {
                        // A value that is present but not numeric is still sent, with 0: "abc"
                        // gives value 0.
                        inputValue = Long.parseLong(value);
                    } catch (Exception ignored) {
                    }//Try parse it, will use default of 0 if this fails
                    // The hit is sent only when all four fields resolved to non-empty text.
                    googleAnalytics.tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(action)
                            .setLabel(label)
                            .setValue(inputValue)
                            .build());
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Placeholders may sit anywhere in the text and are filled from Bundle strings. The text is
     * lowercased first, so Bundle keys must be lowercase. There is no Value field. Example: label
     * "viewed %issue%" with issue = "12" sends "viewed 12". With null args, the placeholders are
     * sent literally.
     */
    @SuppressLint("DefaultLocale")
    public void trackSpecialOnGA(TrackingEvent trackingEvent, Bundle args) {
        try {
            if (googleAnalytics != null && googleAnalytics.tracker != null) {
                //Assign event values
                String category = trackingEvent.params.get("Category").toLowerCase();
                String action = trackingEvent.params.get("Action").toLowerCase();
                String label = trackingEvent.params.get("Label").toLowerCase();

                //Update using data from args
                if (args != null) {
                    if (category.contains("%")) {
                        ArrayList<String> cat_placeholders = TextParser.findPlaceholders(category, "%");
                        for (String p : cat_placeholders) {
                            // A missing Bundle key becomes an empty string, so a field made only
                            // of one unfilled placeholder ends up empty and the event is skipped.
                            category = category.replace("%" + p + "%", args.getString(p, ""));
                        }
                    }
                    if (action.contains("%")) {
                        ArrayList<String> act_placeholders = TextParser.findPlaceholders(action, "%");
                        for (String p : act_placeholders) {
                            action = action.replace("%" + p + "%", args.getString(p, ""));
                        }
                    }
                    if (label.contains("%")) {
                        ArrayList<String> lbl_placeholders = TextParser.findPlaceholders(label, "%");
                        for (String p : lbl_placeholders) {
                            label = label.replace("%" + p + "%", args.getString(p, ""));
                        }
                    }
                }

                //Ensure the values contain a value
                if (StaticUtils.isNotEmptyOrNull(category) && StaticUtils.isNotEmptyOrNull(action) && StaticUtils.isNotEmptyOrNull(label)) {
                    //Fire the event
                    googleAnalytics.tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(action)
                            .setLabel(label)
                            .build());
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * After this, trackEvent throws a caught NullPointerException and sends nothing, while the
     * static tracker stays set for other instances.
     */
    public void destroy() {
        try {
            viewMaker = null;
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }
}
