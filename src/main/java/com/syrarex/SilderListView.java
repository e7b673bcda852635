/*
 * Adds a 50dp text header, hidden by a negative top padding. The pull state machine runs in
 * onTouchEvent and the static whenMove: DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING.
 * Each new list becomes sList and resets the shared state, so static calls reach only the newest
 * list. Touches go to the pull logic first, then to the row last pressed, then to ListView. A
 * refresh stays REFRESHING until onRefreshComplete.
 */
package com.syrarex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The order list: pulled down at its top it refreshes (a header tells the pull state), and its
 * rows (SliderView) slide open to show their close/delete button. The pull state is kept in
 * static fields, which OrderDetail's touch listener drives too, for the list on screen.
 * DeleteNum is the adapter position of the row last touched: the row a delete button acts on.
 */
public class SilderListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/** Values of state. */
	public static final int DONE = 0;
	public static final int PULL_TO_REFRESH = 1;
	public static final int RELEASE_TO_REFRESH = 2;
	public static final int REFRESHING = 3;

	/** Finger travel per pixel of header pulled into view. */
	private static final int RATIO = 3;

	/**
	 * Counted without the header, so 0 is the first data row.
	 */
	public static int DeleteNum = 0;
	/**
	 * Copied from onScroll; 0 means the header row is the first visible one, the condition for a
	 * pull to start.
	 */
	public static int firstVisibleItem = 0;
	public static boolean isRecorded = false;
	public static int startY = 0;
	public static int state = DONE;

	/** The list on screen, that the static calls act on. */
	private static SilderListView sList = null;

	private TextView mHeader;
	private int mHeaderHeight;
	private OnRefreshListener mRefreshListener;
	private SliderView mFocusedItemView;

	public SilderListView(Context context) {
		super(context);
		init(context);
	}

	public SilderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SilderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// 50dp in pixels: at density 2 the header is 100 pixels high.
		mHeaderHeight = Math.round(50 * getResources().getDisplayMetrics().density);
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setHeight(mHeaderHeight);
		LinearLayout headerLayout = new LinearLayout(context);
		headerLayout.addView(mHeader, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, mHeaderHeight));
		// Passed as not selectable, so tapping the header does nothing.
		addHeaderView(headerLayout, null, false);
		setOnScrollListener(this);
		sList = this;
		state = DONE;
		isRecorded = false;
		showState();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	/** Ends a refresh: the header goes back out of sight. */
	public void onRefreshComplete() {
		state = DONE;
		showState();
	}

	private void showState() {
		switch (state) {
		case PULL_TO_REFRESH:
			mHeader.setText("下拉刷新");
			break;
		case RELEASE_TO_REFRESH:
			mHeader.setText("松开刷新");
			break;
		case REFRESHING:
			mHeader.setText("正在刷新...");
			// Zero padding shows the whole header while the refresh runs.
			mHeader.setPadding(0, 0, 0, 0);
			break;
		default:
			mHeader.setText("下拉刷新");
			// A top padding of minus the height pushes the header out of sight.
			mHeader.setPadding(0, -mHeaderHeight, 0, 0);
			break;
		}
	}

	public static void refreshHeaderViewByState() {
		if (sList != null) {
			sList.showState();
		}
	}

	/** Hands a finished pull to the list's refresh listener. */
	public static void onRefresh() {
		if (sList != null && sList.mRefreshListener != null) {
			sList.mRefreshListener.onRefresh();
		}
	}

	/** A move while pulling: the header follows the finger, and state tells whether a release refreshes. */
	public static void whenMove(MotionEvent event) {
		int y = (int) event.getY();
		// A gesture that reaches the top without a down there takes this move's point as the
		// start.
		if (!isRecorded && firstVisibleItem == 0) {
			isRecorded = true;
			startY = y;
		}
		// No pull effect while a refresh runs, nor before a start point has been taken at the top.
		if (sList == null || !isRecorded || state == REFRESHING) {
			return;
		}
		// Example with a 150px header: 300px down gives 100, still pulling; 450px gives 150, and a
		// release would refresh.
		int pulled = (y - startY) / RATIO;
		if (pulled <= 0) {
			state = DONE;
		} else if (pulled < sList.mHeaderHeight) {
			state = PULL_TO_REFRESH;
		} else {
			state = RELEASE_TO_REFRESH;
		}
		sList.showState();
		if (state != DONE) {
			// The padding goes from minus the height up to 0 and beyond as the pull grows, so the
			// header slides in with the finger.
			sList.mHeader.setPadding(0, pulled - sList.mHeaderHeight, 0, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			// A touch on the header or between rows leaves DeleteNum as it was.
			if (position != INVALID_POSITION && position >= getHeaderViewsCount()) {
				DeleteNum = position - getHeaderViewsCount();
				// getChildAt counts from the first visible row, hence the subtraction.
				View row = getChildAt(position - getFirstVisiblePosition());
				if (row instanceof SliderView) {
					if (mFocusedItemView != null && mFocusedItemView != row) {
						// Pressing another row closes the one opened before.
						mFocusedItemView.shrink();
					}
					mFocusedItemView = (SliderView) row;
				}
			}
			if (firstVisibleItem == 0) {
				isRecorded = true;
				startY = (int) ev.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			whenMove(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A short pull snaps back; only a pull past the header height starts a refresh.
			if (state == PULL_TO_REFRESH) {
				state = DONE;
				showState();
			} else if (state == RELEASE_TO_REFRESH) {
				state = REFRESHING;
				showState();
				onRefresh();
			}
			// Cleared so the next gesture takes a new start point.
			isRecorded = false;
			break;
		}
		if (mFocusedItemView != null) {
			// The pressed row gets every event too, so it can slide open or shut with the finger.
			mFocusedItemView.onRequireTouchEvent(ev);
		}
		// ListView still handles scrolling and clicks after the pull logic.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScroll(AbsListView view, int first, int visibleItemCount, int totalItemCount) {
		firstVisibleItem = first;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
