package com.sollario.infinity.components.objectified;

/**
 * One tab of a tab bar: its title and the id of the view it opens.
 */
public class Tab {

    public String title;
    /**
     * viewId is text, not an Android resource id.
     */
    public String viewId;
}
