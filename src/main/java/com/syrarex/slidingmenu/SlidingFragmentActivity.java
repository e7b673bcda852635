/*
 * Installs a SlidingMenu as the window's root during onCreate, then sends setContentView and the
 * menu setters into it, so subclass layouts land inside the menu's panels.
 */
package com.syrarex.slidingmenu;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * A FragmentActivity whose window holds a SlidingMenu: the content view set through
 * setContentView slides aside to show the menus. The menus are part of the window, so
 * findViewById (and so the fragment manager) finds the containers inside them.
 */
public class SlidingFragmentActivity extends FragmentActivity {
	private SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		// This must be super.setContentView, because this class's own setContentView(int) forwards
		// to the menu. Subclasses may call setContentView only after super.onCreate; before that,
		// mSlidingMenu is null.
		super.setContentView(mSlidingMenu);
	}

	@Override
	public void setContentView(int layoutResID) {
		mSlidingMenu.setContent(layoutResID);
	}

	/** Sets the primary (left) menu. */
	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.setMenu(layoutResID);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void showSecondaryMenu() {
		mSlidingMenu.showSecondaryMenu();
	}
}
