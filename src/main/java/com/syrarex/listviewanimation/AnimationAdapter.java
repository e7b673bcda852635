/*
 * Decorates another BaseAdapter. Every data and observer call is forwarded unchanged, and getView
 * adds an entry animation that a subclass supplies through getAnimators. Rows animate only after
 * setAbsListView has been called. Positions animate in increasing order only, tracked by a single
 * high-water mark, so each position animates at most once.
 */
package com.syrarex.listviewanimation;

import android.animation.Animator;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Wraps a list adapter and plays an entry animation on each row the first time its position is
 * shown. Data, observers and change notices all go to the wrapped adapter.
 */
public abstract class AnimationAdapter extends BaseAdapter {
	private final BaseAdapter mDecoratedBaseAdapter;
	private AbsListView mAbsListView;
	/**
	 * Highest position animated so far; starting at -1 lets position 0 animate. Nothing here
	 * resets it, so after notifyDataSetChanged, rows at positions already passed appear without
	 * animation.
	 */
	private int mLastAnimatedPosition = -1;

	public AnimationAdapter(BaseAdapter baseAdapter) {
		mDecoratedBaseAdapter = baseAdapter;
	}

	/** The list the rows belong to; rows are animated only once it is set. */
	public void setAbsListView(AbsListView listView) {
		mAbsListView = listView;
	}

	/** The animators one row plays when it first appears. */
	public abstract Animator[] getAnimators(ViewGroup parent, View view);

	@Override
	public int getCount() {
		return mDecoratedBaseAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mDecoratedBaseAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mDecoratedBaseAdapter.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The wrapped adapter builds or recycles the row, and the animators run on the view it
		// returns, the same one handed back to the list.
		View view = mDecoratedBaseAdapter.getView(position, convertView, parent);
		// Only positions past the mark animate. Scrolling down through rows 0 to 9 animates each
		// row once; scrolling back up to row 3 shows it still. Before setAbsListView no row
		// animates and the mark stays at -1.
		if (mAbsListView != null && position > mLastAnimatedPosition) {
			mLastAnimatedPosition = position;
			for (Animator animator : getAnimators(parent, view)) {
				animator.start();
			}
		}
		return view;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mDecoratedBaseAdapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDecoratedBaseAdapter.unregisterDataSetObserver(observer);
	}

	@Override
	public void notifyDataSetChanged() {
		mDecoratedBaseAdapter.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		mDecoratedBaseAdapter.notifyDataSetInvalidated();
	}
}
