/*
 * Binds the activity's six Button fields to views looked up by resource id, and clears those
 * fields again on unbind.
 */
package com.syrarex.ui;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.syrarex.R;

// Generated code from Butter Knife. Do not modify!
public class OperatorInfoActivity$$ViewBinder<T extends com.syrarex.ui.OperatorInfoActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each view is looked up as required, so a layout lacking one of these ids fails the bind. The
   * quoted field name only labels that failure, and castView converts the found View to the
   * field's Button type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_city, "field 'btn_city'");
    target.btn_city = finder.castView(view, R.id.btn_city, "field 'btn_city'");
    view = finder.findRequiredView(source, R.id.btn_operator, "field 'btn_operator'");
    target.btn_operator = finder.castView(view, R.id.btn_operator, "field 'btn_operator'");
    view = finder.findRequiredView(source, R.id.btn_save, "field 'btn_save'");
    target.btn_save = finder.castView(view, R.id.btn_save, "field 'btn_save'");
    view = finder.findRequiredView(source, R.id.btn_province, "field 'btn_province'");
    target.btn_province = finder.castView(view, R.id.btn_province, "field 'btn_province'");
    view = finder.findRequiredView(source, R.id.btn_day_final, "field 'btn_day_final'");
    target.btn_day_final = finder.castView(view, R.id.btn_day_final, "field 'btn_day_final'");
    view = finder.findRequiredView(source, R.id.btn_brand, "field 'btn_brand'");
    target.btn_brand = finder.castView(view, R.id.btn_brand, "field 'btn_brand'");
  }

  /**
   * Drops every view reference set by bind, so the activity no longer holds the views once it is
   * unbound.
   */
  @Override public void unbind(T target) {
    target.btn_city = null;
    target.btn_operator = null;
    target.btn_save = null;
    target.btn_province = null;
    target.btn_day_final = null;
    target.btn_brand = null;
  }
}
