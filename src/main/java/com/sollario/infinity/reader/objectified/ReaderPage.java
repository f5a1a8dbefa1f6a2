package com.sollario.infinity.reader.objectified;

/**
 * One page of an edition as listed in the edition pages feed: the page file, its thumbnail and the
 * id of the template laid over it ("0" for none). Held in pageGroups[group][page][subPage], where a
 * page column lists the page and the sub-pages below it.
 */
public class ReaderPage {

	public String pid;
	public int pageNumber;
	public String pdfUrl;
	public String thumbnailUrl;
	/**
	 * Starts at the no-template value "0" rather than null, so an unset page still reads as having
	 * no template.
	 */
	public String viewId = "0";
}
