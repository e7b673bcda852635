package com.syrarex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.adapter.VideoAdapter;
import com.entity.PInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's "experience" popup: the installed video apps (those that play video/*),
 * each opened by a tap through VideoAdapter, to try them with ads blocked.
 */
public class VedioPopuWindow extends PopupWindow {
	private View mView;
	private Activity mActivity;

	public VedioPopuWindow(Activity activity) {
		super(activity);
		mActivity = activity;
		mView = LayoutInflater.from(activity).inflate(R.layout.vedio_popuwindow, null);
		setContentView(mView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// Half-transparent black dims the screen under the full-window popup.
		setBackgroundDrawable(new ColorDrawable(0x80000000));
		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		List<PInfo> apps = getVideoApps();
		GridView grid = (GridView) mView.findViewById(R.id.vedio_grid);
		grid.setAdapter(new VideoAdapter(mActivity, apps));
		// The empty-state view shows only when no handler was found.
		mView.findViewById(R.id.vedio_empty).setVisibility(apps.isEmpty() ? View.VISIBLE : View.GONE);
		super.showAtLocation(parent, gravity, x, y);
	}

	private List<PInfo> getVideoApps() {
		List<PInfo> apps = new ArrayList<PInfo>();
		PackageManager pm = mActivity.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The URI only serves to match intent filters with a file scheme and a video type; the
		// file itself is never opened.
		intent.setDataAndType(Uri.parse("file:///sdcard/video.mp4"), "video/*");
		List<String> seen = new ArrayList<String>();
		for (ResolveInfo ri : pm.queryIntentActivities(intent, 0)) {
			String pname = ri.activityInfo.packageName;
			// An app with several matching activities appears once, with the label and icon of its
			// first match.
			if (seen.contains(pname)) continue;
			seen.add(pname);
			PInfo info = new PInfo();
			info.setPname(pname);
			info.setAppname(ri.loadLabel(pm).toString());
			info.setIcon(ri.loadIcon(pm));
			apps.add(info);
		}
		return apps;
	}
}
