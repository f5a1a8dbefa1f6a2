/*
 * Adapts the PDF viewer's tool manager for the reader. It hides the built-in page indicator and
 * pan toolbar and swaps in the reader's own link action. It reports scaling, scrolling, double-tap
 * ends and confirmed taps to an optional changeListener. Panning is suppressed while
 * calculatedZoom is at or below 1, and that value is only changed from outside this class.
 */
package com.sollario.infinity.reader.tools;

import android.view.MotionEvent;

import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.fragments.ReaderFragment;

import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Tools.LinkAction;
import pdftron.PDF.Tools.ToolManager;

public class InfinityToolManager extends ToolManager{


	public Listeners.PDFChangeListener changeListener;
	public ReaderFragment readerFragment;
	/**
	 * Starts at 1, so drags are ignored until another class raises it above 1.
	 */
	public double calculatedZoom = 1f;
	public InfinityToolManager(PDFViewCtrl pdfViewCtrl, ReaderFragment _readerFragment){
		this(pdfViewCtrl);
		readerFragment = _readerFragment;
		
	}
	
	public InfinityToolManager(PDFViewCtrl pdfViewCtrl){
		super(pdfViewCtrl);
		this.setBuiltInPageNumberIndicatorVisible(false);	
		this.setBuiltInPanModeToolbarEnable(false);		
	}
	
	@Override
	protected LinkAction getLinkAction() {
	    // A new link action is built on each call and receives readerFragment, which stays null
	    // when the one-argument constructor was used.
	    return new Infinity_LinkAction(getPDFViewCtrl(), readerFragment);
	}
	
	@Override
	public boolean onLongPress(MotionEvent arg0) {
		return false;
	}
	
	@Override
	public boolean onMove(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		// Returning true without calling super consumes the drag, so the page cannot be panned at
		// or below fit zoom.
		if (calculatedZoom <= 1f) return true;
		return super.onMove(arg0, arg1, arg2, arg3);
	}
	
	@Override
	public void onPageTurning(int arg0, int arg1) {
		//Nothing
	}
	
	@Override
	public boolean onScale(float arg0, float arg1) {
		
		if (changeListener != null){
			changeListener.scaleChange();
		}
		
		return super.onScale(arg0, arg1);
	}
	
	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		if (changeListener != null){
			changeListener.moved();
		}
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return super.onSingleTapUp(arg0);
	}
	
	@Override
	public void onPostSingleTapConfirmed() {
		if (changeListener != null){
			changeListener.tapped();
		}
		
		super.onPostSingleTapConfirmed();
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent arg0) {
		return super.onDoubleTap(arg0);
	}
	
	@Override
	public void onDoubleTapEnd(MotionEvent arg0) {
		super.onDoubleTapEnd(arg0);
		
		if (changeListener != null){
			changeListener.scaleChange();
		}
		
	}
}
