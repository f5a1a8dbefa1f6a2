package com.sollario.infinity.components.objectified;

import java.util.HashMap;

/**
 * One parsed template: its view configurations by identifier and the identifier of the root view.
 */
public class Template {

    /**
     * Keys are view identifiers; rootIdentifier picks the view the template starts from.
     */
    public String rootIdentifier;
    public HashMap<String, ViewConfiguration> viewConfigurations;
}
