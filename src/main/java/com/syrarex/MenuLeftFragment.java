/*
 * Builds the left slide-out menu: a logo, a column of six buttons each separated by a full-width
 * divider, and a notification badge. The layout is inflated once and positioned in code, with each
 * row placed below the one before it. Touch handling is split between two listeners that share the
 * start coordinates. On ACTION_UP, a movement under 5 pixels on a button counts as a tap and opens
 * that button's screen, while a rightward drag over 50 pixels toggles MainActivity.menu. The badge
 * is driven by the "ring_count" config value, in onResume and in the static showtime, which
 * reaches the views through static fields set in initView.
 */
package com.syrarex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.extdata.Helper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

public class MenuLeftFragment extends Fragment implements View.OnTouchListener {
	/**
	 * Cached root view; because it is kept, later onCreateView calls skip initView and return the
	 * same views.
	 */
	private View mView;
	private ImageButton information = null;
	private ImageButton setting = null;
	private ImageButton share = null;
	private ImageButton help= null;
	private ImageButton feedback = null;
	private ImageButton checkupdate = null;
	private ImageButton securityCenter = null;
	private ImageButton sharelist = null;
	private ImageView logo = null;

	private ImageView redot = null;
	private ImageView fence1;
	private ImageView fence2;
	private ImageView fence4;
	private ImageView fence5;
	private ImageView fence6;
	private ImageView securityfence;
	private ImageView end;
	/**
	 * Static so that the static showtime can reach the badge; these hold the views of the most
	 * recently initialised instance and stay null until initView has run.
	 */
	private static TextView notice_count;
	private static RelativeLayout newMenu_notice=null;
	/**
	 * Refreshed on every onCreateView and read by onResume and showtime to get the application
	 * context.
	 */
	public static FragmentActivity	mActivity;

	/**
	 * Start of the current gesture, written on ACTION_DOWN by both the background listener (X
	 * only) and onTouch, and read on ACTION_UP.
	 */
	float startX = 0;
	float startY = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    // mActivity is set before initView so that the static state points at the current activity
	    // even when the view is reused.
	    mActivity = getActivity();
		if (mView == null) {
			initView(inflater, container);
		}

		// Listeners are attached on every call, reused view or not, and only these six buttons get
		// onTouch.
		information.setOnTouchListener(this);
		setting.setOnTouchListener(this);
		help.setOnTouchListener(this);
		feedback.setOnTouchListener(this);
		securityCenter.setOnTouchListener(this);
		sharelist.setOnTouchListener(this);
		return mView;
	}

	private void initView(LayoutInflater inflater, ViewGroup container) {

		// attachToRoot is false because the container attaches the returned view; the LayoutParams
		// below are then set on children of this tree.
		mView = inflater.inflate(R.layout.leftmenu_fragment, container, false);
		logo = (ImageView) mView.findViewById(R.id.logo);
		redot = (ImageView) mView.findViewById(R.id.newMenu_red);
		information = (ImageButton) mView
				.findViewById(R.id.information_newMenu);
		setting = (ImageButton) mView.findViewById(R.id.setting_newMenu);
		help= (ImageButton) mView.findViewById(R.id.help_newMenu);
		feedback = (ImageButton) mView.findViewById(R.id.feedback_newMenu);
		securityCenter = (ImageButton) mView.findViewById(R.id.securitycenter);
		sharelist = (ImageButton) mView.findViewById(R.id.sharelist_newMenu);

		fence1 = (ImageView) mView.findViewById(R.id.newMenu_fence1);
		fence2 = (ImageView) mView.findViewById(R.id.newMenu_fence2);
		fence4 = (ImageView) mView.findViewById(R.id.newMenu_fence4);
		fence5 = (ImageView) mView.findViewById(R.id.newMenu_fence5);
		fence6 = (ImageView) mView.findViewById(R.id.sharelist_fence);
		securityfence = (ImageView) mView.findViewById(R.id.security_fence);
		end = (ImageView) mView.findViewById(R.id.fence_end);
		
		newMenu_notice=(RelativeLayout) mView.findViewById(R.id.newMenu_ring);
		notice_count=(TextView) mView.findViewById(R.id.newMenu_notice);
		
		//logo
		RelativeLayout.LayoutParams params_logo = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(340, getActivity()),
				Helper.getdpbypx(309, getActivity()));
		// All sizes and margins in this method go through Helper.getdpbypx with fixed numbers; the
		// logo is 340 by 309, centred, with a top margin of 174.
		params_logo.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params_logo.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params_logo.topMargin = Helper.getdpbypx(174, getActivity());
		logo.setLayoutParams(params_logo);

		//information
		RelativeLayout.LayoutParams params_info = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(540, getActivity()),
				Helper.getdpbypx(110, getActivity()));
		// Every button is 540 by 110 and centred, and each divider is MATCH_PARENT by 2. The BELOW
		// rules form one chain: logo, information, fence1, setting, fence2, sharelist, fence6,
		// securityCenter, securityfence, feedback, fence4, help, fence5. Changing an id or
		// dropping a rule moves every row after it.
		params_info.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params_info.addRule(RelativeLayout.BELOW, R.id.logo);
		// Only the first button has a top margin (51), which separates the column from the logo;
		// the rows after it touch their dividers.
		params_info.topMargin = Helper.getdpbypx(51, getActivity());
		information.setLayoutParams(params_info);

		//fence1
		RelativeLayout.LayoutParams params_fence1 = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				Helper.getdpbypx(2, getActivity()));
		params_fence1.addRule(RelativeLayout.BELOW, R.id.information_newMenu);
		fence1.setLayoutParams(params_fence1);
		
		//setting
		RelativeLayout.LayoutParams params_setting = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(540, getActivity()),
				Helper.getdpbypx(110, getActivity()));
		params_setting.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params_setting.addRule(RelativeLayout.BELOW, R.id.newMenu_fence1);
		setting.setLayoutParams(params_setting);
		
		//fence2
		RelativeLayout.LayoutParams params_fence2 = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				Helper.getdpbypx(2, getActivity()));
		params_fence2.addRule(RelativeLayout.BELOW, R.id.setting_newMenu);
		fence2.setLayoutParams(params_fence2);

		//sharelist
		RelativeLayout.LayoutParams params_sharelist = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(540, getActivity()),
				Helper.getdpbypx(110, getActivity()));
		params_sharelist.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params_sharelist.addRule(RelativeLayout.BELOW, R.id.newMenu_fence2);
		sharelist.setLayoutParams(params_sharelist);
		
		//fence6
		RelativeLayout.LayoutParams params_fence6 = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				Helper.getdpbypx(2, getActivity()));
		params_fence6.addRule(RelativeLayout.BELOW, R.id.sharelist_newMenu);
		fence6.setLayoutParams(params_fence6);
		
		//securityCenter
		RelativeLayout.LayoutParams params_security = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(540, getActivity()),
				Helper.getdpbypx(110, getActivity()));
		params_security.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// sharelist_fence is the id of fence6, so the security centre row follows the share-list
		// divider.
		params_security.addRule(RelativeLayout.BELOW, R.id.sharelist_fence);
		securityCenter.setLayoutParams(params_security);
		
		//securityfence
		RelativeLayout.LayoutParams params_securityfence = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				Helper.getdpbypx(2, getActivity()));
		params_securityfence.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params_securityfence.addRule(RelativeLayout.BELOW, R.id.securitycenter);
		securityfence.setLayoutParams(params_securityfence);

		//feedback
		RelativeLayout.LayoutParams params_feedback = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(540, getActivity()),
				Helper.getdpbypx(110, getActivity()));
		params_feedback.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Feedback hangs below the security divider, not below fence4, which sits under feedback
		// itself.
		params_feedback.addRule(RelativeLayout.BELOW, R.id.security_fence);
		feedback.setLayoutParams(params_feedback);
		
		//fence4
		RelativeLayout.LayoutParams params_fence4 = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				Helper.getdpbypx(2, getActivity()));
		params_fence4.addRule(RelativeLayout.BELOW, R.id.feedback_newMenu);
		fence4.setLayoutParams(params_fence4);
		
		//help
		RelativeLayout.LayoutParams params_help = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(540, getActivity()),
				Helper.getdpbypx(110, getActivity()));
		params_help.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params_help.addRule(RelativeLayout.BELOW, R.id.newMenu_fence4);
		help.setLayoutParams(params_help);
		
		//fence5
		RelativeLayout.LayoutParams params_fence5 = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				Helper.getdpbypx(2, getActivity()));
		params_fence5.addRule(RelativeLayout.BELOW, R.id.help_newMenu);
		fence5.setLayoutParams(params_fence5);
		
		//notice ring
		RelativeLayout.LayoutParams params_notice_ring = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(30, getActivity()),
				Helper.getdpbypx(30, getActivity()));
		// The 30 by 30 badge is offset from the logo bottom (top margin 88) and the parent's left
		// edge (left margin 250) rather than aligned to any button.
		params_notice_ring.addRule(RelativeLayout.BELOW, R.id.logo);
		params_notice_ring.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params_notice_ring.topMargin = Helper.getdpbypx(88, getActivity());
		params_notice_ring.leftMargin = Helper.getdpbypx(250, getActivity());
		newMenu_notice.setLayoutParams(params_notice_ring);
		
		// a right swipe over the menu background closes the menu
		mView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only DOWN and UP matter and only X is compared, so vertical movement and
				// ACTION_MOVE are ignored.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startX = event.getX();
					break;
				case MotionEvent.ACTION_UP:
					// For example, down at x 100 and up at x 180 gives dx 80, which is over 50, so
					// the menu toggles. A leftward drag gives a negative dx and never toggles.
					int dx = (int) (event.getX() - startX);
					if (dx > 50) {
						MainActivity.menu.toggle();
					}
					break;
				}
				// Returning true on ACTION_DOWN is what keeps later events, including ACTION_UP,
				// coming to this listener.
				return true;
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// "None" is the value returned when the key is absent.
		String num = Helper.ReadConfigStringData(mActivity.getApplicationContext(), "ring_count", "None");
		// A stored "0" or a missing key hides the badge; any other string, such as "3", is shown
		// as-is.
		if (!(num.equals("0") || num.equals("None"))) {
			newMenu_notice.setVisibility(View.VISIBLE);
			notice_count.setText(num);
		}else{
			newMenu_notice.setVisibility(View.GONE);
		}
	}

	/**
	 * ring_flag 1 shows "1" without reading the config. ring_flag 2 shows the stored count unless
	 * the key is absent or "0", as onResume does. Either way the flag is reset to 0, so repeated
	 * calls do nothing until it is set again. Any other flag value leaves the badge unchanged.
	 */
	public static void showtime() {
		// Must only run after an instance's onCreateView, since it uses the static view and
		// activity fields.
		if (MainActivity.ring_flag == 1) {
			newMenu_notice.setVisibility(View.VISIBLE);
			notice_count.setText("1");
			MainActivity.ring_flag = 0;
		} else if (MainActivity.ring_flag == 2) {
			String num = Helper.ReadConfigStringData(mActivity.getApplicationContext(), "ring_count", "None");
			// Unlike onResume there is no else branch, so a zero or missing count leaves the badge
			// in whatever state it already had.
			if (!(num.equals("0") || num.equals("None"))) {
				newMenu_notice.setVisibility(View.VISIBLE);
				notice_count.setText(num);
			}
			MainActivity.ring_flag = 0;
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Shared handler for the six menu buttons; it tells a tap from a swipe using the gesture's
		// start point.
		int dx;
		int dy;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = event.getX();
			startY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			dx = (int) (event.getX() - startX);
			dy = (int) (event.getY() - startY);
			// The Euclidean distance is truncated to int. For example, dx 3 and dy 3 give √18 ≈
			// 4.24, which becomes 4 and counts as a tap, while dx 3 and dy 4 give exactly 5 and do
			// not.
			int distance = (int) Math.sqrt(dx * dx + dy * dy);
			// a short movement counts as a tap on the item
			if (distance < 5) {
				// The view id selects the target screen; an id not listed here does nothing on a
				// tap.
				switch (v.getId()) {
				case R.id.information_newMenu: {
					Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(), InformationCenter.class);
					startActivity(intent);
					break;
				}
				case R.id.setting_newMenu:
					// Logs an analytics event with the shown id before opening settings; feedback
					// does the same with its own id.
					MobclickAgent.onEvent(getActivity().getApplicationContext(), "2213");
					startActivity(new Intent(getActivity().getApplicationContext(), SetActivity.class));
					break;
				case R.id.help_newMenu:
					startActivity(new Intent(getActivity(), AdsHelpActivity.class));
					break;
				case R.id.feedback_newMenu: {
					MobclickAgent.onEvent(getActivity().getApplicationContext(), "2206");
					Intent intent = new Intent();
					intent.setClass(getActivity().getApplicationContext(), FeedbackActivity.class);
					// The default conversation of a new FeedbackAgent supplies the id passed under
					// "conversation_id".
					String conv_id = (new FeedbackAgent(
							getActivity().getApplicationContext()))
							.getDefaultConversation().getId();
					intent.putExtra("conversation_id", conv_id);
					startActivity(intent);
					break;
				}
				case R.id.securitycenter:
					startActivity(new Intent(getActivity().getApplicationContext(), CenterActivity.class));
					break;
				case R.id.sharelist_newMenu:
					startActivity(new Intent(getActivity().getApplicationContext(), ShareMe.class));
					break;
				}
			} else if (dx > 50) {
				MainActivity.menu.toggle();
			}
			break;
		}
		// performClick runs for every event, including ACTION_DOWN and ACTION_MOVE, and its result
		// becomes this listener's return value. When that value is false, the view's own
		// onTouchEvent also processes the event.
		return v.performClick();
	}

}
