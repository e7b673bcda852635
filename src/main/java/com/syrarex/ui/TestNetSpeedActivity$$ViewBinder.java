/*
 * Binds the eight views a TestNetSpeedActivity uses: bind looks each one up by id in the given
 * source, casts it to the field's declared type and stores it on the target, and unbind sets the
 * same eight fields back to null so the activity no longer holds them. Both methods cover the same
 * set of fields, so a field added to one belongs in the other.
 */
package com.syrarex.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.syrarex.R;

public class TestNetSpeedActivity$$ViewBinder<T extends TestNetSpeedActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.midspeed, "field 'midspeed'");
    target.midspeed = finder.castView(view, R.id.midspeed, "field 'midspeed'");
    view = finder.findRequiredView(source, R.id.rl_test_net_speed, "field 'rl_test_net_speed'");
    // rl_test_net_speed is declared as a plain View, so the found view is stored without a cast.
    target.rl_test_net_speed = view;
    view = finder.findRequiredView(source, R.id.btn_cancel_test, "field 'btn_cancel_test'");
    target.btn_cancel_test = finder.castView(view, R.id.btn_cancel_test, "field 'btn_cancel_test'");
    view = finder.findRequiredView(source, R.id.wait_text, "field 'wait_text'");
    target.wait_text = finder.castView(view, R.id.wait_text, "field 'wait_text'");
    view = finder.findRequiredView(source, R.id.btn_start_test, "field 'btn_start_test'");
    target.btn_start_test = finder.castView(view, R.id.btn_start_test, "field 'btn_start_test'");
    view = finder.findRequiredView(source, R.id.dialv_test_netspeed, "field 'dialv_test_netspeed'");
    target.dialv_test_netspeed = finder.castView(view, R.id.dialv_test_netspeed, "field 'dialv_test_netspeed'");
    // The view with id maxspeed goes into the field maxspeedresult; the quoted text names the
    // field, not the id.
    view = finder.findRequiredView(source, R.id.maxspeed, "field 'maxspeedresult'");
    target.maxspeedresult = finder.castView(view, R.id.maxspeed, "field 'maxspeedresult'");
    view = finder.findRequiredView(source, R.id.net_type, "field 'net_type'");
    target.net_type = finder.castView(view, R.id.net_type, "field 'net_type'");
  }

  @Override public void unbind(T target) {
    target.midspeed = null;
    target.rl_test_net_speed = null;
    target.btn_cancel_test = null;
    target.wait_text = null;
    target.btn_start_test = null;
    target.dialv_test_netspeed = null;
    target.maxspeedresult = null;
    target.net_type = null;
  }
}
