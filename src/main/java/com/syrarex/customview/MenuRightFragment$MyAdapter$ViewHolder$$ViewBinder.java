package com.syrarex.customview;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.syrarex.R;

public class MenuRightFragment$MyAdapter$ViewHolder$$ViewBinder<T extends com.syrarex.customview.MenuRightFragment.MyAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = (View) finder.findRequiredView(source, R.id.txv_content, "field 'txv_content'");
        target.txv_content = (TextView) finder.castView(view, R.id.txv_content, "field 'txv_content'");
        view = (View) finder.findRequiredView(source, R.id.imgv_logo, "field 'imgv_logo'");
        target.imgv_logo = (ImageView) finder.castView(view, R.id.imgv_logo, "field 'imgv_logo'");
        view = (View) finder.findRequiredView(source, R.id.txv_time, "field 'txv_time'");
        target.txv_time = (TextView) finder.castView(view, R.id.txv_time, "field 'txv_time'");
        view = (View) finder.findRequiredView(source, R.id.rl_content, "field 'rl_content'");
        target.rl_content = (RelativeLayout) finder.castView(view, R.id.rl_content, "field 'rl_content'");
        view = (View) finder.findRequiredView(source, R.id.txv_title, "field 'txv_title'");
        target.txv_title = (TextView) finder.castView(view, R.id.txv_title, "field 'txv_title'");
        view = (View) finder.findRequiredView(source, R.id.imgv_arrows, "field 'imgv_arrows'");
        target.imgv_arrows = (ImageView) finder.castView(view, R.id.imgv_arrows, "field 'imgv_arrows'");
    }

    @Override
    public void unbind(T target) {
        target.txv_content = null;
        target.imgv_logo = null;
        target.txv_time = null;
        target.rl_content = null;
        target.txv_title = null;
        target.imgv_arrows = null;
    }
}
