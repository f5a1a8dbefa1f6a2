/*
 * Stand-in for the PDFTron PDF SDK (pdftron.PDF), which can't be had: a renderer is not rebuilt
 * here. This is its library entry point.
 */
package pdftron.PDF;

import android.content.Context;

/**
 * Library set-up and version. The stand-in needs no resources or licence.
 */
public class PDFNet {

	public static void initialize(Context ctx, int resourceId, String licenseKey) {
	}

	public static double getVersion() {
		return 1.0;
	}
}
