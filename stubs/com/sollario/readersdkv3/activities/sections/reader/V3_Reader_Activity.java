/*
 * Stand-in for the vendor reader SDK (com.sollario.readersdkv3), which can't be had:
 * the SDK's own reader screen.
 */
package com.sollario.readersdkv3.activities.sections.reader;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;
import java.util.Arrays;

import pdftron.PDF.PDFDoc;

/**
 * Shows the first downloaded page file of the edition named in the "readerBundle" extra
 * (keys pubGuid and eGuid) from getFilesDir()/pdfs/&lt;pubGuid&gt;/&lt;eGuid&gt;/.
 */
public class V3_Reader_Activity extends Activity {

	protected V3_PDFViewCtrl pdfView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pdfView = new V3_PDFViewCtrl(this, null);
		setContentView(pdfView);
		try {
			Bundle bundle = getIntent().getBundleExtra("readerBundle");
			File folder = new File(getFilesDir(), "pdfs/" + bundle.getString("pubGuid") + "/" + bundle.getString("eGuid"));
			File[] files = folder.listFiles();
			if (files != null && files.length > 0) {
				Arrays.sort(files);
				pdfView.setDoc(new PDFDoc(files[0].getPath()));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
