/*
 * Backs a scrolling list of apps: each row shows an app's name and logo plus one of a download
 * button, a progress bar, or an on/off switch, depending on its download and install state.
 * getView reads everything from mapplist by position. Row positions map to download slots by
 * skipping positions 0 and 22, so row 5 uses slot 4 and row 25 uses slot 23. A static counter
 * limits how many downloads can run at once. A Handler created on each click writes progress back
 * into mapplist, and notifyDataSetChanged then redraws the rows.
 */
package com.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.trinea.android.common.util.FileUtils;

import com.syrarex.FilterListActivity;
import com.syrarex.R;
import com.entity.AppInfo;
import com.extdata.AdsPuc;
import com.extdata.Helper;
import com.extdata.ImageManager;
import com.lannevio.DownloadUtils;
import com.lannevio.SettingUtils;
import com.lannevio.ToggleListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class FilterListAdapter extends BaseAdapter {

    private Context mContext;
    private ImageManager im;
    /**
     * Holds the only row data. The list is replaced as a whole by addItemLast or addItemTop, and
     * getView, the click listeners and the Handler all index into it by row position.
     */
    private List<AppInfo> mapplist = new ArrayList<AppInfo>();
    
    /**
     * Static, so the count is shared by every adapter instance. The download click raises it and
     * refuses to start when it is already 5 or more. Only setItemCancleInstall lowers it.
     */
    private static int num_download=0;
    
    public static synchronized void addDownloadNum(){
    	num_download++;
    }

    public static synchronized void decreaseDownloadNum(){
        num_download--;
}
    public FilterListAdapter(Context context) {
        im = new ImageManager(context);
        mContext = context;
    }

    @Override
    public int getCount() {
        return mapplist.size();
    }

    @Override
    public Object getItem(int position) {
        return mapplist.get(position);
    }
    
    /**
     * Does a linear scan and returns the first entry whose package name matches, ignoring case.
     * Returns null when nothing matches, including when packageName is null, since
     * equalsIgnoreCase(null) is false.
     */
    public AppInfo checkExist(String packageName) {
    	for(AppInfo appInfo: mapplist) {
    		if(appInfo.getPackagename().equalsIgnoreCase(packageName))
    			return appInfo;
    	}
    	return null;
    }
    
    /**
     * Copies the local app id to every entry with the same id, not only the first one. It does not
     * notify, so rows redraw only when the caller notifies.
     */
    public void setItem(AppInfo appInfo) {
    	for(AppInfo appInfo2: mapplist) {
    		if(appInfo.getId() == appInfo2.getId()) {
    			appInfo2.setLoaclAppid(appInfo.getLoaclAppid());
    		}
    	}
    }
    
    /**
     * An out-of-range position returns before the counter is touched. Otherwise the counter goes
     * down even if the row was not marked as downloading.
     */
    public void setItemCancleInstall (int position) {
    	if (position < 0 || position >= mapplist.size())
    		return ;
    	decreaseDownloadNum();
    	mapplist.get(position).setDownloadState(false);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	
    	final View conView; 
    	final int pos = position;
        ViewHolder holder;
         
        final int index;
        String tmpTag = null;
        
        // Row views are reused: a new view gets a holder stored as its tag, and a recycled view
        // gets its holder back from the tag. The shared bShow flag is set false on inflate and
        // true on reuse.
        if (convertView == null) {  
        	
        	LayoutInflater layoutInflator = LayoutInflater.from(parent.getContext());
        	convertView=layoutInflator.inflate(R.layout.filter_list_item, null); 
        	holder=new ViewHolder();
        	holder.linearLayout = (LinearLayout)convertView.findViewById(R.id.layout_AutoPlay);
        	holder.nameview = (TextView) convertView.findViewById(R.id.appname);  
            holder.logoview = (ImageView) convertView.findViewById(R.id.applogo); 
            holder.toggleButton=(ToggleButton)convertView.findViewById(R.id.toggle_AutoPlay);
            holder.imageButton = (ImageButton)convertView.findViewById(R.id.toggleButton_AutoPlay);
            holder.downloadBtn = (Button)convertView.findViewById(R.id.download);
            holder.downloadBar = (ProgressBar)convertView.findViewById(R.id.pb_dl);
            holder.rightLayout=(RelativeLayout) convertView.findViewById(R.id.right_layout);
            holder.pgbLayout = (LinearLayout)convertView.findViewById(R.id.pgb_layout);
            holder.dlTextView = (TextView)convertView.findViewById(R.id.dl_text);
                
            holder.linearLayout.setBackgroundResource(R.drawable.list_item_selector);
            holder.logoview.setVisibility(View.VISIBLE);
        	convertView.setTag(holder);
        	
        	AdsPuc.appInfo.bShow=false;

        } else {
			holder = (ViewHolder) convertView.getTag();
			// The background and logo visibility are reset on reuse because the special-name case
			// below changes the background of whatever view it is given.
			holder.linearLayout.setBackgroundResource(R.drawable.list_item_selector);
			holder.logoview.setVisibility(View.VISIBLE);
			AdsPuc.appInfo.bShow=true;
		}
        
        DownloadUtils.setRunnable(true);
        holder.toggleButton.setFocusable(false);
        holder.imageButton.setFocusable(false);
        holder.nameview.setText(mapplist.get(position).getName());
        holder.logoview.setTag(mapplist.get(position).getLogourl());	
        
        im.loadBitmaps(holder.logoview, mapplist.get(position).getLogourl());

        // Chooses one of three row states: downloading shows the bar, installed shows the switch,
        // and anything else shows the download button.
        if(!mapplist.get(position).getDownloadState()) {
            holder.pgbLayout.setVisibility(View.GONE);

        	// Maps the row to its download slot: rows 1 to 21 give row minus 1, rows above 22 give
        	// row minus 2, and rows 0 and 22 give -1. For example, row 5 gives slot 4, and row 25
        	// gives slot 23.
        	if(mapplist.get(position).getInstallState()&& FilterListActivity.sFilterListActivity.checkInstalled(mapplist.get(position).getPackagename())) {
        		// 已安装，删除下载的安装包
        		 index = (position > 0 && position < 22) ? position - 1
                         : ((position > 22 && position < getCount()) ? position - 2
                             : -1);
                tmpTag = DownloadUtils.getFilePath(index);
            if (tmpTag != null) {
                final String fileName = tmpTag;
                // Deletes the file on a background thread. The stored path is cleared only when
                // the delete succeeds, so a failed delete is tried again the next time the row is
                // drawn.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean bsucc = FileUtils.deleteFile(fileName);
                        if (bsucc)
                            DownloadUtils.setFilePath(index, null);

                    }
                }).start();
            }

        		holder.imageButton.setVisibility(View.VISIBLE);
				holder.toggleButton.setVisibility(View.VISIBLE);
				holder.downloadBtn.setVisibility(View.GONE);
        	} else {
        		// Resetting the local id to -1 makes the row click listener below do nothing for
        		// an app that is not installed.
        		mapplist.get(position).setLoaclAppid(-1);
        		mapplist.get(position).setInstallState(false);
        		holder.imageButton.setVisibility(View.GONE);
        		holder.toggleButton.setVisibility(View.GONE);
    			holder.downloadBtn.setVisibility(View.VISIBLE);
        	}       	
        } else {
            holder.dlTextView.setText("下载中");
            holder.downloadBar.setProgress(mapplist.get(position).getProgress());
            holder.imageButton.setVisibility(View.GONE);
			holder.toggleButton.setVisibility(View.GONE);
			holder.downloadBtn.setVisibility(View.GONE);
			holder.pgbLayout.setVisibility(View.VISIBLE);
        }

        /**
         * 几个特殊application，不断网不安装
         */
        if(holder.nameview.getText().equals("看视频不等待") || holder.nameview.getText().equals("逛网站无骚扰")) {
        	holder.imageButton.setVisibility(View.VISIBLE);
			holder.toggleButton.setVisibility(View.VISIBLE);
			holder.downloadBtn.setVisibility(View.GONE);
			holder.linearLayout.setClickable(false);
			holder.linearLayout.setBackgroundResource(R.drawable.item_short_bg);
        }

        // The switch only gets a listener and a position when it is visible. Rows beyond the
        // length of APP_ON_OFF look up an empty key, which defaults to on.
        if(holder.toggleButton.getVisibility() == View.VISIBLE) {
        	holder.toggleButton.setOnCheckedChangeListener(
            		new ToggleListener(mContext,position,holder.toggleButton,holder.imageButton));
        	
        	String appid = (position < SettingUtils.APP_ON_OFF.length) ? SettingUtils.APP_ON_OFF[position] : "";        	
            boolean is_open = SettingUtils.get(mContext, appid, true);        
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.imageButton.getLayoutParams();

            // The layout params object belongs to a recycled view, so both align rules are written
            // on each bind. This overwrites whatever the previous row left behind.
            if (is_open) {
            	params.addRule(RelativeLayout.ALIGN_RIGHT,R.id.toggle_AutoPlay);
    			params.addRule(RelativeLayout.ALIGN_LEFT,-1);
    			holder.imageButton.setLayoutParams(params);
    			holder.imageButton.setImageResource(R.drawable.progress_thumb_selector);
    			holder.toggleButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    			
    			// The checked-change listener set above fires from setChecked when the state
    			// changes, and it runs while the shared bShow flag is false.
    			AdsPuc.appInfo.bShow=false;
    			holder.toggleButton.setChecked(is_open);
    			AdsPuc.appInfo.bShow=true;
    		} else {
    			params.addRule(RelativeLayout.ALIGN_LEFT,R.id.toggle_AutoPlay);
    			params.addRule(RelativeLayout.ALIGN_RIGHT,-1);
    			holder.imageButton.setLayoutParams(params);
    			holder.imageButton.setImageResource(R.drawable.progress_thumb_off_selector);
    			holder.toggleButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    			
    			AdsPuc.appInfo.bShow=false;
    			holder.toggleButton.setChecked(is_open);
    			AdsPuc.appInfo.bShow=true;
    		}
        }
            
        conView = convertView;
        // Looks up the holder at click time through conView, so it acts on the view's current
        // contents. Rows 0 and 22 also pass the new switch state to the activity's refreshList.
        View.OnClickListener clickToToggleListener = new android.view.View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				ViewHolder holder = (ViewHolder)conView.getTag();
				if (holder != null) {
					AdsPuc.appInfo.s_btoggleEvent = false;
					holder.toggleButton.toggle();
					if(pos == 0 || pos == 22) {
					    FilterListActivity.sFilterListActivity.refreshList(pos, holder.toggleButton.isChecked());
					}
				}
			}
		};
		
		// Makes the right-hand area clickable, so a tap there is taken and does nothing.
		holder.rightLayout.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		
		// Launches the installed app whose index in getApplicationInfos equals the row's local id.
		// For example, local id 3 with a list of 10 launches the package at index 3. A local id of
		// -1, a null list, an index past the end, or a package with no launch intent all do
		// nothing.
		View.OnClickListener clickLayoutListener = new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int localid = mapplist.get(pos).getLoaclAppid();
				List<ApplicationInfo> applList = FilterListActivity.getApplicationInfos();
				if(localid != -1 && applList != null) {
					if (localid >= applList.size()) {
						return;
					} else {
				    	ApplicationInfo appInfo = applList.get(localid);
			        	if(appInfo != null) {
			        		Intent it = mContext.getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
			        		if (it != null) {
			        			it.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			        			mContext.startActivity(it);
			    	    		MobclickAgent.onEvent(mContext, "2704");
			        		}
			        	}
					}
				}
			}
		};
        
        // The listener is attached only while the button shows this exact label. This code never
        // changes the label, so the text comes from the layout.
        if (holder.downloadBtn.getText().equals("干净安装")) {
        	holder.downloadBtn.setOnClickListener(new android.view.View.OnClickListener() {
        	
				@Override
				public void onClick(View v) {
					// The checks run in a fixed order: network first, then the cap of 5. The
					// counter is raised only after both pass.
					if (Helper.checkConnection(mContext) == false){
						Toast.makeText(mContext, "网络错误，请检查网络连接后重试", Toast.LENGTH_SHORT).show();
						return;
					}
					if(num_download>=5){
						Toast.makeText(mContext, "您已经有过多的下载任务没完成，请稍候...", Toast.LENGTH_SHORT).show();
						return;
					}
					addDownloadNum();
					final ViewHolder holder = (ViewHolder)conView.getTag();
				    holder.imageButton.setVisibility(View.GONE);
					holder.toggleButton.setVisibility(View.GONE);
					holder.downloadBtn.setVisibility(View.GONE);
					holder.pgbLayout.setVisibility(View.VISIBLE);
					holder.dlTextView.setText("下载中");
					holder.downloadBar.setProgress(0);
        	    	// Marking the row as downloading in mapplist, not only in the views, keeps the
        	    	// bar showing when the row is drawn again.
        	    	mapplist.get(pos).setDownloadState(true);
        	    	mapplist.get(pos).setPregress(0);
						
        	    	// A Handler built with no arguments is bound to the looper of the thread that
        	    	// creates it. That is the click's thread, so handleMessage can change mapplist
        	    	// and call notifyDataSetChanged on that same thread.
        	    	Handler handler = new Handler(){
        	    		@Override
                        public void handleMessage(Message msg) {
        	    			switch(msg.what) {
        	    			// Here arg1 is the slot, and the message counts only if obj is
        	    			// non-null. Slots 0 to 20 map to rows 1 to 21, and slot 21 and up map
        	    			// to slot plus 2. For example, slot 21 sets row 23's progress to 92.
        	    			case 114:
        	    			{
        	    				TextView tmpTextView = (TextView) msg.obj;
        	    				int id = msg.arg1;
        	    				if (tmpTextView == null || id < 0)
        	    					break;
        	    				if (id >= 0  && id < 21){
        	    					mapplist.get(id+1).setPregress(92);
        	    				}else if (id >=21 && id+2 < mapplist.size()) {
        	    					mapplist.get(id+2).setPregress(92);
        	    				}
        	    				break;
        	    			}
        	    			// Here arg1 is the progress and arg2 is the slot. For example, arg1 40
        	    			// with arg2 3 sets row 4 to 40. Negative values are ignored.
        	    			case 116:
        	    			{
        	    				int id = msg.arg2;
        	    				if (msg.arg1 < 0 || id < 0)
        	    					break;
        	    				
    	    					if (id >= 0  && id < 21){
	        	    				mapplist.get(id+1).setPregress(msg.arg1);
	    	    				}else if (id >= 21 && id+2 < mapplist.size()) {
	    	    					mapplist.get(id+2).setPregress(msg.arg1);
	    	    				}
        	    				
        	    				break;
        	    			}
        	    			}
        	    			// The rows are drawn again from mapplist, so the progress lands on the row
        	    			// that shows this app now.
        	    			notifyDataSetChanged();
        	    		}
        	    		
        	    	};
        	    	
        	    	// Rows 0 and 22 start no download thread, though the count was still raised
        	    	// and the row is marked downloading. The thread gets a bar and label of its own,
        	    	// not this row's, which the list hands to other apps' rows when it recycles them.
        	    	if (pos > 0 && pos < 22) {
        	    		DownloadUtils d = new DownloadUtils(mContext, pos-1, new ProgressBar(mContext), new TextView(mContext), handler, mapplist.get(pos).getId());
        	    		new Thread(d).start();
        	    	} else if (pos > 22) {
        	    		DownloadUtils d = new DownloadUtils(mContext, pos-2, new ProgressBar(mContext), new TextView(mContext), handler, mapplist.get(pos).getId());
        	    		new Thread(d).start();
        	    	}
    	    		MobclickAgent.onEvent(mContext, "2705");
    	    		
    	    		// Redraws the list so the row shows its downloading state from mapplist.
    	    		notifyDataSetChanged();
				}}
        	);
        }
        
        // The listeners are set again on each bind, because their captured position must follow
        // the row that now owns the recycled view.
        holder.imageButton.setOnClickListener(clickToToggleListener);
        holder.linearLayout.setOnClickListener(clickLayoutListener);
        
        return convertView;
    }
    /*
     * 清空当前列表并加入新的数据
     */
    public void addItemLast(List<AppInfo> applist)
    {
    	if(mapplist!=null){
    		mapplist.clear();
    	}
    	mapplist.addAll(applist);
    }
    /*
     * 清空当前列表并加入新的数据
     */
    public void addItemTop(List<AppInfo> applist)
    {
   	    if(mapplist!=null)
    		mapplist.clear();
    	mapplist.addAll(applist);

   }
    
    /**
     * Passes the call to the image loader's cache flush.
     */
    public void fluh() {
    	im.fluchCache();
    }
    
    /**
     * One holder is made for each inflated row and stored as that view's tag. It caches the child
     * views so they are looked up once.
     */
    public final class ViewHolder {
    	public LinearLayout linearLayout;
        public TextView nameview;
        public ImageView logoview;
        public ToggleButton toggleButton;
        public ImageButton imageButton;
        public ProgressBar downloadBar;
        public Button downloadBtn;
        public RelativeLayout rightLayout;
        public LinearLayout pgbLayout;
        public TextView dlTextView;
        public int progress;
    }
}
