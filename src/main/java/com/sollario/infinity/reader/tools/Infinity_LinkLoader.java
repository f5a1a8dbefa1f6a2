package com.sollario.infinity.reader.tools;

import android.content.Context;

import com.sollario.readersdkv3.activities.sections.reader.V3_PDFViewCtrl;
import com.sollario.readersdkv3.xml.links.PS_Link;

import java.util.ArrayList;

import pdftron.PDF.Action;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Page;
import pdftron.PDF.Annots.Link;

/**
 * Puts a page template's "Interactive" rectangles on the loaded page as URI links. The rectangles
 * are in page points measured from the top left (the template is sized to the page), PDF links
 * from the bottom left. In a spread the left template's links go on page 1, the right one's on
 * page 2. The caller redraws the view afterwards.
 */
public class Infinity_LinkLoader {

	protected ArrayList<PS_Link> links;
	protected V3_PDFViewCtrl pdfView;

	public Infinity_LinkLoader(Context context, ArrayList<PS_Link> links, V3_PDFViewCtrl pdfView) {
		this.links = links;
		this.pdfView = pdfView;
	}

	public void processPage(boolean isLeft) {
		try {
			PDFDoc doc = pdfView.getDoc();
			// Only pages 1 and 2 are ever addressed. A right-side call on a one-page document adds
			// nothing.
			int pageNumber = isLeft ? 1 : 2;
			if (doc != null && pageNumber <= doc.getPageCount()) {
				Page page = doc.getPage(pageNumber);
				for (PS_Link link : links) {
					// Entries that are not rectangles, or that have no url, are skipped.
					if (link.isRect && link.url != null) {
						// Flips y from top-left to bottom-left. With page height 800, y 100 and h
						// 50, the link spans 650 to 700.
						double top = page.getPageHeight() - link.y;
						page.links.add(new Link(link.x, top - link.h, link.x + link.w, top, Action.createURI(link.url)));
					}
				}
			}
		}
		catch (Exception ex) {
			// A failure stops the remaining links; links already added stay on the page.
			ex.printStackTrace();
		}
	}

	public void destroy() {
		links = null;
		pdfView = null;
	}
}
