package com.sollario.infinity.components.objectified;

import java.util.ArrayList;

/**
 * A cell template choice of a collection or table view: the id of the cell configuration, whether
 * it is the default, and the rules that pick it for a row.
 */
public class ChildTemplate {

    /**
     * The id is a key into the cell configurations, which ContentAdapter looks up in its
     * templates.
     */
    public String id;
    public boolean isDefault;
    public ArrayList<String> rules;
}
