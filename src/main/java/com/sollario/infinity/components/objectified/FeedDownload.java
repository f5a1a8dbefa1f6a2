package com.sollario.infinity.components.objectified;

/**
 * A queued feed download: the feed url and the view, configuration and state it fills.
 */
public class FeedDownload {

    /**
     * target is the url to fetch; identifier names the view it fills.
     */
    public String target;
    public String identifier;
    public ViewConfiguration viewConfiguration;
    public State state;
}
