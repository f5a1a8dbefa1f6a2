package com.sollario.infinity.components.objectified;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An action fired by a trigger: the action type, its parameters (all strings) and the rules that
 * must hold for it to fire. Serializable, since event lists travel between activities.
 */
public class Event implements Serializable {

    /**
     * A fixed value keeps serialized events readable while the fields keep their names and types.
     */
    private static final long serialVersionUID = 1L;

    public String actionType;
    public HashMap<String, String> params;
    public ArrayList<String> rules;
}
