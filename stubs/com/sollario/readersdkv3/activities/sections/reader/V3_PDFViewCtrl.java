/*
 * Stand-in for the vendor reader SDK (com.sollario.readersdkv3), which can't be had:
 * the reader's PDF view.
 */
package com.sollario.readersdkv3.activities.sections.reader;

import android.content.Context;
import android.util.AttributeSet;

import pdftron.PDF.PDFViewCtrl;

/**
 * The reader's PDF view; everything comes from PDFViewCtrl.
 */
public class V3_PDFViewCtrl extends PDFViewCtrl {

	public V3_PDFViewCtrl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
