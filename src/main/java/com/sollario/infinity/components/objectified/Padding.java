package com.sollario.infinity.components.objectified;

/**
 * Inner padding of a view in template units.
 */
public class Padding {

    /**
     * These are in the same template units as Position and the Border widths.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;
}
