/*
 * Builds the left slide-out menu: the layout is inflated once, and each row's size and position is
 * then set in code from fixed numbers passed through Helper.getdpbypx. Every resume redraws the
 * login area from login.txt in the app's files directory and redraws the notice badge from the
 * "ring_count" config value. All button taps go through the one onTouch method, which uses the
 * view id to pick the screen to open, while sideways swipes close the menu through
 * MainActivity.menu. The static badge views and mActivity are shared with the static showtime(),
 * so showtime needs onCreateView to have run first. Logging out from the exit window deletes the
 * same files that onResume checks.
 */
package com.syrarex.customview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarex.R;
import com.syrarex.ui.activity.AdsHelpActivity;
import com.syrarex.ui.activity.CenterActivity;
import com.syrarex.ui.activity.FeedbackActivity;
import com.syrarex.ui.activity.InformationCenter;
import com.syrarex.ui.activity.Login;
import com.syrarex.ui.activity.MainActivity;
import com.syrarex.ui.activity.MyCenterActivity;
import com.syrarex.ui.activity.RecommendActivity;
import com.syrarex.ui.activity.SetActivity;
import com.entity.UserInfo;
import com.extdata.AdsApplication;
import com.extdata.Helper;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.utils.Constants;
import com.utils.WindowUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * The fragment is itself the touch listener for every menu button, so the one onTouch method tells
 * taps from swipes and dispatches on view.getId().
 */
public class MenuLeftFragment extends Fragment implements View.OnTouchListener {
	/**
	 * Static and reassigned on every onCreateView; the static showtime() uses it to get an
	 * application context, so showtime must not run before the first onCreateView.
	 */
	public static FragmentActivity mActivity;
	private View mView;
	private ImageButton mycenter;

	private ImageButton information = null;
	private ImageButton setting = null;
	private ImageButton share = null;
	ImageButton exit_wx = null;
	ImageButton login = null;
	private ImageButton help = null;
	private ImageButton feedback = null;
	private ImageButton checkupdate = null;	
	ImageView logo = null;
	private  ImageView redot = null;
	/**
	 * Static so that the static showtime() can reach them; initView reassigns them each time it
	 * inflates a new layout.
	 */
	private static RelativeLayout newMenu_notice = null;	
	private static TextView notice_count = null;
	private ImageView addNew = null;
	/**
	 * Read in onTouch: while it is true, taps on the login and mycenter rows only show a toast and
	 * start nothing.
	 */
	public static boolean isLogining;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		mActivity = getActivity();
		// mView is kept for the life of the fragment instance, so inflating and positioning happen
		// only once; the listeners below are set again on every call, which just replaces them
		// with the same ones.
		if(mView == null) {
			initView(inflater, container);
		}
		logo.setOnTouchListener(this);
		login.setOnTouchListener(this);
		// The name label is handled by a click listener rather than onTouch, but it opens the same
		// MyCenterActivity as the logo and sets MainActivity.isGoing just as a tap in onTouch
		// does.
		login_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getActivity(),MyCenterActivity.class));
				getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
				MainActivity.isGoing = true;
			}
		});
		// sharelist gets a listener even though initView hides it, so its case in onTouch only
		// runs if something makes it visible.
		information.setOnTouchListener(this);
		setting.setOnTouchListener(this);
		help.setOnTouchListener(this);
		feedback.setOnTouchListener(this);
		securityCenter.setOnTouchListener(this);		
		sharelist.setOnTouchListener(this);
		exit_wx.setOnTouchListener(this);
		mycenter.setOnTouchListener(this);
		return mView;
	}

	/**
	 * Thin divider views between the rows; each is 420 wide and 2 tall and takes part in the BELOW
	 * chain built in initView.
	 */
	private View fence_top;
	private View fence0;
	private View fence1;
	private View fence2;
	private View fence4;
	private View fence6;
	private View   securityfence;
	/**
	 * Inflates the layout, looks up every view and then replaces its layout params in code, so the
	 * sizes and margins written here override whatever the XML layout gives them.
	 */
	private void initView(LayoutInflater inflater, ViewGroup container){
		mView = inflater.inflate(R.layout.leftmenu_fragment,container,false);
		exit_wx = (ImageButton) mView.findViewById(R.id.exit_wx);
		logo = (ImageView)mView.findViewById(R.id.logo);
	    login = (ImageButton) mView.findViewById(R.id.login);
		login_name = (TextView) mView.findViewById(R.id.login_name);
        redot = (ImageView)mView.findViewById(R.id.newMenu_red);
		information = (ImageButton) mView.findViewById(R.id.information_newMenu);
		mycenter = (ImageButton) mView.findViewById(R.id.mycenter);
		addNew  = (ImageView)mView.findViewById(R.id.add_new);
		setting = (ImageButton) mView.findViewById(R.id.setting_newMenu);
		help = (ImageButton) mView.findViewById(R.id.help_newMenu);
		feedback = (ImageButton) mView
				.findViewById(R.id.feedback_newMenu);		
		securityCenter = (ImageButton) mView.findViewById(R.id.securitycenter);
		sharelist = (ImageButton)mView.findViewById(R.id.sharelist_newMenu);


		fence_top = mView.findViewById(R.id.newMenu_fence_top);
		fence0 = mView.findViewById(R.id.newMenu_fence0);
		fence1 = mView.findViewById(R.id.newMenu_fence1);
		fence2 = mView.findViewById(R.id.newMenu_fence2);
		fence4 = mView.findViewById(R.id.newMenu_fence4);
		fence6 = mView.findViewById(R.id.sharelist_fence);
		securityfence = mView.findViewById(R.id.security_fence);

		newMenu_notice = (RelativeLayout)mView.findViewById(R.id.newMenu_ring);
		notice_count = (TextView)mView.findViewById(R.id.newMenu_notice);

        // Logo is a 200 by 200 square, centred horizontally and held 156 down from the top.
        RelativeLayout.LayoutParams params_logo = new RelativeLayout.LayoutParams(
                Helper.getdpbypx(200, getActivity()), Helper.getdpbypx(200, getActivity()));
        params_logo.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params_logo.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params_logo.topMargin = Helper.getdpbypx(156, getActivity());
        logo.setLayoutParams(params_logo);

        // Login button is 170 by 48, 33 below the logo; the name label uses a margin of 43 below
        // the logo so that it falls inside the same band, and onResume shows only one of the two
        // at a time.
        RelativeLayout.LayoutParams login_params = new RelativeLayout.LayoutParams(
        		Helper.getdpbypx(170, getActivity()), Helper.getdpbypx(48, getActivity()));
        login_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        login_params.addRule(RelativeLayout.BELOW, R.id.logo);
        login_params.topMargin = Helper.getdpbypx(33, getActivity());
        login.setLayoutParams(login_params);
        
        RelativeLayout.LayoutParams login_name_params = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        login_name_params.addRule(RelativeLayout.CENTER_IN_PARENT);
        login_name_params.addRule(RelativeLayout.BELOW, R.id.logo);
        login_name_params.topMargin = Helper.getdpbypx(43, getActivity());
        login_name_params.addRule(RelativeLayout.ALIGN_BASELINE);
        // setTextSize(float) reads its argument as scaled pixels, so the converted number from
        // getdpbypx is taken as an sp size.
        login_name.setTextSize(Helper.getdpbypx(10, getActivity()));
        login_name.setLayoutParams(login_name_params);
        
        // The top divider starts at 529 and is 2 tall, so it ends at 531, exactly where the
        // mycenter row begins.
        RelativeLayout.LayoutParams params_fence_top = new RelativeLayout.LayoutParams(
                Helper.getdpbypx(420, getActivity()), Helper.getdpbypx(2, getActivity()));
        params_fence_top.topMargin = Helper.getdpbypx(529, getActivity());
        params_fence_top.leftMargin = Helper.getdpbypx(120, getActivity());
        fence_top.setLayoutParams(params_fence_top);
        
        RelativeLayout.LayoutParams mycenter_params = new RelativeLayout.LayoutParams(
        		Helper.getdpbypx(420, getActivity()), Helper.getdpbypx(110, getActivity()));
        mycenter_params.topMargin = Helper.getdpbypx(531, getActivity());
        mycenter_params.leftMargin = Helper.getdpbypx(120, getActivity());
        // mycenter is placed by absolute margins and is not part of the BELOW chain, so its top
        // margin of 531 in effect sets the vertical position of every row below it.
        mycenter.setLayoutParams(mycenter_params);

		// "go_in_center" is written true the first time mycenter is tapped; until then the addNew
		// badge sits inside the mycenter row (row spans 531 to 641 down and 120 to 540 across,
		// badge at 576 and 346).
		boolean ismycentergo = Helper.ReadConfigBooleanData(getActivity(), "go_in_center", false);
		if(!ismycentergo){
			RelativeLayout.LayoutParams params_new = new RelativeLayout.LayoutParams(Helper.getdpbypx(49, getActivity()),Helper.getdpbypx(20, getActivity()));
			params_new.topMargin = Helper.getdpbypx(576, getActivity());
			params_new.leftMargin = Helper.getdpbypx(346, getActivity());
			addNew.setLayoutParams(params_new);
		}else {
			addNew.setVisibility(View.GONE);
		}

        // The rows form a chain of BELOW rules by view id: fence0, information, fence1,
        // securityCenter, fence2, feedback, sharelist_fence, setting, security_fence, help,
        // fence4, sharelist. Changing one id or reordering the rows moves every row after it.
        RelativeLayout.LayoutParams params_fence0 = new RelativeLayout.LayoutParams(
                Helper.getdpbypx(420, getActivity()), Helper.getdpbypx(2, getActivity()));
        // fence0 anchors the whole chain of rows to the mycenter row.
        params_fence0.addRule(RelativeLayout.BELOW, R.id.mycenter);
        params_fence0.leftMargin = Helper.getdpbypx(120, getActivity());
        fence0.setLayoutParams(params_fence0);
        
        // Rows are 540 wide and dividers 420 wide; both use a left margin of 120, so the dividers
        // stop short of the rows' right edge.
        RelativeLayout.LayoutParams params_information = new RelativeLayout.LayoutParams(
                Helper.getdpbypx(540, getActivity()), Helper.getdpbypx(110, getActivity()));
        params_information.leftMargin = Helper.getdpbypx(120, getActivity());
        params_information.addRule(RelativeLayout.BELOW, R.id.newMenu_fence0);
        information.setLayoutParams(params_information);
        
        RelativeLayout.LayoutParams params_fence1 = new RelativeLayout.LayoutParams(
                Helper.getdpbypx(420, getActivity()), Helper.getdpbypx(2, getActivity()));
        params_fence1.addRule(RelativeLayout.BELOW, R.id.information_newMenu);
        params_fence1.leftMargin = Helper.getdpbypx(120, getActivity());
        fence1.setLayoutParams(params_fence1);
               
        RelativeLayout.LayoutParams params_security = new RelativeLayout.LayoutParams(
                Helper.getdpbypx(540, getActivity()), Helper.getdpbypx(110, getActivity()));
        params_security.leftMargin = Helper.getdpbypx(120, getActivity());
        params_security.addRule(RelativeLayout.BELOW, R.id.newMenu_fence1);
        securityCenter.setLayoutParams(params_security);
                      
        RelativeLayout.LayoutParams params_fence2 = new RelativeLayout.LayoutParams(
                Helper.getdpbypx(420, getActivity()), Helper.getdpbypx(2, getActivity()));
        params_fence2.addRule(RelativeLayout.BELOW, R.id.securitycenter);
        params_fence2.leftMargin = Helper.getdpbypx(120, getActivity());
        fence2.setLayoutParams(params_fence2);
                    
        RelativeLayout.LayoutParams params_feedback = new RelativeLayout.LayoutParams(
                Helper.getdpbypx(540, getActivity()), Helper.getdpbypx(110, getActivity()));
        params_feedback.addRule(RelativeLayout.BELOW, R.id.newMenu_fence2);
        params_feedback.leftMargin = Helper.getdpbypx(120, getActivity());
        feedback.setLayoutParams(params_feedback);


		RelativeLayout.LayoutParams params_fence6 = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(420, getActivity()), Helper.getdpbypx(2, getActivity()));
		params_fence6.addRule(RelativeLayout.BELOW, R.id.feedback_newMenu);
		params_fence6.leftMargin = Helper.getdpbypx(120, getActivity());
		fence6.setLayoutParams(params_fence6);

		RelativeLayout.LayoutParams setting_params = new RelativeLayout.LayoutParams(
                Helper.getdpbypx(540, getActivity()), Helper.getdpbypx(110, getActivity()));
        setting_params.leftMargin = Helper.getdpbypx(120, getActivity());
        setting_params.addRule(RelativeLayout.BELOW, R.id.sharelist_fence);
        setting.setLayoutParams(setting_params);


        RelativeLayout.LayoutParams params_securityfence = new RelativeLayout.LayoutParams(
                Helper.getdpbypx(420, getActivity()), Helper.getdpbypx(2, getActivity()));
		params_securityfence.addRule(RelativeLayout.BELOW, R.id.setting_newMenu);
		params_securityfence.leftMargin = Helper.getdpbypx(120, getActivity());
		securityfence.setLayoutParams(params_securityfence);

        RelativeLayout.LayoutParams params_help = new RelativeLayout.LayoutParams(
                Helper.getdpbypx(540, getActivity()), Helper.getdpbypx(110, getActivity()));
        params_help.addRule(RelativeLayout.BELOW, R.id.security_fence);
        params_help.leftMargin = Helper.getdpbypx(120, getActivity());
        help.setLayoutParams(params_help);
            
                      
        RelativeLayout.LayoutParams params_fence4 = new RelativeLayout.LayoutParams(
                Helper.getdpbypx(420, getActivity()), Helper.getdpbypx(2, getActivity()));
		params_fence4.addRule(RelativeLayout.BELOW, R.id.help_newMenu);
		params_fence4.leftMargin = Helper.getdpbypx(120, getActivity());
        fence4.setLayoutParams(params_fence4);
        
        RelativeLayout.LayoutParams params_sharelist = new RelativeLayout.LayoutParams(
                Helper.getdpbypx(540, getActivity()), Helper.getdpbypx(110, getActivity()));
        // sharelist is the only row centred instead of using the 120 left margin; it is hidden
        // right away, so GONE means it takes no space at the bottom of the chain.
        params_sharelist.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params_sharelist.addRule(RelativeLayout.BELOW, R.id.newMenu_fence4);
        sharelist.setLayoutParams(params_sharelist);
        sharelist.setVisibility(View.GONE);

        // The 30 by 30 notice ring goes below fence0 with a top margin of 42, which places it
        // inside the 110-tall information row (42 + 30 = 72).
        RelativeLayout.LayoutParams params_new_info = new RelativeLayout.LayoutParams(Helper.getdpbypx(30, getActivity()), Helper.getdpbypx(30, getActivity()));
        params_new_info.addRule(RelativeLayout.BELOW, R.id.newMenu_fence0);
        params_new_info.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params_new_info.topMargin = Helper.getdpbypx(42, getActivity());
        params_new_info.leftMargin = Helper.getdpbypx(370, getActivity());
        newMenu_notice.setLayoutParams(params_new_info);

        // The red dot fills the ring and FIT_XY stretches its image to the ring's exact size.
        RelativeLayout.LayoutParams redot_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        redot.setLayoutParams(redot_params);
        redot.setScaleType(ImageView.ScaleType.FIT_XY);

        // The count text is offset to 378 across and 40 down, against the ring's 370 and 42, so
        // the number lands inside the ring.
        RelativeLayout.LayoutParams params_count_info = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params_count_info.addRule(RelativeLayout.BELOW, R.id.newMenu_fence0);
        params_count_info.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params_count_info.topMargin = Helper.getdpbypx(40, getActivity());
        params_count_info.leftMargin = Helper.getdpbypx(378, getActivity());
        notice_count.setLayoutParams(params_count_info);

		RelativeLayout.LayoutParams params_share_btn = new RelativeLayout.LayoutParams(
				Helper.getdpbypx(136, getActivity()), Helper.getdpbypx(36, getActivity()));
		params_share_btn.addRule(RelativeLayout.BELOW, R.id.logo);
		params_share_btn.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params_share_btn.topMargin = Helper.getdpbypx(91, getActivity());



		// a swipe to the right on the menu background closes the menu
		mView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Uses the startX field that onTouch also writes; for example, down at x=100 and
				// up at x=160 gives dx=60, which is more than 50, so the menu toggles. A leftward
				// swipe gives a negative dx and does nothing.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						startX = event.getX();
						break;
					case MotionEvent.ACTION_UP:
						int dx = (int) (event.getX() - startX);
						if (dx > 50) {
							MainActivity.menu.toggle();
						}
						break;
				}
				// Returning true, ACTION_DOWN included, is what keeps the later ACTION_UP coming
				// to this listener.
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
		weiXinButtonflag = true;
		String app_count = Helper.ReadConfigStringData(mActivity.getApplicationContext(), "ring_count", "None");
		// A missing value reads as the default "None"; that and "0" hide the badge, and any other
		// value is shown as-is (for example "3" shows 3).
		if (app_count.equals("0") || app_count.equals("None")){
			newMenu_notice.setVisibility(View.GONE);
			notice_count.setVisibility(View.GONE);
		}else{
			newMenu_notice.setVisibility(View.VISIBLE);
			notice_count.setVisibility(View.VISIBLE);
			notice_count.setText(app_count);
		}

		// The presence of login.txt is the logged-in marker; the logout path in onExitWeixin
		// deletes it, which sends the next resume down the else branch.
		if (new File(getActivity().getFilesDir() + "/login.txt").exists()) {

			try {
				logo.setClickable(true);
				// getString returns the file's text with a newline added after each line, and Gson
				// accepts the trailing whitespace.
				String loginJson = getString(getActivity().getFilesDir() + "/"
						+ "login.txt");
				if (!loginJson.equals("") || !TextUtils.isEmpty(loginJson)
						|| loginJson != null) {
					Gson gson = new Gson();					
					// A malformed file makes fromJson throw, which the catch below turns into the
					// logged-out layout.
					info = gson.fromJson(loginJson, UserInfo.class);				

					if (!info.equals("")) {
						login.setVisibility(View.GONE);
						login_name.setVisibility(View.VISIBLE);
						exit_wx.setVisibility(View.VISIBLE);
						String nickname = info.getNickname();
						// A non-empty "rename" preference takes priority over the nickname from
						// the file; logout resets it to "".
						String rename = Helper.get(getActivity(), "rename", "");
						if ((!rename.equals(""))&&rename!=null&&!TextUtils.isEmpty(rename)){
							login_name.setText(rename);
						}else{
							login_name.setText(nickname);
						}
						icon = info.getAvatar();
						
						// prefer the locally cached avatar, fall back to the remote one
						File file = new File(getActivity().getFilesDir(),"icon.png");
						if(file.length() == 0 || !file.exists()){
							if(!icon.equals("")  || !TextUtils.isEmpty(icon)){
								ImageLoader.getInstance().displayImage(
										info.getAvatar(), logo);
							}
						}else{
							ImageLoader.getInstance().displayImage("file://"+ file.getAbsolutePath(), logo);
						}
						
					}
				}

			} catch (Exception e) {
				// Any exception in the block, including a field that is null when dereferenced,
				// leaves the same logged-out layout as having no login file.
				logo.setClickable(false);
				login.setVisibility(View.VISIBLE);
				logo.setImageResource(R.drawable.touxiang);
				exit_wx.setVisibility(View.INVISIBLE);
				login_name.setVisibility(View.GONE);
			}
		} else {
			logo.setClickable(false);
			login.setVisibility(View.VISIBLE);
			logo.setImageResource(R.drawable.touxiang);
			exit_wx.setVisibility(View.INVISIBLE);
			login_name.setVisibility(View.GONE);
		}
	}
	/**
	 * info is filled in onResume; infouserid is parsed separately each time the information row is
	 * tapped.
	 */
	private UserInfo info,infouserid;
	TextView login_name;

	private String icon;

	private ImageButton securityCenter = null;
	private ImageButton sharelist = null;
	private String nickname;

	/**
	 * Updates the notice badge from MainActivity.ring_flag: 1 shows "1"; 2 shows the stored
	 * "ring_count" unless it is missing, and unlike onResume it also shows "0". Both branches
	 * reset the flag to 0, so repeated calls change nothing until the flag is set again, and any
	 * other value leaves the badge as it is.
	 */
	public static void showtime(){
		if(MainActivity.ring_flag == 1){
			newMenu_notice.setVisibility(View.VISIBLE);
			notice_count.setVisibility(View.VISIBLE);
			notice_count.setText("1");
			MainActivity.ring_flag = 0;
		}else if(MainActivity.ring_flag == 2){
			String app_count = Helper.ReadConfigStringData(mActivity.getApplicationContext(), "ring_count", "None");
			if (!app_count.equals("None")){
				newMenu_notice.setVisibility(View.VISIBLE);
				notice_count.setVisibility(View.VISIBLE);
				notice_count.setText(app_count);
			}
			MainActivity.ring_flag = 0;
		}
	}
	/**
	 * Shared by onTouch and the background swipe listener; each ACTION_DOWN overwrites them.
	 */
	float startX = 0;
	float startY = 0;
	boolean weiXinButtonflag = true;
	@Override
	public void setUserVisibleHint(boolean isVisibleToUse) {
		super.setUserVisibleHint(isVisibleToUse);
		if (getUserVisibleHint()) {
			switch (getActivity().getIntent().getIntExtra("isSuccess", 100)) {
				default:
					break;
			}
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startX = event.getX();
				startY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				// Deltas are truncated to int before the distance check; for example x=3 and y=4
				// give distance 5, which is not below 5, so it is not a tap, and since x is not
				// above 50 it does nothing.
				int x = (int) (event.getX() - startX);
				int y = (int) (event.getY() - startY);
				// barely moved: treat as a tap; otherwise a swipe to the right closes the menu
				if ((int) Math.sqrt(x * x + y * y) < 5) {
					switch (view.getId()) {
						case R.id.logo:
							// A logo tap only opens the personal centre when a login file exists;
							// otherwise nothing is started.
							if (new File(getActivity().getFilesDir() + "/login.txt").exists()) {
								MobclickAgent.onEvent(getActivity().getApplicationContext(), "925");
								startActivity(new Intent(getActivity(),MyCenterActivity.class));
								getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
							}
							break;
						case R.id.login:
							if (MenuLeftFragment.isLogining) {
								Toast.makeText(getActivity(), "正在拼命登录中，请稍后", Toast.LENGTH_SHORT).show();
							} else {						
								// These Constants flags are set before Login starts, so other
								// screens can tell where the login was begun.
								Constants.MYCENTRE_TO_WX = true;
								Constants.MENULEFTFRAGMENT_TO_LOGIN = true;
								MobclickAgent.onEvent(getActivity(), "924");
								Intent intent = new Intent(getActivity()
										.getApplicationContext(), Login.class);
								startActivity(intent);
							}
							break;
						case R.id.exit_wx:
							MobclickAgent.onEvent(getActivity().getApplicationContext(), "505");
							onExitWeixin();
							break;
						case R.id.mycenter:
							if (MenuLeftFragment.isLogining) {
								Toast.makeText(getActivity(), "正在拼命登录中，请稍后", Toast.LENGTH_SHORT).show();
							} else {
								// Persisting the flag keeps the addNew badge hidden the next time
								// initView runs, and hiding it now updates the current screen.
								Helper.WriteConfigBooleanData(getActivity(), "go_in_center", true);
								addNew.setVisibility(View.GONE);
								MobclickAgent.onEvent(getActivity().getApplicationContext(), "900");
								startActivity(new Intent(getActivity(),MyCenterActivity.class));
								getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
							}
							break;
						case R.id.information_newMenu:
						{
							// Builds a URL with the stored user id (empty when logged out) and the
							// app version, and sends a GET with cache expiry 0. Both callbacks are
							// empty, so the response is not used, and InformationCenter starts at
							// once without waiting for it.
							MobclickAgent.onEvent(getActivity(), "211");
							String userid = "";
							String url = "";
							if (new File(getActivity().getFilesDir() + "/login.txt").exists()) {
								String str = getString(getActivity().getFilesDir() + "/login.txt");
								if (!str.equals("") && !TextUtils.isEmpty(str) && str != null) {
									Gson gson = new Gson();
									infouserid = gson.fromJson(str, UserInfo.class);
									userid = infouserid.getUserid();
									url = "http://activity.example:2003/active/activityCenter.html?userid="+infouserid.getUserid() + "&version="+ AdsApplication.getInstance().getVersion();
									// Constants.userid is set on both branches, so other screens
									// can read the current id after this tap.
									Constants.userid = userid;

								}
							} else{
								Constants.userid = "";
								url = "http://activity.example:2003/active/activityCenter.html?userid=&version="+AdsApplication.getInstance().getVersion();
							}
							HttpUtils http = new HttpUtils();
							http.configDefaultHttpCacheExpiry(0);
							http.send(HttpRequest.HttpMethod.GET,url, new RequestCallBack<String>()  {

								@Override
								public void onSuccess(ResponseInfo<String> responseInfo) {
								}

								@Override
								public void onFailure(HttpException error, String msg) {

								}
							});
							Intent info_intent = new  Intent(getActivity()
									.getApplicationContext(), InformationCenter.class);
							startActivity(info_intent);
							getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
						}
						break;						
						case R.id.setting_newMenu:
							MobclickAgent.onEvent(getActivity().getApplicationContext(), "551");
							Intent intent_setting = new Intent(getActivity()
									.getApplicationContext(), SetActivity.class);
							startActivity(intent_setting);
							getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
							break;
						case R.id.help_newMenu:
							MobclickAgent.onEvent(getActivity().getApplicationContext(), "578");
							startActivity(new Intent(getActivity(),AdsHelpActivity.class));
							getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
							break;
						case R.id.feedback_newMenu:
							MobclickAgent.onEvent(getActivity().getApplicationContext(), "509");
							Intent intent_feedback = new Intent();
							intent_feedback.setClass(
									getActivity().getApplicationContext(),
									FeedbackActivity.class);
							// The id of the feedback agent's default conversation is passed as the
							// "conversation_id" extra to FeedbackActivity.
							String conversationId = new FeedbackAgent(getActivity()
									.getApplicationContext()).getDefaultConversation()
									.getId();
							intent_feedback.putExtra("conversation_id", conversationId);
							startActivity(intent_feedback);
							getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
							break;
						case R.id.securitycenter:
							MobclickAgent.onEvent(getActivity().getApplicationContext(), "508");
							startActivity(new Intent(getActivity().getApplicationContext(),
									CenterActivity.class));
							getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
							break;
						
						case R.id.sharelist_newMenu:
							MobclickAgent.onEvent(getActivity().getApplicationContext(),"651");
							startActivity(new Intent(getActivity().getApplicationContext(),RecommendActivity.class));
							getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
							break;
					}
					// Set after every tap, including taps that matched no case, started nothing,
					// or only showed a toast.
					MainActivity.isGoing = true;
				}else{
					// Only a rightward move of more than 50 closes the menu; leftward or mostly
					// vertical moves are ignored.
					if(x > 50){
						MainActivity.menu.toggle();
					}
				}
				break;
		}
		// performClick runs for every event that reaches here, not only ACTION_UP, and its return
		// value decides whether the event is consumed.
		return view.performClick();
	}

	/**
	 * Scans every installed package for an exact package-name match; a null list, an empty list or
	 * any exception during the scan gives false.
	 */
	public static boolean isWeixinAvilible(Context context) {
		try {   			 
			final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
			List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
			if(pinfo != null){
				for (int i = 0; i < pinfo.size(); i++) {
					String pn = pinfo.get(i).packageName;  				  
					if (pn.equals("com.tencent.mm")) {
						return true;
					}
				}
			}
		} catch (Exception e) {
		}
		return false;
	}
	
    /**
     * Shows the exit window; in this window the ensure button only closes it.
     */
    public void onExitWeixin(){  
			WindowUtils.showWindow(WindowUtils.WindowType.Nomal, getActivity(),
					WindowUtils.WindowStyle.ExitWeixin, new WindowUtils.OnBtnClickListener() {
				@Override
				public void onEnsure() {
					WindowUtils.hideWindow();
				}

				// the cancel button of this window performs the logout
				@Override
				public void onCancle() {
					// Logout clears "fromInformationCenter", deletes login.txt and the cached
					// icon.png, and resets "rename", then sets the same logged-out layout that
					// onResume uses when login.txt is absent.
					Helper.set(getActivity(), "fromInformationCenter", false);
					File file = new File(getActivity().getFilesDir() + "/"
							+ "login.txt");
					if (file.exists()) {
						file.delete();
						// "is_wx_login" is only written here when a login file existed, but the
						// write at the end of this method sets it false in every case.
						Helper.WriteConfigBooleanData(getActivity(),"is_wx_login", false);
					}
					File  file1 = new File(getActivity().getFilesDir(),"icon.png");
					if(file1.exists()){
						file1.delete();				
					}
					Helper.set(getActivity(), "rename", "");
					WindowUtils.hideWindow();
					logo.setClickable(false);					
					exit_wx.setVisibility(View.INVISIBLE);
					logo.setImageResource(R.drawable.touxiang);
					login.setVisibility(View.VISIBLE);
					login_name.setVisibility(View.GONE);
					Helper.WriteConfigBooleanData(getActivity(), "is_wx_login", false);
				}
			});
    }

	/**
	 * Reads the file line by line and adds a newline after each line, so text "a\nb" comes back as
	 * "a\nb\n"; an empty file gives "", and a missing file throws inside the try, so "" is
	 * returned after the stack trace.
	 */
	public static String getString(String filePath)
	{
		String content="";
		File file = new File(filePath);
		try {
			InputStream fis = new FileInputStream(file);
			if (file!=null)
			{
				InputStreamReader reader = new InputStreamReader(fis);
				BufferedReader bufferedReader = new BufferedReader(reader);
				String line = "";

				while((line=bufferedReader.readLine())!=null)
				{
					content=content+line+"\n";
				}
				fis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}
}
