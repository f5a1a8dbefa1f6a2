package com.sollario.infinity.reader.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.objectified.ReaderPage;

import java.util.ArrayList;

/**
 * One item of the reader's horizontal pager: a page group whose vertical sub-pages are shown one
 * at a time, each as a VerticalFragment in this fragment's own frame. A single-paged group holds
 * one page column; moveUp, moveDown and moveTo change the sub-page shown and report it to
 * verticalPageChangeListener.
 */
public class HorizontalFragment extends BasicFragment {

	public ArrayList<ArrayList<ReaderPage>> pageGroup;
	public String editionGuid, publicationGuid;
	public int horizontalPosition, groupCount;

	public View.OnClickListener pageClickListener, goLeftListener, goRightListener, goUpListener, goDownListener;
	public ViewPager.OnPageChangeListener verticalPageChangeListener;

	protected int verticalPosition = 0;
	protected FrameLayout frame;
	protected VerticalFragment currentFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fragment manager finds containers by id in the whole activity, so each frame gets
		// an id of its own
		frame = new FrameLayout(inflater.getContext());
		// View.generateViewId needs API level 17.
		frame.setId(View.generateViewId());
		return frame;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// showPage needs the frame from onCreateView, which has run by now.
		showPage();
	}

	@Override
	public void onDestroyView() {
		// Taken out with this page; left in place when the whole activity goes
		try {
			if (isRemoving() && currentFragment != null) {
				// The child manager is the activity's, so without this the page fragment would
				// stay in the activity after this one goes.
				getChildFragmentManager().beginTransaction().remove(currentFragment).commitAllowingStateLoss();
				currentFragment = null;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroyView();
	}

	public void moveUp() {
		moveTo(verticalPosition - 1);
	}

	public void moveDown() {
		moveTo(verticalPosition + 1);
	}

	public void moveTo(int page) {
		try {
			// Moves out of range or to the current sub-page do nothing, so the listener hears only
			// real changes.
			if (page >= 0 && page < getPageCount() && page != verticalPosition) {
				verticalPosition = page;
				showPage();
				if (verticalPageChangeListener != null) {
					// Only onPageSelected is called; the pager's other callbacks never come from
					// here.
					verticalPageChangeListener.onPageSelected(page);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The number of sub-pages, that of the longest column of the group.
	 */
	protected int getPageCount() {
		int count = 0;
		if (pageGroup != null) {
			for (ArrayList<ReaderPage> column : pageGroup) {
				// Double paged, a shorter column leaves its half of the spread out on the lower
				// sub-pages.
				count = Math.max(count, column.size());
			}
		}
		return count;
	}

	protected boolean isDoublePaged() {
		return false;
	}

	/**
	 * Puts the VerticalFragment for verticalPosition into the frame, once the frame exists.
	 */
	protected void showPage() {
		try {
			// Does nothing before onCreateView or while not added; onActivityCreated calls it
			// again once the frame exists.
			if (frame != null && isAdded() && pageGroup != null) {
				currentFragment = makeVerticalFragment(verticalPosition);
				// replace drops the previous page fragment in this frame. State loss is accepted
				// so a move after onSaveInstanceState does not throw.
				getChildFragmentManager().beginTransaction().replace(frame.getId(), currentFragment).commitAllowingStateLoss();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the page fragment for one sub-page: the page files of every column that has that
	 * sub-page, comma separated, and their template ids likewise ("0" when none has one).
	 */
	protected VerticalFragment makeVerticalFragment(int page) {
		String pdfUrl = "", viewId = "", pid = "";
		boolean hasView = false;
		for (ArrayList<ReaderPage> column : pageGroup) {
			if (page < column.size()) {
				ReaderPage readerPage = column.get(page);
				// Left a.pdf with viewId "0" and right b.pdf with viewId "7" give pdfUrl
				// "a.pdf,b.pdf" and viewId "0,7"; had both been "0", viewId would be plain "0".
				String separator = pdfUrl.length() > 0 ? "," : "";
				pdfUrl += separator + readerPage.pdfUrl;
				viewId += separator + readerPage.viewId;
				pid += separator + readerPage.pid;
				// One column with a template keeps the whole joined list; otherwise the page gets
				// just "0".
				hasView |= !"0".equals(readerPage.viewId);
			}
		}

		VerticalFragment fragment = new VerticalFragment();
		fragment.pdfUrl = pdfUrl;
		fragment.viewId = hasView ? viewId : "0";
		fragment.pid = pid;
		fragment.publicationGuid = publicationGuid;
		fragment.editionGuid = editionGuid;
		fragment.isDoublePaged = isDoublePaged();
		fragment.horizontalPosition = horizontalPosition;

		// The first group can't go left, the last can't go right; the first and last sub-page
		// likewise can't go up or down.
		fragment.canGoLeft = horizontalPosition > 0;
		fragment.canGoRight = horizontalPosition < groupCount - 1;
		fragment.canGoUp = page > 0;
		fragment.canGoDown = page < getPageCount() - 1;

		fragment.pageClickListener = pageClickListener;
		fragment.goLeftListener = goLeftListener;
		fragment.goRightListener = goRightListener;
		fragment.goUpListener = goUpListener;
		fragment.goDownListener = goDownListener;
		return fragment;
	}
}
