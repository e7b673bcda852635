/*
 * Shows and edits the data-plan settings: total allowance, used traffic, warning threshold,
 * billing day, calibration frequency and four switches. initData fills the screen from saved
 * preferences, the NETCTRL table and the VPN service returned by MainActivity.getVpnService(), and
 * converts byte counts with Helper.bytesToMb. Changes go back by three paths: onClick saves a
 * toggle and calls the service, each edit field sends its value when it loses focus, and the two
 * picker dialogs save the chosen index. onResume schedules a handler message that rereads the
 * billing day and operator label, and onDestroy clears focus so any pending edit is sent.
 */
package com.syrarex.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Bind;

import com.syrarex.MainActivity;
import com.syrarex.R;
import com.entity.AdsTrafficStatistics;
import com.entity.DatabaseHelper;
import com.extdata.Helper;
import com.utils.ScaleUtils;
import com.utils.ScreenUtils;

/**
 * Acts as its own Handler.Callback, so the delayed refresh message posted in onResume is handled
 * in handleMessage.
 */
public class TrafficSettingActivity extends BaseActivity implements Handler.Callback,
		View.OnClickListener {

	private Handler mHandler;

	@Bind(value = R.id.btn_connect_close)
	ToggleButton btn_connect_close;
	@Bind(value = R.id.btn_date)
	Button btn_date;
	@Bind(value = R.id.btn_frequency_check)
	Button btn_frequency_check;
	@Bind(value = R.id.btn_operator_info)
	Button btn_operator_info;
	@Bind(value = R.id.btn_traffic_ctrl)
	ToggleButton btn_traffic_ctrl;
	@Bind(value = R.id.btn_traffic_waring)
	ToggleButton btn_traffic_waring;
	@Bind(value = R.id.edv_total)
	EditText edv_total;
	@Bind(value = R.id.edv_used)
	EditText edv_used;
	@Bind(value = R.id.edv_waring_mouth)
	EditText edv_waring_mouth;
	@Bind(value = R.id.txv_waring_day)
	TextView txv_waring_day;
	/**
	 * Holds the dialog currently shown, so the item listeners built in showDialog can dismiss it;
	 * each showDialog call replaces it.
	 */
	AlertDialog mDialog;
	Context mContext;
	@Bind(value = R.id.btn_traffic_screen_close)
	ToggleButton btn_traffic_screen_close;

	/**
	 * Positions in the dates and check_frequency string arrays. They preselect the dialog items
	 * and index the arrays for the button labels, so they must stay within the array bounds.
	 */
	int mDateIndex = 0;
	int mFrequencyIndex = 0;
	/**
	 * -1 means not yet measured; onWindowFocusChanged fills it in once.
	 */
	private int mStatusBarHeight = -1;
	/**
	 * Preference keys for the switch states. TRAFFIC_WARING_USED_SWITCH holds the state of
	 * btn_connect_close.
	 */
	public static final String TRAFFIC_MANAGER_SWITCH = "TRAFFIC_MANAGER_SWITCH";
	public static final String TRAFFIC_WARING_SCREEN_CLOSE_SWITCH = "TRAFFIC_WARING_SCREEN_CLOSE_SWITCH";
	public static final String TRAFFIC_WARING_SWITCH = "TRAFFIC_WARING_SWITCH";
	public static final String TRAFFIC_WARING_USED_SWITCH = "TRAFFIC_WARING_USED_SWITCH";

	public static final String CHECK_FREQUENCY = "CHECK_FREQUENCY";

	@Override
	public void setView() {
		setContentView(R.layout.activity_traffic_setting);
		Helper.initSystemBar(this);
		mHandler = new Handler(this);
	}

	@Override
	public void initView() {
		float scale = ScreenUtils.getRealScale(this);
		View v = findViewById(R.id.rl_traffic_setting);
		ScaleUtils.scaleViewAndChildren(v, scale, 0);
	}

	@Override
	public void setListener() {

	}

	@Override
	public void initData() {
		mContext = this;
		// Restores each toggle from its saved state: ctrl, screen-close and connect-close default
		// to on, and the warning switch defaults to off.
		btn_traffic_ctrl.setChecked(Helper.get(this, TRAFFIC_MANAGER_SWITCH,
				true));
		btn_traffic_waring.setChecked(Helper.get(this, TRAFFIC_WARING_SWITCH,
				false));
		btn_traffic_screen_close.setChecked(Helper.get(this,
				TRAFFIC_WARING_SCREEN_CLOSE_SWITCH, true));
		btn_connect_close.setChecked(Helper.get(this,
				TRAFFIC_WARING_USED_SWITCH, true));
		int total = 0;
		int used = 0;
		int threshold = 0;
		DatabaseHelper helper = DatabaseHelper.getInstance(this);
		// Any failure here leaves the remaining values at 0. A failed read of the used traffic
		// leaves only that value at 0, so the threshold sent below is still the stored one.
		try {
			// The total is stored in bytes and converted for display; a null result leaves it at
			// 0.
			String strTotal = helper.exeScalar("select MAX_TRAFFIC from NETCTRL");
			if (strTotal != null) {
				total = Helper.bytesToMb(Long.valueOf(strTotal));
			}
			try {
				used = Helper
						.bytesToMb(Long.valueOf(MainActivity.getVpnService()
								.getUsedTraffic()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			String strThreshold = helper
					.exeScalar("select THRESHOLD_VALUE from NETCTRL");
			// The threshold is parsed as an int and shown without any byte conversion.
			threshold = Integer.parseInt(strThreshold);
		} catch (Exception e) {
			e.printStackTrace();
		}
		DatabaseHelper.destoryInstance();
		edv_total.setText(total + "");
		edv_used.setText(used + "");
		edv_waring_mouth.setText(threshold + "");
		try {
			// Sends the warning flag (1 when the saved warning switch is on, otherwise 0) together
			// with the threshold. The returned byte count is shown in megabytes, and a null or
			// empty reply leaves the text unchanged.
			String freeSize = MainActivity.getVpnService().setMaxTrafficValue(
					(Helper
							.get(this, TRAFFIC_WARING_SWITCH, false) == false) ? 0
							: 1, threshold);
			if (freeSize != null && !freeSize.isEmpty()) {
				txv_waring_day.setText(Helper.bytesToMb(Long.valueOf(freeSize))
						+ "");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// The listeners are attached after the texts are set, so filling the fields above does not
		// trigger the leading-zero watcher.
		onEditTextFocusChange(edv_total);
		onEditTextFocusChange(edv_used);
		onEditTextFocusChange(edv_waring_mouth);
		// Falls back to a fixed label when no operator has been saved.
		btn_operator_info.setText(Helper.get(this, OperatorInfoActivity.OPERATOR_INFO,
				"上海-移动-全球通"));
		mDateIndex = Helper.get(this, OperatorInfoActivity.DATE, 0);
		mFrequencyIndex  = Helper.get(this, CHECK_FREQUENCY, 0);
		// Both labels come from the saved indices: the dates entry gets a suffix appended, and the
		// frequency entry is shown as it is.
		btn_date.setText(getResources().getStringArray(R.array.dates)[mDateIndex]
				+ "号");
		btn_frequency_check.setText(getResources().getStringArray(R.array.check_frequency)[mFrequencyIndex]);
	}

	@Override
	protected void onResume() {
		// 200 ms after each resume, handleMessage refreshes the billing day and operator label, so
		// values saved on another screen appear on return.
		mHandler.sendEmptyMessageDelayed(MSG_CODE, 200);
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The sentinel makes this run once. A height of 0 is kept, so the margin is then never set
		// and the height is never measured again.
		if (-1 == mStatusBarHeight) {
			mStatusBarHeight = Helper.getStatusBarHeight(this);
			if (mStatusBarHeight > 0) {
				RelativeLayout rl = (RelativeLayout) this
						.findViewById(R.id.rl_title);
				ViewGroup.LayoutParams params = rl.getLayoutParams();
				if (params != null
						&& params instanceof ViewGroup.MarginLayoutParams) {
					((ViewGroup.MarginLayoutParams) params).topMargin = mStatusBarHeight;
					rl.setLayoutParams(params);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Marks the first check as done when either field holds a positive number, for example
			// total 0 and used 35. The parse runs before clearEditTextFocus, so an empty field
			// throws and the flag stays unset.
			if (Integer.parseInt(edv_total.getText().toString()) > 0
					|| Integer.parseInt(edv_used.getText().toString()) > 0) {
				Helper.set(this, TrafficManagerActivity.FIRST_CHECK, false);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		clearEditTextFocus();
		super.onDestroy();
	}

	/**
	 * Clearing focus fires the focus listener of whichever field still has focus, with hasFocus
	 * false. That sends its edited value to the service, so this must run before super.onDestroy().
	 */
	private void clearEditTextFocus() {
		edv_total.clearFocus();
		edv_used.clearFocus();
		edv_waring_mouth.clearFocus();
	}

	@Override
	public void onClick(View v) {
		// For a toggle, isChecked already returns the new state when this runs.
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.btn_traffic_screen_close:
			// The switch is saved before the service call, so the stored state survives a
			// RemoteException.
			Helper.set(this, TRAFFIC_WARING_SCREEN_CLOSE_SWITCH,
					btn_traffic_screen_close.isChecked());
			try {
				MainActivity.getVpnService().setLockedTipFlag(
						btn_traffic_screen_close.isChecked());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_operator_info:
			startActivity(new Intent(this, OperatorInfoActivity.class));
			this.overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			break;
		case R.id.btn_date:
			showDialog(DialogType.DIALOG_DATE);
			break;
		case R.id.btn_frequency_check:
			showDialog(DialogType.DIALOG_CHECK_FREQUENCY);
			break;
		case R.id.btn_traffic_ctrl:
			try {
				MainActivity.getVpnService().gprsManager(
						btn_traffic_ctrl.isChecked());
				Helper.set(this, TRAFFIC_MANAGER_SWITCH,
						btn_traffic_ctrl.isChecked());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// falls through: the warning settings are applied again as well
		case R.id.btn_traffic_waring:
			Helper.set(this, TRAFFIC_WARING_SWITCH,
					btn_traffic_waring.isChecked());
			try {
				// The threshold comes from the field's current text. Empty text throws
				// NumberFormatException after the switch has been saved, and the service is then
				// not called.
				MainActivity.getVpnService().setMaxTrafficValue(
						(btn_traffic_waring.isChecked() ? 1 : 0),
						Integer.parseInt(edv_waring_mouth.getText().toString()));
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
			break;
		case R.id.btn_connect_close:
			Helper.set(this, TRAFFIC_WARING_USED_SWITCH,
					btn_connect_close.isChecked());
			try {
				MainActivity.getVpnService().setDisconnectFlag(
						btn_connect_close.isChecked());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Attaches two listeners to a numeric field: one pushes its value to the VPN service when
	 * focus leaves, and the other strips leading zeros during typing.
	 */
	private void onEditTextFocusChange(final EditText edv) {
		edv.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String value = edv.getText().toString();
					// Empty input counts as 0 and is written back into the field at the end.
					if (value.length() == 0) {
						value = "0";
					}

					try {
						switch (edv.getId()) {
						// Total and used are recalibrated separately, with -1 in the slot of the
						// value not being edited; for example, a total of 500 sends (500, -1).
						case R.id.edv_total:
							MainActivity.getVpnService().recalibrateGPRS(
									Integer.parseInt(value), -1);
							break;
						case R.id.edv_used:
							MainActivity.getVpnService().recalibrateGPRS(-1,
									Integer.parseInt(value));
							break;
						case R.id.edv_waring_mouth:
							// Sends the new threshold with the saved warning flag and shows the
							// reply converted by bytesToMb; any failure is caught below.
							String freeSize = MainActivity
									.getVpnService()
									.setMaxTrafficValue(
											(Helper
													.get(mContext,
															TRAFFIC_WARING_SWITCH,
															false) == false) ? 0
													: 1,
											Integer.parseInt(value));
							txv_waring_day.setText(Helper.bytesToMb(Long
									.valueOf(freeSize)) + "");
							break;
						default:
							break;
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Runs even when the service call fails, so the field always shows the
					// normalized value.
					edv.setText(value);
				}
			}
		});
		edv.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// strip a leading zero from multi-digit input
				if (s.length() != 0) {
					String value = s.toString();
					if (value.length() > 1) {
						if (value.startsWith("0")) {
							// Setting the text calls this method again, so "007" becomes "07" and
							// then "7", while a single "0" is kept. The cursor is then moved to
							// the end.
							edv.setText(value.substring(1, value.length()));
							edv.setSelection(edv.getText().length());
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	/**
	 * Selects which picker showDialog builds.
	 */
	enum DialogType {
		DIALOG_DATE, DIALOG_CHECK_FREQUENCY
	}

	/**
	 * Builds a single-choice picker with the current index preselected. Tapping an item applies it
	 * at once and closes the dialog through mDialog.
	 */
	private void showDialog(final DialogType type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (type == DialogType.DIALOG_DATE) {
			builder.setTitle("结算日期");
			builder.setSingleChoiceItems(R.array.dates, mDateIndex,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							btn_date.setText(getResources().getStringArray(R.array.dates)[whichButton] + "号");
							mDateIndex = whichButton;
							// setClearDay takes a day one above the index, so index 0 gives day 1.
							AdsTrafficStatistics.singleTrafficStatistics().setClearDay(mDateIndex + 1); // saves DATE too
							mDialog.dismiss();
						}
					});
		} else if (type == DialogType.DIALOG_CHECK_FREQUENCY) {
			builder.setTitle("套餐自动校准频率");
			builder.setSingleChoiceItems(R.array.check_frequency,
					mFrequencyIndex, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							btn_frequency_check.setText(getResources().getStringArray(R.array.check_frequency)[whichButton]);
							mFrequencyIndex = whichButton;
							// Unlike the date choice, the frequency index is saved here directly.
							Helper.set(mContext, CHECK_FREQUENCY, mFrequencyIndex);
							mDialog.dismiss();
						}
					});
		}

		// The cancel listener does nothing: the dialog closes itself and the indices stay
		// unchanged.
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		mDialog = builder.create();
		mDialog.show();
	}

	/**
	 * The only message code handleMessage acts on; only onResume sends it.
	 */
	private final int MSG_CODE = 1;

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_CODE:
			// Rereads the same stored values that initData uses, so labels changed elsewhere are
			// shown.
			mDateIndex = Helper.get(this, OperatorInfoActivity.DATE, 0);
			btn_date.setText(getResources().getStringArray(R.array.dates)[mDateIndex]
					+ "号");
			btn_operator_info.setText(Helper.get(this, OperatorInfoActivity.OPERATOR_INFO,
					"上海-移动-全球通"));
			break;
		default:
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}
}
