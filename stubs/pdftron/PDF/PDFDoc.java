/*
 * Stand-in for the PDFTron PDF SDK (pdftron.PDF), which can't be had: a document opened from a
 * file. Nothing is rendered; only the page count and page size are read from the file.
 */
package pdftron.PDF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens the file it is given: one page for each "/Type /Page" object (at least one), all of the
 * size of the first "/MediaBox" (612 x 792 points when there is none). A missing file throws.
 * A new empty document takes pages and saves them as a PDF of blank pages of their sizes.
 */
public class PDFDoc {

	protected ArrayList<Page> pages = new ArrayList<Page>();

	public PDFDoc() {
	}

	public PDFDoc(String filePath) {
		try {
			String text = new String(Files.readAllBytes(new File(filePath).toPath()), StandardCharsets.ISO_8859_1);
			double width = 612, height = 792;
			Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]").matcher(text);
			if (box.find()) {
				width = Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1));
				height = Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2));
			}
			Matcher page = Pattern.compile("/Type\\s*/Page\\b").matcher(text);
			while (page.find()) {
				pages.add(new Page(width, height));
			}
			if (pages.isEmpty()) {
				pages.add(new Page(width, height));
			}
		} catch (Exception ex) {
			throw new IllegalArgumentException("Cannot open " + filePath, ex);
		}
	}

	public int getPageCount() {
		return pages.size();
	}

	/**
	 * The page with this 1-based number.
	 */
	public Page getPage(int pageNumber) {
		return pages.get(pageNumber - 1);
	}

	/**
	 * Adds a page (its size) at the end.
	 */
	public void addPage(Page page) {
		pages.add(new Page(page.getPageWidth(), page.getPageHeight()));
	}

	/**
	 * Writes the document to path as a PDF of blank pages.
	 */
	public void save(String path) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ArrayList<Integer> offsets = new ArrayList<Integer>();
			StringBuilder kids = new StringBuilder();
			for (int i = 0; i < pages.size(); i++) {
				kids.append(i + 3).append(" 0 R ");
			}
			write(out, "%PDF-1.4\n");
			offsets.add(out.size());
			write(out, "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
			offsets.add(out.size());
			write(out, "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >> endobj\n");
			for (int i = 0; i < pages.size(); i++) {
				offsets.add(out.size());
				write(out, (i + 3) + " 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pages.get(i).getPageWidth() + " "
						+ pages.get(i).getPageHeight() + "] >> endobj\n");
			}
			int xref = out.size();
			write(out, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
			for (int offset : offsets) {
				write(out, String.format("%010d 00000 n \n", offset));
			}
			write(out, "trailer << /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
			Files.write(new File(path).toPath(), out.toByteArray());
		} catch (Exception ex) {
			throw new IllegalStateException("Cannot save " + path, ex);
		}
	}

	protected static void write(ByteArrayOutputStream out, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		out.write(bytes, 0, bytes.length);
	}
}
