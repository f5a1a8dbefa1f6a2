/*
 * The reader sets the public fields before the pager asks for items, and getItem copies them into
 * each new fragment. A field changed later only reaches fragments created afterwards.
 * instantiateItem and destroyItem keep registeredFragments in step with the fragments the pager
 * holds.
 */
package com.sollario.infinity.reader.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.fragments.DPSFragment;
import com.sollario.infinity.reader.fragments.HorizontalFragment;
import com.sollario.infinity.reader.objectified.ReaderPage;

import java.util.ArrayList;

/**
 * The reader's horizontal pager: one item per page group, a HorizontalFragment (one page column)
 * when single paged or a DPSFragment (a double-page spread) when double paged. The fragments on
 * screen are kept in registeredFragments by position, so the reader can move them up and down.
 */
public class HorizontalAdapter extends FragmentStatePagerAdapter {

	/**
	 * Indexed [group][column][subPage], as EditionParser builds them.
	 */
	public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;
	public String editionGuid, publicationGuid;
	public boolean isDoublePaged;

	public View.OnClickListener pageClickListener, goLeftListener, goRightListener, goUpListener, goDownListener;
	public ViewPager.OnPageChangeListener verticalPageChangeListener;

	public SparseArray<BasicFragment> registeredFragments = new SparseArray<BasicFragment>();

	public HorizontalAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		// A null pageGroups counts as empty, so the pager can be attached before parsing finishes.
		return pageGroups == null ? 0 : pageGroups.size();
	}

	@Override
	public Fragment getItem(int position) {
		// DPSFragment only overrides isDoublePaged, so both kinds take the same fields.
		HorizontalFragment fragment = isDoublePaged ? new DPSFragment() : new HorizontalFragment();
		fragment.pageGroup = pageGroups.get(position);
		fragment.horizontalPosition = position;
		// groupCount decides canGoRight: position 3 of 4 groups gives 3 < 3, so there is no right
		// neighbour.
		fragment.groupCount = getCount();
		fragment.editionGuid = editionGuid;
		fragment.publicationGuid = publicationGuid;
		fragment.pageClickListener = pageClickListener;
		fragment.goLeftListener = goLeftListener;
		fragment.goRightListener = goRightListener;
		fragment.goUpListener = goUpListener;
		fragment.goDownListener = goDownListener;
		fragment.verticalPageChangeListener = verticalPageChangeListener;
		return fragment;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The superclass returns a fragment it already holds without calling getItem, so
		// registering here rather than in getItem covers both cases.
		Object fragment = super.instantiateItem(container, position);
		registeredFragments.put(position, (BasicFragment) fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Dropping the entry keeps registeredFragments limited to the fragments the pager
		// currently holds.
		registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}
}
