/*
 * Stand-in for the PDFTron PDF SDK (pdftron.SDF), which can't be had: a PDF object, here only a
 * dictionary of named entries or a text string.
 */
package pdftron.SDF;

import java.util.HashMap;

/**
 * A text value, or a dictionary whose entries are found by key.
 */
public class Obj {

	protected String text;
	protected HashMap<String, Obj> entries = new HashMap<String, Obj>();

	public Obj() {
	}

	public Obj(String text) {
		this.text = text;
	}

	public Obj put(String key, Obj value) {
		entries.put(key, value);
		return this;
	}

	/**
	 * The entry under key, or null.
	 */
	public Obj findObj(String key) {
		return entries.get(key);
	}

	public String getAsPDFText() {
		return text;
	}
}
