package com.sollario.infinity.components.objectified;

/**
 * One side's border of a view: its width in template units and its colour ("#RRGGBB").
 */
public class Border {

    public int width;
    /**
     * The colour is kept as text, e.g. "#FF0000" for red.
     */
    public String colour;
}
