/*
 * A template for screens: subclasses supply the four hooks, and onCreate calls them in a fixed
 * order, so bound views exist before initView runs.
 */
package com.syrarex.ui;

import android.app.Activity;
import android.os.Bundle;

import butterknife.ButterKnife;

/**
 * Base of the traffic screens: onCreate runs setView (setContentView), binds the @Bind fields,
 * then initView, setListener and initData in that order. The views are unbound after the
 * subclass's onDestroy has used them.
 */
public abstract class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView();
		// Binding must follow setView, since the fields are looked up in the layout it just set;
		// until then they are null.
		ButterKnife.bind(this);
		initView();
		setListener();
		initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ButterKnife.unbind(this);
	}

	public abstract void setView();

	public abstract void initView();

	public abstract void setListener();

	public abstract void initData();
}
