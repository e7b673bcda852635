/*
 * Connects TrafficFirewallActivity's listv_firewall field to the view with that id. bind finds the
 * required view in the source and casts it into the field, and unbind sets the field back to null.
 */
package com.syrarex.ui;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import com.syrarex.R;

public class TrafficFirewallActivity$$ViewBinder<T extends TrafficFirewallActivity> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.listv_firewall, "field 'listv_firewall'");
    target.listv_firewall = finder.castView(view, R.id.listv_firewall, "field 'listv_firewall'");
  }

  @Override public void unbind(T target) {
    target.listv_firewall = null;
  }
}
