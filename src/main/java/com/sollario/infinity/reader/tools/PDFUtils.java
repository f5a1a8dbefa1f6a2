package com.sollario.infinity.reader.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import pdftron.PDF.PDFDoc;

/**
 * PDF file helpers for the reader.
 */
public class PDFUtils {

	/**
	 * Writes a double-page spread to outputPath: the left page, then the right page. Note the
	 * order of the arguments, as VerticalFragment passes them: the RIGHT page's file first, the
	 * LEFT page's file second. With no right page ("", the cover or a last odd page) the left page
	 * alone is the spread, copied to outputPath unless it already is that file.
	 */
	public static void makeDoublePage(String rightPagePdf, String leftPagePdf, String outputPath) throws IOException {
		// An empty string, not null, marks the missing right page; null throws here.
		if (rightPagePdf.equals("")) {
			// Paths are compared as written, not resolved, so the copy is skipped only for the
			// identical path.
			if (!new File(leftPagePdf).equals(new File(outputPath))) {
				Files.copy(new File(leftPagePdf).toPath(), new File(outputPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		else {
			PDFDoc spread = new PDFDoc();
			// Left goes in first so it is page 1, the page Infinity_LinkLoader uses for the left
			// template.
			spread.addPage(new PDFDoc(leftPagePdf).getPage(1));
			spread.addPage(new PDFDoc(rightPagePdf).getPage(1));
			spread.save(outputPath);
		}
	}
}
