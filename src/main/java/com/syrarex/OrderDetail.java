/*
 * Shows one month's orders from the shop server as a swipeable list, and lets the user close an
 * unpaid order or delete a finished one. onCreate picks the month from the launching intent and
 * builds the request URL. initView lays out the header and spinner and starts getOrderRecord,
 * whose response goes through parseData into mMessageItems for SlideAdapter to render row by row.
 * A swipe-revealed button leads to onClick, which marks the row, and then closeOrder sends a
 * DELETE and updates or removes that row when it answers. Row state is shared through
 * mMessageItems, currentStatus, item and SilderListView's static fields such as DeleteNum, and the
 * adapter exists only after the first successful parse.
 */
package com.syrarex;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.extdata.AdsApplication;
import com.extdata.Helper;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.message.PushAgent;
import com.utils.ViewParamsUtils;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;

public class OrderDetail extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, SilderListView.OnRefreshListener  {

	private Handler handler;
	/**
	 * Shared row pointer: getView sets it to the row being bound, and onClick and closeOrder's
	 * callback overwrite it, so its value depends on which of them ran last.
	 */
	MessageItem item;
	
	MotionEvent event;

	private TextView Num;
	
	/**
	 * 联系人姓名
	 */
	private String name;

	/**
	 * 列表
	 */
	private SilderListView mListView;
	/**
	 * ListView数据符
	 */
	private TextView title;
	/**
	 * time, and title above it, point at the views of the most recently inflated row; getView
	 * assigns them only while building a new row, to adjust that row's layout.
	 */
	private TextView time;
	private TextView phoneNumber;
	private TextView nameandlocation;
	private TextView price;
	private String status_flag;

	/**
	 * Year followed by a two-digit month, built in onCreate; for example month "7" gives the year
	 * then "07", and month "11" gives the year then "11".
	 */
	private String url_time;

	/**
	 * 数据存放的List
	 */
	List<MessageItem> mMessageItems = new ArrayList<MessageItem>();

	/**
	 * 列表条目数据
	 */
	public class MessageItem {
		/**
		 * title and price hold the package size and pay price as text, and status_flag holds the
		 * server's integer status, which the adapter also overwrites locally with 6 or 10.
		 */
		public String title;
		public String time;
		public String phoneNumber;
		public String nameandlocation;
		public int iconRes;
		public String price;
		public String status;
		public int status_flag;
		public String location;
		public String phone_location;
		public String order_num;
		public String phone_telName;
		public int order_type;
	}

	/**
	 * ListView的适配器
	 */
	SlideAdapter mListViewAdapter = null;

	/**
	 * 订单记录链接url
	 */
	private String url = null;

	/**
	 * The last parsed list response; each call to parseData replaces it.
	 */
	private OrderDataHistory Data = null;
	/**
	 * The parsed body of the last DELETE response, read with the same shape as a list response.
	 */
	OrderDataHistory Code = null;

	/**
	 * 时间月份的设置
	 */
	private String month = null;

	private ImageView top_back;

	/**
	 * Set in onCreate so that onWindowFocusChanged sizes the title bar once per creation, on the
	 * first focus change.
	 */
	private boolean isCreate = false;

	private RelativeLayout orderdetail_titlebar = null;

	/* 初始化顶部界面的参数 */
	private RelativeLayout chooseBar = null;

	private TextView orderdetail_first;

	private TextView orderdetail_second;

	private RelativeLayout orderdetail_item_rl = null;

	private RelativeLayout orderdetail_top_back_btn_rl = null;

	/**
	 * The last row time parsed in getView, reused across rows.
	 */
	private Date date = null;

	private Handler handler_progress = new Handler();

	/** 加载中圆圈动画 **/
	private ObjectAnimator objectAnimator = null;

	/** 加载中背景 **/
	private ImageView load_bg = null;

	/** 加载中的转动效果 **/
	private ImageView loading_progress = null;

	/** 设置加载背景 **/
	private android.widget.RelativeLayout.LayoutParams rl_params = null;

	/** 根据传过来的month_have判断为哪个页面 **/
	private String month_have = null;
	
	/**是否是第一个页面或第二个页面的flag**/
	private boolean flag = true;
	
	/**
	 * The status a closed row had before update2 set it to 10; getView writes it back when that
	 * row is next bound.
	 */
	private int currentStatus = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orderdetail);
		PushAgent.getInstance(getApplicationContext()).onAppStart();
		Helper.initSystemBar(this);
		
		// month is null on each new instance, so the intent decides it: "Flow_true" means the
		// current month and clears flag, and "Order_true" takes the month passed in the "month"
		// extra.
		if (month == null) {  //月份默认值
			Intent mIntent = this.getIntent();
			month_have = mIntent.getStringExtra("month_have");
			System.out.println("month_have"+month_have);
			if (month_have != null) {
				if (month_have.equals("Flow_true")) {
					Calendar calendar = Calendar.getInstance();
				    // Calendar.MONTH counts from 0, so one is added to get 1 to 12.
				    int month1 = calendar.get(Calendar.MONTH)+1;
					month = month1 + "";
					flag = false;
				} else if (month_have.equals("Order_true")){
					month = mIntent.getStringExtra("month");
				}
			}
		}
		// The numeric value only decides whether a leading zero is needed in url_time.
		int month_default = Integer.parseInt(month);
		Calendar calendar = Calendar.getInstance();
		int year1 = calendar.get(Calendar.YEAR) ;
		if(month_default<10){
			url_time = year1+"0"+month;
		}else if(month_default>=10){
			url_time = year1+""+month;
		}
		// The URL is fixed here for the life of the activity, so pull-to-refresh reloads the same
		// month.
		url = "https://flow.shop.example/v1/orders?month=" + url_time + "&token=" + AdsApplication.getInstance().getNativeToken();
		System.out.println("month=" + url_time);
		isCreate = true;
		// initView starts the request, so url has to be set before this call.
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * 初始化UI
	 */
	private void initView() {

		mListView = (SilderListView) findViewById(R.id.list);
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		top_back = (ImageView) findViewById(R.id.orderdetail_top_back_btn);
		top_back.setLayoutParams(ViewParamsUtils.getBtnParams(this));

		orderdetail_top_back_btn_rl = (RelativeLayout) findViewById(R.id.orderdetail_top_back_btn_rl);
		orderdetail_top_back_btn_rl.setLayoutParams(ViewParamsUtils.getBtnRlParams(this));
		orderdetail_top_back_btn_rl.setOnClickListener(this);

		/**
		 * 初始化头部
		 */

		chooseBar = (RelativeLayout) findViewById(R.id.orderdetail_chooseBar);
		// The choose bar is sized in code from Helper.getdpbypx(80) rather than from the layout
		// file.
		LinearLayout.LayoutParams mRelparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Helper.getdpbypx(80, this));
		chooseBar.setLayoutParams(mRelparams);

		// 历史按钮
		orderdetail_second = (TextView) findViewById(R.id.orderdetail_second);
		android.widget.RelativeLayout.LayoutParams rl_layout2 = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rl_layout2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl_layout2.addRule(RelativeLayout.CENTER_VERTICAL);
		orderdetail_second.setTextSize(14);
		rl_layout2.rightMargin = Helper.getdpbypx(40, this);
		orderdetail_second.setLayoutParams(rl_layout2);
		orderdetail_second.setOnClickListener(this);

		// 充值记录按钮
		orderdetail_first = (TextView) findViewById(R.id.orderdetail_first);
		android.widget.RelativeLayout.LayoutParams rl_layout = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rl_layout.addRule(RelativeLayout.CENTER_VERTICAL);
		orderdetail_first.setTextSize(14);
		rl_layout.leftMargin = Helper.getdpbypx(45, this);
		orderdetail_first.setLayoutParams(rl_layout);
		orderdetail_first.setOnClickListener(this);

		/** 初始化加载中 **/
		load_bg = (ImageView) findViewById(R.id.orderdetail_load_bg);
		loading_progress = (ImageView) findViewById(R.id.orderdetail_loading_progress);
		rl_params = new android.widget.RelativeLayout.LayoutParams(Helper.getdpbypx(100, this), Helper.getdpbypx(100, this));
		rl_params.addRule(RelativeLayout.CENTER_IN_PARENT);
		load_bg.setLayoutParams(rl_params);
		loading_progress.setLayoutParams(rl_params);
		// The request starts last because showLoadingProgress uses load_bg and loading_progress,
		// which are only looked up and sized just above.
		getOrderRecord();
	}

	/** 获取订单记录 **/
	private void getOrderRecord() {
		showLoadingProgress(true);
		HttpUtils httpUtils = new HttpUtils();
		// A cache expiry of 0 keeps a repeated GET of the same URL, such as a pull-to-refresh,
		// from being answered out of xUtils' cache.
		httpUtils.configCurrentHttpCacheExpiry(0);
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				if (result != null) {
					// Rows are parsed only when Helper.realSuccess accepts the body; otherwise the
					// list is left as it was.
					if (Helper.realSuccess(result)) {
						parseData(result);
					}
				}
				// The spinner is hidden on every success path, whether or not the body was parsed.
				showLoadingProgress(false);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				System.out.println("订单查询失败了");
				error.printStackTrace();
				showLoadingProgress(false);
			}
		});
	}

	/**
	 * 解析订单记录接口返回的数据
	 * 
	 * @param result
	 */
	final void parseData(String result) {
		Gson gson = new Gson();
		Helper.PrintLog("orderdetail_result = " + result);
		System.out.println("result" + result);
		Data = gson.fromJson(result, OrderDataHistory.class);

		// 获取发来的包大小
		for (int i = 0; i < Data.items.size(); i++) {
			MessageItem mMessageItem = new MessageItem();
			// The numbers are stored as text; a package_size of 500 becomes "500", which getView
			// shows as "充值500M ".
			mMessageItem.title = "" + Data.items.get(i).package_size;
			mMessageItem.price = "" + Data.items.get(i).payprice;
			mMessageItem.time = Data.items.get(i).time;
			mMessageItem.phoneNumber = Data.items.get(i).phone.number;
			mMessageItem.status_flag = Data.items.get(i).status;
			mMessageItem.phone_location = Data.items.get(i).phone.location;
			mMessageItem.order_num = Data.items.get(i).order_num;
			mMessageItem.phone_telName = Data.items.get(i).phone.isp_name;
			mMessageItem.order_type = Data.items.get(i).order_type;

			mMessageItems.add(mMessageItem);
		}

		// A new adapter is built on every parse and the refresh and click listeners are attached
		// again, so onClick and onRefresh rely on at least one successful parse.
		mListViewAdapter = new SlideAdapter();
		mListView.setAdapter(mListViewAdapter);
		mListView.setOnRefreshListener(this);
		mListView.setOnItemClickListener(this);
		showLoadingProgress(false);
	}

	/**
	 * ListView的数据适配器
	 * 
	 */
	class SlideAdapter extends BaseAdapter {

		/**
		 * Taken from the activity, so rows inflate with the activity's theme.
		 */
		private LayoutInflater mInflater;

		SlideAdapter() {
			super();
			mInflater = getLayoutInflater();
		}

		/** 改变删除条目的状态栏status **/
		public void update(int position) {
			// Status 6 makes getView show "交易失败" with a "删除" button, which is how a closed unpaid
			// order is shown after the server answers.
			mMessageItems.get(position).status_flag = 6;
			notifyDataSetChanged();
			mListView.invalidate();
		}

		public void update1() {
			notifyDataSetChanged();
			mListView.invalidate();
		}
		
		public void update2() {
			// SilderListView.DeleteNum is the index of the row whose delete button was last
			// touched.
			int DeleteNum = SilderListView.DeleteNum;
			//获取当前删除条目的订单状态码
			currentStatus = mMessageItems.get(DeleteNum).status_flag;
			
			// 10 is a local display state: getView shows "交易失败" and then puts currentStatus back,
			// so the row shows as failed only until its next rebind.
			mMessageItems.get(DeleteNum).status_flag = 10;
			notifyDataSetChanged();
			mListView.invalidate();
		}
		/** 删除当前条目 **/
		public void DeleteItem(int position) {
			// The guard covers an empty list only; the position comes from indexOf in closeOrder's
			// callback.
			if (mMessageItems.size() != 0) {
				mMessageItems.remove(position); // 删除指定条目
			}

			SlideAdapter.this.notifyDataSetChanged(); // 刷新数据
			mListView.invalidate();
		}

		public void closeItem() {
			SlideAdapter.this.notifyDataSetChanged();
			mListView.invalidate();
		}

		public int getCount() {
			return mMessageItems.size();
		}

		public Object getItem(int position) {
			return mMessageItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows arrive as SliderView because getView returns only SliderView
			// instances.
			SliderView slideView = (SliderView) convertView;
			if (slideView == null) {
				// A new row is built from list_item, given fixed padding and sizes, wrapped in a
				// SliderView, and its ViewHolder is stored as the tag so later rebinds skip the
				// findViewById calls.
				View itemView = mInflater.inflate(R.layout.list_item, null);
				orderdetail_item_rl = (RelativeLayout) itemView.findViewById(R.id.orderdetail_item_rl);
				android.widget.RelativeLayout.LayoutParams mparams = new android.widget.RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Helper.getdpbypx(80, OrderDetail.this));
				orderdetail_item_rl.setLayoutParams(mparams);
				// 设置titie的布局
				title = (TextView) itemView.findViewById(R.id.title);
				android.widget.RelativeLayout.LayoutParams t_params = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				title.setTextSize(16);
				title.setPadding(Helper.getdpbypx(28, OrderDetail.this), 0, 0, 0);
				title.setLayoutParams(t_params);
				// 设置time的布局
				time = (TextView) itemView.findViewById(R.id.time);
				android.widget.RelativeLayout.LayoutParams ti_params = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				time.setTextSize(12);
				time.setPadding(Helper.getdpbypx(28, OrderDetail.this), Helper.getdpbypx(45, OrderDetail.this), 0, 0);
				time.setLayoutParams(ti_params);

				slideView = new SliderView(OrderDetail.this);
				slideView.setContentView(itemView);
				holder = new ViewHolder(slideView);
				slideView.setTag(holder);
			} else {
				holder = (ViewHolder) slideView.getTag();
			}

			item = mMessageItems.get(position);
			// Collapses a recycled row that was left slid open for another order.
			slideView.shrink();
			// A recycled row may come from an order that hid its delete button and slide.
			holder.deleteHolder.setVisibility(View.VISIBLE);
			slideView.setSlideViewEnable(true);
			// Contact lookup matches the number text exactly, so the dashed form from
			// formatPhoneNumber is tried when the plain number finds nothing.
			name = getContact(OrderDetail.this, item.phoneNumber);

			if (name == null || name.isEmpty()) {
				name = getContact(OrderDetail.this, formatPhoneNumber(item.phoneNumber));
			}
			holder.icon.setImageResource(item.iconRes);
			// title 描述的构成
			if (item.order_type == 1) {
				holder.title.setText("充值" + item.title + "M ");
				holder.price.setText("-" + item.price);
			}else if (item.order_type == 100) {
				holder.title.setText("赠送" + item.title + "M ");
				holder.price.setText("-0.0");
			} else {
				holder.title.setText("");
				holder.price.setText("");
			}
			holder.price.setTextSize(18);
			// With no contact name the location and carrier are shown after the number; otherwise
			// the name is shown with whichever of location and carrier are not null.
			if (name == null) {
				
				holder.phoneNumber.setText(item.phoneNumber + " ");  
				holder.nameandlocation.setText("("+item.phone_location+item.phone_telName+")");
			} else if (item.phone_location == null) {
				holder.phoneNumber.setText(item.phoneNumber + " ");
				holder.nameandlocation.setText(name);
			} else if (item.phone_telName == null) {
				holder.phoneNumber.setText(item.phoneNumber + " ");
				holder.nameandlocation.setText(name + "("+item.phone_location+")");
			} else{
				holder.phoneNumber.setText(item.phoneNumber + " ");
				holder.nameandlocation.setText(name + "("+item.phone_location+item.phone_telName+")");
			}
				
			
			// 添加status描述
			if (item.status_flag == 1) {
				holder.status.setText("等待付款");
				holder.status.setTextColor(getResources().getColor(R.color.yello_order));
				holder.deleteHolder_text.setText("关闭");
				holder.deleteHolder_text.setTextSize(15);
			} else if (item.status_flag == 2 || item.status_flag == 3) {
				holder.status.setText("正在充值");
				holder.status.setTextColor(getResources().getColor(R.color.yello_order));
				holder.deleteHolder.setVisibility(View.GONE);
				// This listener replaces the list's own touch listener and returns false, so the
				// list still gets each event; it drives SilderListView's static pull-to-refresh
				// state by hand, starting a refresh when released past the threshold.
				mListView.setOnTouchListener(new View.OnTouchListener() { // 弹起
							public boolean onTouch(View v, MotionEvent event) {
								switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									System.out.println("父类的监听事件 输出");
									if (SilderListView.firstVisibleItem == 0) {
										SilderListView.isRecorded = true;
										SilderListView.startY = (int) event.getY();
									}
									break;
								case MotionEvent.ACTION_UP:
								case MotionEvent.ACTION_CANCEL:
									// 根据下拉刷新状态更新头部
									if (SilderListView.state == SilderListView.PULL_TO_REFRESH) {
										SilderListView.state = SilderListView.DONE;
										SilderListView.refreshHeaderViewByState();
									} else if (SilderListView.state == SilderListView.RELEASE_TO_REFRESH) {
										SilderListView.state = SilderListView.REFRESHING;
										SilderListView.refreshHeaderViewByState();
										SilderListView.onRefresh();
									}
									SilderListView.isRecorded = false;
									break;
								case MotionEvent.ACTION_MOVE:
									SilderListView.whenMove(event);
									break;
								}
								return false;
							}
						});
				// Turning off sliding stops the user from reaching a close or delete action on
				// this row.
				slideView.setSlideViewEnable(false);
			} else if (item.status_flag == 4) {
				holder.status.setText("订购成功");
				holder.status.setTextColor(getResources().getColor(R.color.grey_order));
				holder.deleteHolder_text.setTextSize(15);
				holder.deleteHolder_text.setText("删除");
			} else if (item.status_flag == 5 || item.status_flag == 7) {
				holder.status.setText("失败 正在退款");
				holder.status.setTextColor(getResources().getColor(R.color.yello_order));
				holder.deleteHolder.setVisibility(View.GONE);
				mListView.setOnTouchListener(new View.OnTouchListener() { // 弹起
							public boolean onTouch(View v, MotionEvent event) {
								switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									System.out.println("父类的监听事件 输出");
									if (SilderListView.firstVisibleItem == 0) {
										SilderListView.isRecorded = true;
										SilderListView.startY = (int) event.getY();
									}
									break;
								case MotionEvent.ACTION_UP:
								case MotionEvent.ACTION_CANCEL:
									// 根据下拉刷新状态更新头部
									if (SilderListView.state == SilderListView.PULL_TO_REFRESH) {
										SilderListView.state = SilderListView.DONE;
										SilderListView.refreshHeaderViewByState();
									} else if (SilderListView.state == SilderListView.RELEASE_TO_REFRESH) {
										SilderListView.state = SilderListView.REFRESHING;
										SilderListView.refreshHeaderViewByState();
										SilderListView.onRefresh();
									}
									SilderListView.isRecorded = false;
									break;
								case MotionEvent.ACTION_MOVE:
									SilderListView.whenMove(event);
									break;
								}
								return false;
							}
						});
				slideView.setSlideViewEnable(false);
			} else if (item.status_flag == 8) {
				holder.status.setText("退款成功");
				holder.status.setTextColor(getResources().getColor(R.color.grey_order));
				holder.deleteHolder_text.setTextSize(15);
				holder.deleteHolder_text.setText("删除");
			} else if (item.status_flag == 6) {
				holder.status.setText("交易失败");
				holder.status.setTextColor(getResources().getColor(R.color.grey_order));
				holder.deleteHolder_text.setTextSize(15);
				holder.deleteHolder_text.setText("删除");
			} else if (item.status_flag == 10) {
				holder.status.setText("交易失败");
				holder.status.setTextColor(getResources().getColor(R.color.grey_order));
				holder.deleteHolder_text.setTextSize(15);
				holder.deleteHolder_text.setText("删除");
				// The status saved by update2 is written back so that closeOrder's callback and
				// later rebinds see the real server status; 0 means nothing was saved.
				if(currentStatus !=0 ){//记录修改删除前的固定状态
					item.status_flag = currentStatus;
				}
			}

			// 添加time描述：当天显示时分，否则显示月日
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
			SimpleDateFormat month = new SimpleDateFormat("MM");
			SimpleDateFormat day = new SimpleDateFormat("dd");
			SimpleDateFormat hour = new SimpleDateFormat("HH");
			SimpleDateFormat minute = new SimpleDateFormat("mm");

			try {
				date = sDateFormat.parse(item.time);

			} catch (ParseException e) {
				e.printStackTrace();
			}
			String m_year = yearFormat.format(date);
			String m_month = month.format(date);
			String m_day = day.format(date);
			String m_hour = hour.format(date);
			String m_minute = minute.format(date);

			Calendar cal = Calendar.getInstance();
			int year1 = cal.get(Calendar.YEAR);
			int month1 = cal.get(Calendar.MONTH) + 1;
			int day1 = cal.get(Calendar.DAY_OF_MONTH);
			
			String now_year = year1 + "";
			// Today's month and day are zero-padded to match the "MM" and "dd" output, so "07"
			// compares equal to month 7.
			String now_month = (month1 < 10 ? ("0" + month1) : (month1 + ""));
			String now_day = (day1 < 10 ? ("0" + day1) : (day1 + ""));
			

			// An order from today shows "今天  HH:mm" with its order number; any other date shows
			// "MM-dd", so year is used only in the comparison.
			if (m_year.equals(now_year) && m_month.equals(now_month) && m_day.equals(now_day)) {
				
				holder.time.setText("今天  " + m_hour + ":" + m_minute + "   "+item.order_num);
			}else {
				holder.time.setText(m_month+"-"+m_day+"   "+item.order_num);
			}

			// Every row's button goes to the activity's onClick, which reads
			// SilderListView.DeleteNum, not this position, to find the row.
			holder.deleteHolder.setOnClickListener(OrderDetail.this);

			return slideView;
		}

	}

	/**
	 * 获取通讯录姓名
	 * 
	 * @param context
	 * @param phone
	 * @return
	 */
	private String getContact(Context context, String phone) {
		String name = null;

		String[] projection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
				, ContactsContract.CommonDataKinds.Phone.NUMBER };

		// The selection matches the NUMBER column exactly, so "13812345678" and "138-1234-5678"
		// are separate lookups.
		Cursor cursor = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", new String[] { String.valueOf(phone) }, null);

		if (cursor != null) {
			// With no matching row, getString throws and the exception is swallowed, so the method
			// returns null; only the first match's name is used.
			cursor.moveToPosition(0);
			try {
				name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			} catch (Exception e) {
			}
			// The cursor is closed whether or not a name was read.
			cursor.close();
		}
		return name;
	}

	private class ViewHolder {
		/**
		 * Looks the child views up once per row, for reuse by later getView calls.
		 */
		public ViewHolder(View view) {
			icon = (ImageView) view.findViewById(R.id.icon);
			title = (TextView) view.findViewById(R.id.title);
			price = (TextView) view.findViewById(R.id.orderdetail_price);
			time = (TextView) view.findViewById(R.id.time);
			phoneNumber = (TextView) view.findViewById(R.id.phoneNumber);
			nameandlocation = (TextView) view.findViewById(R.id.nameandlocation);
			status = (TextView) view.findViewById(R.id.status);
			Num = (TextView) view.findViewById(R.id.Num);
			deleteHolder = (ViewGroup) view.findViewById(R.id.holder);
			deleteHolder_text = (TextView) view.findViewById(R.id.delete);
		}

		public ImageView icon;
		public TextView time;
		public TextView title;
		public TextView phoneNumber;
		public TextView nameandlocation;
		public TextView price;
		public TextView status;
		public TextView Num;
		public ViewGroup deleteHolder;
		public TextView deleteHolder_text;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	/** 订单记录实体 **/
	public class OrderDataHistory {
		/**
		 * Gson fills these fields by name, so they must match the server's JSON keys: code and
		 * items, and for each item order_num, package_size, payprice, phone with number, location
		 * and isp_name, status, time and order_type.
		 */
		public String code;
		public ArrayList<Items> items;

		public class Items {
			public String order_num;
			public int package_size;
			public float payprice;
			public PhoneInformation phone;
			public int status;
			public String time;
			public int order_type;
		}

		public class PhoneInformation {
			public String number;
			public String location;
			public String isp_name;
		}
	}

	public void onClick(View view) {
		// The delete button of any row: an unpaid order (status 1) is marked as closed at once
		// through update2, other rows are only redrawn, and the DELETE is sent for the same
		// DeleteNum row.
		if (view.getId() == R.id.holder)// 删除订单(关闭订单)
		{
			item = mMessageItems.get(SilderListView.DeleteNum);
			int status_flag = item.status_flag;
			System.out.println("item.status_flag" + status_flag);
			if (status_flag == 1) {
				mListViewAdapter.update2();
			} else {
				mListViewAdapter.update1();
			}
			closeOrder(SilderListView.DeleteNum);

		} else if (view.getId() == R.id.orderdetail_top_back_btn_rl) {
			// Order.Judecreate is set before leaving, both here and when switching to the Order
			// screen below.
			Order.Judecreate = true;
			finish();
		} else if (view.getId() == R.id.orderdetail_second) {
			// Opens the Order activity and finishes this one, so back does not return here.
			Order.Judecreate = true;
			Intent it = new Intent();
			it.setClass(this, Order.class);
			startActivity(it);
			finish();
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Runs once per creation: the title bar gets a fixed height from Helper.getdpbypx(110) and
		// a top margin equal to the status bar height.
		if (isCreate) {
			Helper.initSystemBar(this);
			orderdetail_titlebar = (RelativeLayout) findViewById(R.id.orderdetail_titlebar);
			LinearLayout.LayoutParams rl_layoutp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Helper.getdpbypx(110, this));
			rl_layoutp.topMargin = Helper.getStatusBarHeight(this);
			orderdetail_titlebar.setLayoutParams(rl_layoutp);
			isCreate = false;
		}
	}

	/**
	 * 删除订单
	 * 
	 * @param DeleteNum
	 */

	private void closeOrder(int DeleteNum) {
		System.out.println("DeleteNum******" + DeleteNum);
		HttpUtils httpUtils = new HttpUtils();
		
		String token = AdsApplication.getInstance().getNativeToken();
		// The row is captured now so the callback acts on it even if DeleteNum changes in the
		// meantime.
		final MessageItem closing = mMessageItems.get(DeleteNum);
		String url_delete = "https://flow.shop.example/v1/orders/" + closing.order_num + "?token="+token;
		
		RequestParams params = new RequestParams();
		// LinkedHashMap keeps insertion order, so the JSON body lists order_num before token.
		Map<String, Object> m = new LinkedHashMap<String, Object>();// token

		m.put("order_num", closing.order_num);
		m.put("token", token);
		
		Gson gson = new Gson();
		String jsonString = gson.toJson(m);
		
		System.out.println("该订单正在删除"+closing.order_num);

		try {
			// The order number and token go in both the URL and this JSON body.
			params.setBodyEntity(new StringEntity(jsonString));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// onSuccess branches on status_flag as it is when the response arrives. A closed status-1
		// row is seen as 1 again only if getView has already rebound it and restored
		// currentStatus; while it is still 10 it falls through to closeItem.
		// The row handled is the one closed here, found again by its item, since another row may
		// be touched (SilderListView.DeleteNum) before the response arrives.
		httpUtils.send(HttpRequest.HttpMethod.DELETE, url_delete, params, new RequestCallBack<String>() {

			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				System.out.println("删除成功" + result);

				Gson gson = new Gson();
				Code = gson.fromJson(result, OrderDataHistory.class);
				// item is pointed at the captured row, and its current index is looked up because
				// rows may have been removed since the request was sent.
				item = closing;
				int position = mMessageItems.indexOf(item);
				int status_flag = item.status_flag;
				System.out.println(status_flag + "***********");
				if (position < 0) {
					return; // the list was reloaded meanwhile and shows the shop's state
				}
				if (item.status_flag == 1) {
					// An unpaid order that was closed stays in the list with status 6, "交易失败", so
					// it can be deleted later.
					mListViewAdapter.update(position);
				} else if (item.status_flag == 4 || item.status_flag == 6 || item.status_flag == 8) {
					// Completed, failed and refunded orders (4, 6, 8) are removed from the list.
					mListViewAdapter.DeleteItem(position); // 刷新
					System.out.println("SilderListView.DeleteNum" + SilderListView.DeleteNum);
				} else {
					// Other statuses are only redrawn, which collapses the slid-open row.
					mListViewAdapter.closeItem();
				}
			}

			public void onFailure(HttpException error, String msg) {
				System.out.println("删除失败" + msg);
				error.printStackTrace();
			}
		});
	}

	/** 加载中圆圈的动画 **/
	final void showLoadingProgress(boolean show) {
		if (show) {
			// A new animator is made on each show: a 360-degree turn every 2000 ms, linear and
			// repeating until cancelled.
			objectAnimator = ObjectAnimator.ofFloat(loading_progress, "rotation", 0f, 360f).setDuration(2000);
			objectAnimator.setInterpolator(new LinearInterpolator());
			objectAnimator.setRepeatCount(ValueAnimator.INFINITE);

			objectAnimator.start();
			load_bg.setVisibility(View.VISIBLE);
			loading_progress.setVisibility(View.VISIBLE);
		} else {
			load_bg.setVisibility(View.GONE);
			loading_progress.setVisibility(View.GONE);
			// The null check covers hiding before any show has created an animator.
			if (objectAnimator != null) {
				objectAnimator.cancel();
			}
		}
	}
	
	private String formatPhoneNumber(String number){
		
		StringBuilder sb = new StringBuilder();
	    try{
	        // Splits an 11-digit number as 3-4-4, so "13812345678" becomes "138-1234-5678"; a
	        // shorter input such as "12345" stops at the first substring that is out of range and
	        // returns "123-".
	        sb.append(number.substring(0,3));
	        sb.append("-");
	        sb.append(number.substring(3,3+4));
	        sb.append("-");
	        sb.append(number.substring(3+4,3+4+4));//字符串截取
	    }catch(IndexOutOfBoundsException e){
	    	
	    }
		return sb.toString();
	}


	@Override public void onRefresh() {

		// The list is emptied first because parseData appends to mMessageItems.
		mMessageItems.clear();
		mListViewAdapter.notifyDataSetChanged();
		getOrderRecord();
		// The refresh header is closed as soon as the request is queued, before the new rows
		// arrive in parseData.
		mListView.onRefreshComplete();
	}
}
