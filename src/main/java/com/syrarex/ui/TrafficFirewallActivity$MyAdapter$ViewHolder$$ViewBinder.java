/*
 * Fills a row ViewHolder's six view fields from a row view, and clears them again. bind looks up
 * each id in the source through the Finder and then casts the view to the field's declared type
 * with castView. findRequiredView fails, using the given field description, when an id is absent
 * from the source. Each lookup is independent, so their order carries no meaning.
 */
package com.syrarex.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import com.syrarex.R;

public class TrafficFirewallActivity$MyAdapter$ViewHolder$$ViewBinder<T extends TrafficFirewallActivity.MyAdapter.ViewHolder> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_wifi_item, "field 'btn_wifi_item'");
    target.btn_wifi_item = finder.castView(view, R.id.btn_wifi_item, "field 'btn_wifi_item'");
    view = finder.findRequiredView(source, R.id.txv_app_name, "field 'txv_app_name'");
    target.txv_app_name = finder.castView(view, R.id.txv_app_name, "field 'txv_app_name'");
    view = finder.findRequiredView(source, R.id.btn_mobile_item, "field 'btn_mobile_item'");
    target.btn_mobile_item = finder.castView(view, R.id.btn_mobile_item, "field 'btn_mobile_item'");
    view = finder.findRequiredView(source, R.id.progress_item, "field 'progress_item'");
    target.progress_item = finder.castView(view, R.id.progress_item, "field 'progress_item'");
    view = finder.findRequiredView(source, R.id.imgv_app_logo, "field 'imgv_app_logo'");
    target.imgv_app_logo = finder.castView(view, R.id.imgv_app_logo, "field 'imgv_app_logo'");
    view = finder.findRequiredView(source, R.id.txv_value_item, "field 'txv_value_item'");
    target.txv_value_item = finder.castView(view, R.id.txv_value_item, "field 'txv_value_item'");
  }

  /**
   * Dropping all six references means the holder no longer keeps the row's views reachable.
   */
  @Override public void unbind(T target) {
    target.btn_wifi_item = null;
    target.txv_app_name = null;
    target.btn_mobile_item = null;
    target.progress_item = null;
    target.imgv_app_logo = null;
    target.txv_value_item = null;
  }
}
