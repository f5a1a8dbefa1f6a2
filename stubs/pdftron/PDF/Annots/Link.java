/*
 * Stand-in for the PDFTron PDF SDK (pdftron.PDF.Annots), which can't be had: a link annotation.
 */
package pdftron.PDF.Annots;

import pdftron.PDF.Action;

/**
 * A link: a rectangle in page points (x1, y1) - (x2, y2), origin bottom-left, and its action.
 */
public class Link {

	public double x1;
	public double y1;
	public double x2;
	public double y2;
	protected Action action;

	public Link(double x1, double y1, double x2, double y2, Action action) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.action = action;
	}

	public Action getAction() {
		return action;
	}
}
