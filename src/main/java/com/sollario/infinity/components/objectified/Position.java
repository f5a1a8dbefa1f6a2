package com.sollario.infinity.components.objectified;

/**
 * Frame of a view in template units.
 */
public class Position {

    /**
     * x and y arrive as margins; ContentAdapter sets them to zero for list cells.
     */
    public int x;
    public int y;
    public int width;
    public int height;
}
