package com.sollario.infinity.components.objectified;

/**
 * A timer event and the identifier of the view it fires for.
 */
public class TimeEvent {

    public Event event;
    /**
     * This ties the timer to its view, since the event itself carries no view.
     */
    public String identifier;
    public boolean isRepeating;
}
