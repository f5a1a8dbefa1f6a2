// Stand-in for the Amazon in-app purchasing SDK: an answer type the observer receives (never sent here).
package com.amazon.inapp.purchasing;

/**
 * Answer type of the purchasing service; the stand-in never sends one.
 */
public class PurchaseUpdatesResponse {
}
