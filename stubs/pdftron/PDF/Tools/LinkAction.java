/*
 * Stand-in for the PDFTron PDF SDK tools (pdftron.PDF.Tools), which can't be had: the tool that
 * follows a tapped link.
 */
package pdftron.PDF.Tools;

import pdftron.PDF.Annots.Link;
import pdftron.PDF.PDFViewCtrl;

/**
 * Made by the tool manager for a tap on a link (mLink). Subclasses follow the link; the stand-in
 * itself does nothing with it.
 */
public class LinkAction {

	protected PDFViewCtrl mPDFView;
	protected int mNextToolMode;
	protected Link mLink;

	public LinkAction(PDFViewCtrl ctrl) {
		mPDFView = ctrl;
	}

	public void onPostSingleTapConfirmed() {
	}
}
