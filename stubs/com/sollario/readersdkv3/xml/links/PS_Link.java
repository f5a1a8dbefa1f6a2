/*
 * Stand-in for the vendor reader SDK (com.sollario.readersdkv3), which can't be had:
 * a rectangular link on a PDF page.
 */
package com.sollario.readersdkv3.xml.links;

/**
 * A link: its rectangle (x, y, w, h in template units), target url, description, colour and
 * transparency, the 1-based page it sits on, and whether it is a plain rectangle or a form.
 */
public class PS_Link {
	public double x;
	public double y;
	public double w;
	public double h;
	public String url;
	public String desc;
	public String color;
	public double tran;
	public boolean form;
	public int page;
	public boolean isRect;
}
