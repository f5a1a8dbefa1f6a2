package com.sollario.infinity.components.objectified;

/**
 * Geometry of a view for one orientation: its frame, padding and borders.
 */
public class LayoutConfiguration {

    /**
     * ViewConfiguration keeps one of these for portrait and one for landscape.
     */
    public Position position;
    public Padding padding;
    public Border leftBorder;
    public Border topBorder;
    public Border rightBorder;
    public Border bottomBorder;
}
