/*
 * Stand-in for the PDFTron PDF SDK (pdftron.PDF), which can't be had: one page of a document.
 */
package pdftron.PDF;

import java.util.ArrayList;

import pdftron.PDF.Annots.Link;

/**
 * A page: its size in PDF points and the links placed on it.
 */
public class Page {

	protected double width;
	protected double height;
	/** Links on this page, in page points (origin bottom-left). */
	public ArrayList<Link> links = new ArrayList<Link>();

	public Page(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public double getPageWidth() {
		return width;
	}

	public double getPageHeight() {
		return height;
	}
}
