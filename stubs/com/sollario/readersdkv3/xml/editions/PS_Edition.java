/*
 * Stand-in for the vendor reader SDK (com.sollario.readersdkv3), which can't be had:
 * one edition of a publication, as listed by the editions feed.
 */
package com.sollario.readersdkv3.xml.editions;

/**
 * An edition: its guid, publication, names, date, page count (as text) and cover image URL.
 */
public class PS_Edition {
	public String editionguid;
	public String pubguid;
	public String name;
	public String pubName;
	public String date;
	public String pages;
	public String url;
}
