package com.sollario.infinity.components.objectified;

/**
 * A template to download ahead: its view id (or url) and the size to ask for (integer text,
 * empty or null for the screen size).
 */
public class TemplatePacket {

    public String viewId;
    /**
     * Sizes are kept as text, e.g. "320".
     */
    public String width;
    public String height;
}
