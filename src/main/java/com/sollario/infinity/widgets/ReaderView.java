package com.sollario.infinity.widgets;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.sollario.infinity.reader.fragments.ReaderFragment;

/**
 * The template's reader component (PSLReaderViewController): a FrameLayout holding a
 * ReaderFragment. The fragment exists from construction, so the host can hand it the edition
 * before the view is shown; it is added into this view through the host activity's fragment
 * manager once the view is attached to a window.
 */
public class ReaderView extends FrameLayout {

	public ReaderFragment readerFragment;
	public Bundle readerBundle;
	public String foregroundColour;

	protected boolean fragmentAdded;

	public ReaderView(Context context) {
		super(context);
		init();
	}

	public ReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void init() {
		// The fragment manager looks its container up by id
		setId(generateViewId());
		// The fragment is created before attachment so the host can give it arguments and data
		// before it is shown.
		readerFragment = new ReaderFragment();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		try {
			FragmentActivity activity = getActivity();
			// Added once: the transaction may still be pending when the view is attached again
			if (activity != null && !fragmentAdded) {
				// Allowing state loss lets an attach after onSaveInstanceState go through instead
				// of throwing; such an add may be lost on restore.
				activity.getSupportFragmentManager().beginTransaction().add(getId(), readerFragment).commitAllowingStateLoss();
				// Set on success only, so a failed transaction is tried again on the next attach.
				fragmentAdded = true;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected FragmentActivity getActivity() {
		Context context = getContext();
		// Unwraps wrappers such as ContextThemeWrapper until the activity is found.
		while (context instanceof ContextWrapper) {
			if (context instanceof FragmentActivity) {
				return (FragmentActivity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		// Null when no FragmentActivity is behind the context; the fragment is then never added.
		return null;
	}
}
