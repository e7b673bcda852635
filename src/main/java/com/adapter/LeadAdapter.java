/*
 * Serves a fixed list of pre-built views as pager pages. The page object is the View itself, which
 * is why isViewFromObject compares identity.
 */
package com.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter over ready-made page views: page i is views.get(i).
 */
public class LeadAdapter extends PagerAdapter {
	private List<View> mViews;

	public LeadAdapter(List<View> views) {
		this.mViews = views;
	}

	@Override
	public int getCount() {
		return mViews == null ? 0 : mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = mViews.get(position);
		// A page still attached to a parent is not added again, since addView throws for a child
		// that already has one.
		if (page.getParent() == null) {
			container.addView(page);
		}
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
