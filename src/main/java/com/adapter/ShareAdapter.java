/*
 * Fills the share board's grid from ShareInfo entries and wires up each cell's click. The QR entry
 * swaps the board popup's content for the QR view and shows it again at full height. Any other
 * entry closes the popup and posts the entry's media through the static mController.
 */
package com.adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.entity.ShareInfo;
import com.syrarex.R;
import com.umeng.socialize.controller.UMSocialService;

import java.util.List;

/**
 * The share board's grid: one icon and label per target. A tap shares the prepared content to
 * that platform through the social service; the QR-code target shows the QR view instead.
 */
public class ShareAdapter extends BaseAdapter {
	/** The social service the board shares through; set up by AdsShareBoard.initDataBoard. */
	public static UMSocialService mController = null;

	private Activity mActivity;
	private List<ShareInfo> mList;
	private PopupWindow mPopupWindow;
	private View mQrView;

	public ShareAdapter(Activity activity, List<ShareInfo> list, PopupWindow popupWindow, View qrView) {
		mActivity = activity;
		mList = list;
		mPopupWindow = popupWindow;
		mQrView = qrView;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(mActivity).inflate(R.layout.share_item, parent, false);
		}
		final ShareInfo info = mList.get(position);
		((ImageView) view.findViewById(R.id.share_icon)).setImageResource(info.getIcon());
		((TextView) view.findViewById(R.id.share_name)).setText(info.getName());
		// The listener is bound again on every getView, so a recycled cell shares the ShareInfo it
		// now shows.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the QR entry carries the QQ platform too: it is told apart by its icon
				if (info.getIcon() == R.drawable.erweima_selector) {
					View anchor = mActivity.getWindow().getDecorView();
					// The same popup is reused: it is closed, given the QR view at full height and
					// opened again, centred over the activity's whole window.
					mPopupWindow.dismiss();
					mPopupWindow.setContentView(mQrView);
					mPopupWindow.setHeight(LayoutParams.MATCH_PARENT);
					mPopupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
				} else {
					mPopupWindow.dismiss();
					// If the service has not been set yet, a tap only closes the board and shares
					// nothing.
					if (null != mController) {
						mController.postShare(mActivity, info.getMedia(), null);
					}
				}
			}
		});
		return view;
	}
}
