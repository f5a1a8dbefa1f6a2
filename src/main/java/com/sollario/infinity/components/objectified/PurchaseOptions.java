package com.sollario.infinity.components.objectified;

import java.util.ArrayList;

/**
 * Purchase settings of one publication, read from the purchases config.
 */
public class PurchaseOptions {

    public String publicationGuid;
    public String publicationName;
    /**
     * The flags default to false and the lists to null until the config sets them.
     */
    public boolean isFreeAccess;
    public boolean isLoggedIn;
    public String popupViewUrl;
    public ArrayList<String> editions;
    public ArrayList<Subscription> subscriptions;
}
