package com.sollario.infinity.components.objectified;

/**
 * One subscription of a publication: whether it gives access, whether it covers the archive, and
 * its period.
 */
public class Subscription {

    public boolean access;
    public boolean archive;
    /**
     * Dates are kept as the text that was read, so comparing them needs parsing.
     */
    public String startDate;
    public String endDate;
}
