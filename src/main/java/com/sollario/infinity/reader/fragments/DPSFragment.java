package com.sollario.infinity.reader.fragments;

/**
 * A double-page spread: the group's left and right page columns shown side by side, each
 * sub-page as one VerticalFragment that joins the two page files into one spread.
 */
public class DPSFragment extends HorizontalFragment {

	@Override
	protected boolean isDoublePaged() {
		// Passed to each VerticalFragment, which shows the comma-joined files as one spread.
		return true;
	}
}
