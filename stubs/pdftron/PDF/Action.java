/*
 * Stand-in for the PDFTron PDF SDK (pdftron.PDF), which can't be had: the action of a link.
 */
package pdftron.PDF;

import pdftron.SDF.Obj;

/**
 * A link action: its type and its dictionary (a URI action holds its address under "URI").
 */
public class Action {

	public static final int e_GoTo = 0;
	public static final int e_URI = 1;

	protected int type;
	protected Obj sdfObj;

	public Action(int type, Obj sdfObj) {
		this.type = type;
		this.sdfObj = sdfObj;
	}

	/**
	 * An action that opens uri.
	 */
	public static Action createURI(String uri) {
		return new Action(e_URI, new Obj().put("URI", new Obj(uri)));
	}

	public int getType() {
		return type;
	}

	public Obj getSDFObj() {
		return sdfObj;
	}
}
