/*
 * Connects the thirteen view fields of TrafficManagerActivity to the views in its layout and later
 * releases them. bind resolves each id in the source through the Finder, then casts the found view
 * to the field's declared type. unbind sets the same thirteen fields back to null. The quoted
 * field names match the @Bind fields, so adding or renaming a bound field needs a matching pair of
 * lines in bind and one line in unbind.
 */
package com.syrarex.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.syrarex.R;

public class TrafficManagerActivity$$ViewBinder<T extends com.syrarex.ui.TrafficManagerActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each id is looked up with findRequiredView, so a layout without one of these ids makes the
   * bind fail with the quoted field description instead of leaving that field null. castView then
   * casts to the field type, for example R.id.progress to ProgressView.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_check_traffic, "field 'btn_check_traffic'");
    target.btn_check_traffic = finder.castView(view, R.id.btn_check_traffic, "field 'btn_check_traffic'");
    view = finder.findRequiredView(source, R.id.progress, "field 'progress'");
    target.progress = finder.castView(view, R.id.progress, "field 'progress'");
    view = finder.findRequiredView(source, R.id.txtv_content_day, "field 'txtv_content_day'");
    target.txtv_content_day = finder.castView(view, R.id.txtv_content_day, "field 'txtv_content_day'");
    view = finder.findRequiredView(source, R.id.txv_days_estimate, "field 'txv_days_estimate'");
    target.txv_days_estimate = finder.castView(view, R.id.txv_days_estimate, "field 'txv_days_estimate'");
    view = finder.findRequiredView(source, R.id.txv_surplus, "field 'txv_surplus'");
    target.txv_surplus = finder.castView(view, R.id.txv_surplus, "field 'txv_surplus'");
    view = finder.findRequiredView(source, R.id.view_wave, "field 'view_wave'");
    target.view_wave = finder.castView(view, R.id.view_wave, "field 'view_wave'");
    view = finder.findRequiredView(source, R.id.imgv_check_status, "field 'imgv_check_status'");
    target.imgv_check_status = finder.castView(view, R.id.imgv_check_status, "field 'imgv_check_status'");
    view = finder.findRequiredView(source, R.id.txv_unit_traffic, "field 'txv_unit_traffic'");
    target.txv_unit_traffic = finder.castView(view, R.id.txv_unit_traffic, "field 'txv_unit_traffic'");
    view = finder.findRequiredView(source, R.id.txtv_content_mouth, "field 'txtv_content_mouth'");
    target.txtv_content_mouth = finder.castView(view, R.id.txtv_content_mouth, "field 'txtv_content_mouth'");
    view = finder.findRequiredView(source, R.id.rl_check_succ, "field 'rl_check_succ'");
    target.rl_check_succ = finder.castView(view, R.id.rl_check_succ, "field 'rl_check_succ'");
    view = finder.findRequiredView(source, R.id.txv_total_traffic, "field 'txv_total_traffic'");
    target.txv_total_traffic = finder.castView(view, R.id.txv_total_traffic, "field 'txv_total_traffic'");
    view = finder.findRequiredView(source, R.id.imgv_check_inital, "field 'imgv_check_inital'");
    target.imgv_check_inital = finder.castView(view, R.id.imgv_check_inital, "field 'imgv_check_inital'");
    view = finder.findRequiredView(source, R.id.rl_check_txt, "field 'rl_check_txt'");
    target.rl_check_txt = finder.castView(view, R.id.rl_check_txt, "field 'rl_check_txt'");
  }

  /**
   * Clears exactly the fields that bind set. After this the activity's view fields are null, so no
   * code that reads them may run afterwards.
   */
  @Override public void unbind(T target) {
    target.btn_check_traffic = null;
    target.progress = null;
    target.txtv_content_day = null;
    target.txv_days_estimate = null;
    target.txv_surplus = null;
    target.view_wave = null;
    target.imgv_check_status = null;
    target.txv_unit_traffic = null;
    target.txtv_content_mouth = null;
    target.rl_check_succ = null;
    target.txv_total_traffic = null;
    target.imgv_check_inital = null;
    target.rl_check_txt = null;
  }
}
