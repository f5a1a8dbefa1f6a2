package com.sollario.infinity.reader;

import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.readersdkv3.xml.links.PS_Link;

import java.util.ArrayList;

/**
 * Callback interfaces of the edition reader.
 */
public class Listeners {

	public interface TutorialClickListener {
		void toggleVisibility(boolean show);
	}

	/**
	 * Told by the PDF tool manager when the page is zoomed, scrolled or tapped.
	 */
	public interface PDFChangeListener {
		void scaleChange();

		void moved();

		void tapped();
	}

	/**
	 * A thumbnail was tapped: page is the vertical sub-page, pageGroup the thumbnail group.
	 */
	public interface ThumbClickListener {
		/**
		 * page counts the column's sub-pages from 0; pageGroup is the group's position in the
		 * thumbnail strip.
		 */
		void pageClicked(int page, int pageGroup);
	}

	/**
	 * Results of EditionParser, delivered on the main thread.
	 */
	public interface EditionParserListener {
		void failed();

		/**
		 * Indexed [group][column][sub-page]; never null and holds at least one group when called.
		 */
		void editionParsed(ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups);
	}

	/**
	 * The "Interactive" rectangles a page template defines, to be added as links on the page.
	 */
	public interface GetPageLinksListener {
		void gotLinkObjects(ArrayList<PS_Link> links);
	}
}
