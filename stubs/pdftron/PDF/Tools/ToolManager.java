/*
 * Stand-in for the PDFTron PDF SDK tools (pdftron.PDF.Tools), which can't be had: the handler of
 * the view control's gestures.
 */
package pdftron.PDF.Tools;

import android.view.MotionEvent;

import pdftron.PDF.Annots.Link;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;

/**
 * Receives the view control's gestures. A confirmed single tap on a link of the document hands the
 * link to a new LinkAction (getLinkAction()). The other gestures are left to subclasses: the
 * stand-in neither pans nor zooms.
 */
public class ToolManager {

	protected PDFViewCtrl pdfViewCtrl;
	protected float lastTapX;
	protected float lastTapY;

	public ToolManager(PDFViewCtrl ctrl) {
		pdfViewCtrl = ctrl;
	}

	public PDFViewCtrl getPDFViewCtrl() {
		return pdfViewCtrl;
	}

	/** The stand-in draws no page number indicator or pan toolbar. */
	public void setBuiltInPageNumberIndicatorVisible(boolean visible) {
	}

	public void setBuiltInPanModeToolbarEnable(boolean enable) {
	}

	protected LinkAction getLinkAction() {
		return new LinkAction(pdfViewCtrl);
	}

	public boolean onSingleTapUp(MotionEvent e) {
		lastTapX = e.getX();
		lastTapY = e.getY();
		return false;
	}

	/**
	 * Follows the link under the last tap, if there is one.
	 */
	public void onPostSingleTapConfirmed() {
		Link link = findLink(lastTapX, lastTapY);
		if (link != null) {
			LinkAction linkAction = getLinkAction();
			linkAction.mLink = link;
			linkAction.onPostSingleTapConfirmed();
		}
	}

	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	public void onDoubleTapEnd(MotionEvent e) {
	}

	public boolean onLongPress(MotionEvent e) {
		return false;
	}

	public boolean onMove(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public boolean onScale(float x, float y) {
		return false;
	}

	public void onScrollChanged(int l, int t, int oldl, int oldt) {
	}

	public void onPageTurning(int oldPage, int newPage) {
	}

	/**
	 * The link of any page whose rectangle, on screen, holds (x, y); or null.
	 */
	protected Link findLink(float x, float y) {
		PDFDoc doc = pdfViewCtrl.getDoc();
		if (doc == null) {
			return null;
		}
		for (int i = 1; i <= doc.getPageCount(); i++) {
			for (Link link : doc.getPage(i).links) {
				double[] a = pdfViewCtrl.convPagePtToScreenPt(link.x1, link.y1, i);
				double[] b = pdfViewCtrl.convPagePtToScreenPt(link.x2, link.y2, i);
				if (x >= Math.min(a[0], b[0]) && x <= Math.max(a[0], b[0]) && y >= Math.min(a[1], b[1]) && y <= Math.max(a[1], b[1])) {
					return link;
				}
			}
		}
		return null;
	}
}
