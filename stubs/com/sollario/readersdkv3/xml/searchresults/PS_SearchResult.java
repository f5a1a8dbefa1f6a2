/*
 * Stand-in for the vendor reader SDK (com.sollario.readersdkv3), which can't be had:
 * one hit of a reader search.
 */
package com.sollario.readersdkv3.xml.searchresults;

/**
 * A search hit: the edition guid, the 1-based page number and a text snippet.
 */
public class PS_SearchResult {
	public String eid;
	public int pnum;
	public String text;
}
