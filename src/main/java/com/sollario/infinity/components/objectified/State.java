package com.sollario.infinity.components.objectified;

import java.util.HashMap;

/**
 * A named state of a view: its property bindings (all string values) and, for collection and
 * table views, the cell templates to choose from.
 */
public class State {

    public String name;
    /**
     * Binding values are kept as text; each consumer converts them.
     */
    public HashMap<String, String> bindings;
    public HashMap<String, ChildTemplate> templates;
}
