/*
 * Fills and clears the five view fields of MenuRightFragment's adapter ViewHolder. bind looks up
 * each id in the source, and unbind sets each field back to null.
 */
package com.syrarex;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Binds the views of the adapter's ViewHolder in MenuRightFragment for ButterKnife.
 */
public class MenuRightFragment$MyAdapter$ViewHolder$$ViewBinder<T extends com.syrarex.MenuRightFragment.MyAdapter.ViewHolder>
		implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView throws, using the given field description, if an id is missing from the row
   * layout; castView then casts the view to the field's type.
   */
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    target.txv_time = finder.castView(finder.findRequiredView(source, R.id.txv_time, "field 'txv_time'"), R.id.txv_time, "field 'txv_time'");
    target.txv_content = finder.castView(finder.findRequiredView(source, R.id.txv_content, "field 'txv_content'"), R.id.txv_content, "field 'txv_content'");
    target.txv_title = finder.castView(finder.findRequiredView(source, R.id.txv_title, "field 'txv_title'"), R.id.txv_title, "field 'txv_title'");
    target.rl_content = finder.castView(finder.findRequiredView(source, R.id.rl_content, "field 'rl_content'"), R.id.rl_content, "field 'rl_content'");
    target.imgv_logo = finder.castView(finder.findRequiredView(source, R.id.imgv_logo, "field 'imgv_logo'"), R.id.imgv_logo, "field 'imgv_logo'");
  }

  /**
   * Clears the references so the holder no longer keeps the row's views.
   */
  @Override public void unbind(T target) {
    target.txv_time = null;
    target.txv_content = null;
    target.txv_title = null;
    target.rl_content = null;
    target.imgv_logo = null;
  }
}
