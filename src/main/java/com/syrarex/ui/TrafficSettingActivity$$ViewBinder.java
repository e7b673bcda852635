/*
 * Connects the eleven view fields of TrafficSettingActivity to the views of its inflated layout,
 * and later lets them go. bind looks up each view by resource id in the given source through the
 * finder and casts it to the field's declared type. unbind sets the same fields back to null, so
 * the activity no longer holds its views. bind must run after the layout exists, and unbind undoes
 * it field for field.
 */
package com.syrarex.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.syrarex.R;

public class TrafficSettingActivity$$ViewBinder<T extends TrafficSettingActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup: each view is found, cast and stored before the next
    // lookup overwrites it.
    View view;
    // Every lookup here is required, so a missing id makes the finder fail with an error that
    // quotes the description string. A new field therefore needs its id present in the layout as
    // well.
    view = finder.findRequiredView(source, R.id.txv_waring_day, "field 'txv_waring_day'");
    target.txv_waring_day = finder.castView(view, R.id.txv_waring_day, "field 'txv_waring_day'");
    view = finder.findRequiredView(source, R.id.btn_traffic_screen_close, "field 'btn_traffic_screen_close'");
    target.btn_traffic_screen_close = finder.castView(view, R.id.btn_traffic_screen_close, "field 'btn_traffic_screen_close'");
    view = finder.findRequiredView(source, R.id.edv_waring_mouth, "field 'edv_waring_mouth'");
    target.edv_waring_mouth = finder.castView(view, R.id.edv_waring_mouth, "field 'edv_waring_mouth'");
    view = finder.findRequiredView(source, R.id.edv_total, "field 'edv_total'");
    target.edv_total = finder.castView(view, R.id.edv_total, "field 'edv_total'");
    view = finder.findRequiredView(source, R.id.btn_traffic_waring, "field 'btn_traffic_waring'");
    target.btn_traffic_waring = finder.castView(view, R.id.btn_traffic_waring, "field 'btn_traffic_waring'");
    view = finder.findRequiredView(source, R.id.btn_connect_close, "field 'btn_connect_close'");
    target.btn_connect_close = finder.castView(view, R.id.btn_connect_close, "field 'btn_connect_close'");
    view = finder.findRequiredView(source, R.id.btn_frequency_check, "field 'btn_frequency_check'");
    target.btn_frequency_check = finder.castView(view, R.id.btn_frequency_check, "field 'btn_frequency_check'");
    view = finder.findRequiredView(source, R.id.btn_operator_info, "field 'btn_operator_info'");
    target.btn_operator_info = finder.castView(view, R.id.btn_operator_info, "field 'btn_operator_info'");
    view = finder.findRequiredView(source, R.id.edv_used, "field 'edv_used'");
    target.edv_used = finder.castView(view, R.id.edv_used, "field 'edv_used'");
    view = finder.findRequiredView(source, R.id.btn_traffic_ctrl, "field 'btn_traffic_ctrl'");
    target.btn_traffic_ctrl = finder.castView(view, R.id.btn_traffic_ctrl, "field 'btn_traffic_ctrl'");
    view = finder.findRequiredView(source, R.id.btn_date, "field 'btn_date'");
    target.btn_date = finder.castView(view, R.id.btn_date, "field 'btn_date'");
  }

  /**
   * Nulls exactly the fields that bind set, so a field added to bind needs a matching line here.
   */
  @Override
  public void unbind(T target) {
    target.txv_waring_day = null;
    target.btn_traffic_screen_close = null;
    target.edv_waring_mouth = null;
    target.edv_total = null;
    target.btn_traffic_waring = null;
    target.btn_connect_close = null;
    target.btn_frequency_check = null;
    target.btn_operator_info = null;
    target.edv_used = null;
    target.btn_traffic_ctrl = null;
    target.btn_date = null;
  }
}
