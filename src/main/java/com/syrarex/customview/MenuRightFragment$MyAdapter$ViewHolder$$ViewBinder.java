/*
 * Copies the six row views of a list-item holder into its fields, and clears them again. bind
 * looks up each resource id in source through the finder, which requires the view to be present,
 * then casts it to the field's declared type. unbind sets the same six fields to null, so the
 * holder no longer references the row's views.
 */
package com.syrarex.customview;

import android.view.View;

import butterknife.ButterKnife;

import com.syrarex.R;

public class MenuRightFragment$MyAdapter$ViewHolder$$ViewBinder<T extends com.syrarex.customview.MenuRightFragment.MyAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The quoted field name is passed to the finder only as a label next to the id, for
        // reporting a missing or wrongly typed view.
        view = finder.findRequiredView(source, R.id.txv_content, "field 'txv_content'");
        target.txv_content = finder.castView(view, R.id.txv_content, "field 'txv_content'");
        view = finder.findRequiredView(source, R.id.imgv_logo, "field 'imgv_logo'");
        target.imgv_logo = finder.castView(view, R.id.imgv_logo, "field 'imgv_logo'");
        view = finder.findRequiredView(source, R.id.txv_time, "field 'txv_time'");
        target.txv_time = finder.castView(view, R.id.txv_time, "field 'txv_time'");
        view = finder.findRequiredView(source, R.id.rl_content, "field 'rl_content'");
        target.rl_content = finder.castView(view, R.id.rl_content, "field 'rl_content'");
        view = finder.findRequiredView(source, R.id.txv_title, "field 'txv_title'");
        target.txv_title = finder.castView(view, R.id.txv_title, "field 'txv_title'");
        view = finder.findRequiredView(source, R.id.imgv_arrows, "field 'imgv_arrows'");
        target.imgv_arrows = finder.castView(view, R.id.imgv_arrows, "field 'imgv_arrows'");
    }

    @Override
    public void unbind(T target) {
        // unbind clears exactly the fields that bind fills, so a field added to one needs the
        // matching line in the other.
        target.txv_content = null;
        target.imgv_logo = null;
        target.txv_time = null;
        target.rl_content = null;
        target.txv_title = null;
        target.imgv_arrows = null;
    }
}
