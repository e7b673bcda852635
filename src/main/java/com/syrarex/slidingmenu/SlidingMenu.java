/*
 * Stacks three FrameLayouts: the primary menu, the secondary menu, and the content drawn on top.
 * It moves them only through translationX, never by laying them out again. A single float,
 * mOffset, drives everything: slideTo animates it toward target times the menu width, a drag
 * changes it directly, and setOffset applies it to the children's translations and visibility.
 * Drawing turns the same offset into a fraction open, which feeds the canvas transformers and a
 * fading shade over the menus. mTarget records the settled state, which onLayout restores.
 */
package com.syrarex.slidingmenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A sliding menu on each side of the content. The content (above) slides aside to show the
 * primary menu (behind, on the left) or the secondary menu (on the right). Each menu is as wide
 * as the screen less the behind offset.
 */
public class SlidingMenu extends ViewGroup {
	/**
	 * Values for setMode, naming the side or sides that may open. In RIGHT mode, a request for the
	 * primary menu is mapped to the right side in slideTo.
	 */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	/**
	 * With MARGIN, a closed menu can be dragged open only from the outer tenth of the width at
	 * either edge. FULLSCREEN allows a drag anywhere. NONE blocks dragging while the menus are
	 * closed, but an open menu can still be dragged shut.
	 */
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	/** Draws on a menu while it slides; percentOpen runs from 0 (closed) to 1 (open). */
	public interface CanvasTransformer {
		void transformCanvas(Canvas canvas, float percentOpen);
	}

	/** Told when the user starts dragging a menu: mode 0 for the primary, 1 for the secondary. */
	public interface OnDragingListener {
		void onDraging(int mode);
	}

	private final FrameLayout mBehind;
	private final FrameLayout mSecondary;
	private final FrameLayout mAbove;

	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private boolean mFadeEnabled = false;
	/**
	 * Shade alpha fraction over a closed menu: at percent open 0 the alpha is 0.33 × 255, and it
	 * falls to 0 when the menu is fully open.
	 */
	private float mFadeDegree = 0.33f;
	private int mBehindOffset = 0;
	/**
	 * Parallax factor: a menu trails behind the content by this fraction of the part of it still
	 * hidden.
	 */
	private float mBehindScrollScale = 0.33f;
	private CanvasTransformer mBehindTransformer;
	private CanvasTransformer mAboveTransformer;
	private OnDragingListener mDragingListener;

	/** Where the content stands: >0 primary menu showing, <0 secondary menu showing. */
	private float mOffset = 0;
	/** The state the menu is in or is going to: 0 content, 1 primary, -1 secondary. */
	private int mTarget = 0;
	/**
	 * At most one slide runs at a time; it is cancelled before a new slide or a drag takes over
	 * the offset.
	 */
	private ValueAnimator mAnimator;

	private final int mTouchSlop;
	/**
	 * Touch positions in this view's coordinates. mDownX and mDownY are fixed at ACTION_DOWN;
	 * mLastX follows each move so drag deltas add up.
	 */
	private float mDownX, mDownY, mLastX;
	private boolean mDragging;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mBehind = new FrameLayout(context);
		mSecondary = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		// The order of addView is the drawing order, so the content, added last, covers both
		// menus.
		addView(mBehind);
		addView(mSecondary);
		addView(mAbove);
		// Menus start hidden; after this only setOffset changes their visibility, by the sign of
		// the offset.
		mBehind.setVisibility(View.INVISIBLE);
		mSecondary.setVisibility(View.INVISIBLE);
	}

	public void setContent(int layoutRes) {
		mAbove.removeAllViews();
		// Inflating with attachToRoot false gives the view FrameLayout params from mAbove without
		// attaching it twice; removeAllViews first makes this a replacement.
		mAbove.addView(LayoutInflater.from(getContext()).inflate(layoutRes, mAbove, false));
	}

	public void setMenu(int layoutRes) {
		mBehind.removeAllViews();
		mBehind.addView(LayoutInflater.from(getContext()).inflate(layoutRes, mBehind, false));
	}

	public void setSecondaryMenu(int layoutRes) {
		mSecondary.removeAllViews();
		mSecondary.addView(LayoutInflater.from(getContext()).inflate(layoutRes, mSecondary, false));
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setBehindOffset(int px) {
		// The menu width depends on this offset, so a new layout is requested; onLayout then
		// re-applies the settled offset at the new width.
		mBehindOffset = px;
		requestLayout();
	}

	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
	}

	public void setBehindCanvasTransformer(CanvasTransformer t) {
		mBehindTransformer = t;
	}

	public void setAboveCanvasTransformer(CanvasTransformer t) {
		mAboveTransformer = t;
	}

	public void setOnDragingListener(OnDragingListener l) {
		mDragingListener = l;
	}

	public void showMenu() {
		slideTo(1);
	}

	public void showSecondaryMenu() {
		// In LEFT mode there is no right menu, so this opens the primary menu (1). RIGHT and
		// LEFT_RIGHT open the right side (-1).
		slideTo(mMode == LEFT ? 1 : -1);
	}

	public void showContent() {
		slideTo(0);
	}

	/** Shows the content if either menu is showing, otherwise the primary menu. */
	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	public boolean isMenuShowing() {
		// This reads the target, not the offset, so it turns true as soon as an opening slide
		// starts and false as soon as a closing slide starts.
		return mTarget != 0;
	}

	private int menuWidth() {
		// For example, a width of 1080 with a behind offset of 200 gives a 880 px menu; an offset
		// larger than the width clamps to 0.
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private void slideTo(int target) {
		// With only a right menu, a request for the primary side means the right side.
		if (target == 1 && mMode == RIGHT) target = -1;
		mTarget = target;
		// Cancelling first stops an older slide from writing the offset over the new one.
		if (mAnimator != null) mAnimator.cancel();
		float end = target * menuWidth();
		// Before the first layout the width is 0 and the end is 0, so the offset jumps there
		// directly; onLayout later sets mTarget times the real menu width.
		if (getWidth() == 0) {
			setOffset(end);
			return;
		}
		// The slide starts from the current offset, so an interrupted slide or a released drag
		// continues from where the content stands.
		mAnimator = ValueAnimator.ofFloat(mOffset, end);
		mAnimator.setDuration(250);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				setOffset((Float) a.getAnimatedValue());
			}
		});
		mAnimator.start();
	}

	private void setOffset(float offset) {
		mOffset = offset;
		int w = menuWidth();
		mAbove.setTranslationX(offset);
		mBehind.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
		mSecondary.setVisibility(offset < 0 ? View.VISIBLE : View.INVISIBLE);
		// hidden is how much of the menu the content still covers. With w 800 and offset 200,
		// hidden is 600, and at scale 0.33 the primary menu sits 198 px further left. At full
		// open, hidden is 0 and both menus rest at translation 0.
		float hidden = w - Math.abs(offset);
		mBehind.setTranslationX(-hidden * mBehindScrollScale);
		mSecondary.setTranslationX(hidden * mBehindScrollScale);
		invalidate();
	}

	private float percentOpen() {
		int w = menuWidth();
		// A zero width returns 0 instead of dividing by zero; dragging past w can't exceed 1
		// because of the clamp.
		return w == 0 ? 0 : Math.min(1f, Math.abs(mOffset) / w);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize takes the spec's size for AT_MOST and EXACTLY and falls back to 0 when
		// UNSPECIFIED.
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		// This is the same formula as menuWidth, but applied to the width just measured, since
		// getWidth still holds the old size here.
		int menuW = Math.max(0, width - mBehindOffset);
		int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		mBehind.measure(MeasureSpec.makeMeasureSpec(menuW, MeasureSpec.EXACTLY), h);
		mSecondary.measure(MeasureSpec.makeMeasureSpec(menuW, MeasureSpec.EXACTLY), h);
		mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int menuW = Math.max(0, width - mBehindOffset);
		mBehind.layout(0, 0, menuW, height);
		// The secondary menu is pinned to the right edge, so both menus stay the same width and
		// mirror each other.
		mSecondary.layout(width - menuW, 0, width, height);
		mAbove.layout(0, 0, width, height);
		// After a size change, the settled state is re-applied at the new menu width, unless a
		// drag or a running slide owns the offset.
		if (!mDragging && (mAnimator == null || !mAnimator.isRunning())) {
			setOffset(mTarget * menuW);
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		float percent = percentOpen();
		// The content gets only its transformer, never the shade, and is always drawn.
		if (child == mAbove) {
			if (mAboveTransformer != null) {
				canvas.save();
				mAboveTransformer.transformCanvas(canvas, percent);
				boolean r = super.drawChild(canvas, child, drawingTime);
				canvas.restore();
				return r;
			}
			return super.drawChild(canvas, child, drawingTime);
		}
		// A menu made INVISIBLE by setOffset is skipped entirely, so no transformer or shade is
		// drawn for it.
		if (child.getVisibility() != View.VISIBLE) {
			return false;
		}
		canvas.save();
		if (mBehindTransformer != null) {
			mBehindTransformer.transformCanvas(canvas, percent);
		}
		boolean r = super.drawChild(canvas, child, drawingTime);
		canvas.restore();
		if (mFadeEnabled) {
			// For example, a degree of 0.33 at half open gives (int)(0.33 × 255 × 0.5), which is
			// 42.
			int alpha = (int) (mFadeDegree * 255 * (1 - percent));
			if (alpha > 0) {
				canvas.save();
				// The clip uses the child's translated bounds, so the shade covers only the menu
				// where it is drawn now.
				canvas.clipRect(child.getLeft() + child.getTranslationX(), child.getTop(),
						child.getRight() + child.getTranslationX(), child.getBottom());
				// Shifting alpha into the top byte gives black at that alpha.
				canvas.drawColor(alpha << 24);
				canvas.restore();
			}
		}
		return r;
	}

	/**
	 * The sign of an offset or drag picks the side; a zero offset is always allowed.
	 */
	private boolean canOpen(float offset) {
		if (offset > 0) return mMode == LEFT || mMode == LEFT_RIGHT;
		if (offset < 0) return mMode == RIGHT || mMode == LEFT_RIGHT;
		return true;
	}

	/** True when the point lies on the part of the content left in view by an open menu. */
	private boolean onContent(float x) {
		// The content's bounds are shifted by its translation, so this is where the content is
		// drawn now, not where it was laid out.
		return x >= mAbove.getLeft() + mAbove.getTranslationX()
				&& x <= mAbove.getRight() + mAbove.getTranslationX();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			// a touch on the content beside an open menu closes the menu
			return isMenuShowing() && onContent(ev.getX());
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			float dy = ev.getY() - mDownY;
			// For example, with a width of 1080 the margin is 108 px: a touch down at x 50 or x
			// 1000 qualifies, but x 500 does not.
			boolean allowed = isMenuShowing() || mTouchModeAbove == TOUCHMODE_FULLSCREEN
					|| (mTouchModeAbove == TOUCHMODE_MARGIN && Math.min(mDownX, getWidth() - mDownX) < getWidth() / 10f);
			// The move must pass the slop, be more horizontal than vertical, and, while the menus
			// are closed, head toward a side the mode allows.
			if (allowed && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)
					&& (isMenuShowing() || canOpen(dx))) {
				startDrag(ev.getX());
				return true;
			}
			return false;
		default:
			// For UP, CANCEL and other actions, the events are kept once a drag has begun.
			return mDragging;
		}
	}

	private void startDrag(float x) {
		mDragging = true;
		mLastX = x;
		if (mAnimator != null) mAnimator.cancel();
		if (mDragingListener != null) {
			// A negative offset means the secondary menu is already out. At zero, a move to the
			// left (x below mDownX) is pulling the secondary menu in.
			boolean secondary = mOffset < 0 || (mOffset == 0 && x < mDownX);
			mDragingListener.onDraging(secondary ? 1 : 0);
		}
		// Stops parent views such as scrolling containers from taking over the gesture.
		getParent().requestDisallowInterceptTouchEvent(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			// Returning true on DOWN keeps the stream of events coming here when no child consumed
			// the touch.
			return true;
		case MotionEvent.ACTION_MOVE:
			// Drags also start here, for streams that reached this view directly rather than
			// through interception.
			if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				startDrag(ev.getX());
			}
			if (mDragging) {
				float next = mOffset + ev.getX() - mLastX;
				int w = menuWidth();
				// Clamped to the sides the mode allows. In LEFT mode with w 800 the range is 0 to
				// 800, so a drag past either end stops there.
				next = Math.max(canOpen(-1) ? -w : 0, Math.min(canOpen(1) ? w : 0, next));
				mLastX = ev.getX();
				setOffset(next);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				float half = menuWidth() / 2f;
				// The menu settles on the side the offset passed half of. With w 800, an offset of
				// 450 opens the primary menu, -300 goes back to the content, and -500 opens the
				// secondary menu.
				slideTo(mOffset > half ? 1 : (mOffset < -half ? -1 : 0));
			} else if (isMenuShowing() && onContent(ev.getX())) {
				showContent();
			}
			return true;
		}
		return true;
	}
}
