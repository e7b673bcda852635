/*
 * Shows a live list of which apps are using network traffic and how fast. A ThreadShow thread
 * fills the shared uid and realtimeflow arrays from AdsTrafficStatistics, drops this app's own
 * entry with clearArray, and posts message 1 to the handler. The handler starts a GetInfoByUid
 * task on the UI thread. That task copies the arrays under the same lock, looks each uid up in the
 * APPINFOS table, and hands labels, package names and speeds to a RealTimeAdapter. The loop keeps
 * sampling until flag is cleared.
 */
package com.syrarex;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.adapter.RealTimeAdapter;
import com.entity.AdsTrafficStatistics;
import com.entity.ColumnHelper;
import com.entity.DatabaseHelper;
import com.extdata.Helper;
import com.utils.ViewParamsUtils;
import com.syrarex.customview.WaveView;

import java.util.ArrayList;
import java.util.List;

public class RealTimeFlow extends Activity
{
	private View fence1;
	private View fence2;
	private View fence3;
	private View fence4;
	private View fence5;
	/**
	 * Number of valid entries in uid and realtimeflow. The sampler thread writes it under the uid
	 * lock, and GetInfoByUid reads it under the same lock.
	 */
	private int index;
	private ListView realflowtime_list;
	private WaveView waveview;
	/**
	 * Set by initView so that onWindowFocusChanged resizes the title bar once, on the first focus
	 * change after creation.
	 */
	private boolean isCreate = false;
	private RelativeLayout title_bar_rl = null;
	private Thread thread;
	/**
	 * Parallel arrays filled by getstruct: slot i holds a uid, and slot i of realtimeflow holds
	 * its speed, for the first index slots only. The uid array is also the lock that guards both
	 * arrays and index.
	 */
	private int[] uid = new int[1000];
	private int[] realtimeflow = new int[1000];
	/**
	 * The back button and onDestroy clear this, so ThreadShow exits after its current pass.
	 */
	volatile boolean flag = true;
	/**
	 * Last non-null lookup result: labels at position 0 and package names at position 1, as built
	 * by doInBackground.
	 */
	private List<String[]> result_adapter = null;
	private ImageView realtime_default = null;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.realtime_flow);
		
		initView();
		// The sampler starts after initView, because its messages lead to tasks that set an
		// adapter on realflowtime_list.
		thread = new Thread(new ThreadShow());
		thread.start();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		flag = false;
	}

	private void initView()
	{
		isCreate = true;
		Helper.initSystemBar(RealTimeFlow.this);
		findViewById(R.id.top_back_btn).setLayoutParams(ViewParamsUtils.getBtnParams(RealTimeFlow.this));
		title_bar_rl = (RelativeLayout)findViewById(R.id.top_back_btn_rl);
		title_bar_rl.setLayoutParams(ViewParamsUtils.getBtnRlParams(RealTimeFlow.this));
		title_bar_rl.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				flag = false;
			}
		});
		
		fence1 = findViewById(R.id.realtime_fence1);
		// The fences are 2 high and each sits 58 below the one before. Fence n
		// therefore starts (n-1)*60 below fence1, which puts fence5 at 240.
		RelativeLayout.LayoutParams fence1_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,Helper.getdpbypx(2, RealTimeFlow.this));
		fence1_params.addRule(RelativeLayout.BELOW,R.id.titlebar_ll);
		fence1.setLayoutParams(fence1_params);
		
		fence2 = findViewById(R.id.realtime_fence2);
		RelativeLayout.LayoutParams fence2_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,Helper.getdpbypx(2, RealTimeFlow.this));
		fence2_params.addRule(RelativeLayout.BELOW,R.id.realtime_fence1);
		fence2_params.topMargin = Helper.getdpbypx(58, RealTimeFlow.this);
		fence2.setLayoutParams(fence2_params);
		
		fence3 = findViewById(R.id.realtime_fence3);
		RelativeLayout.LayoutParams fence3_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,Helper.getdpbypx(2, RealTimeFlow.this));
		fence3_params.addRule(RelativeLayout.BELOW,R.id.realtime_fence2);
		fence3_params.topMargin = Helper.getdpbypx(58, RealTimeFlow.this);
		fence3.setLayoutParams(fence3_params);
		
		fence4 = findViewById(R.id.realtime_fence4);
		RelativeLayout.LayoutParams fence4_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,Helper.getdpbypx(2, RealTimeFlow.this));
		fence4_params.addRule(RelativeLayout.BELOW,R.id.realtime_fence3);
		fence4_params.topMargin = Helper.getdpbypx(58, RealTimeFlow.this);
		fence4.setLayoutParams(fence4_params);
		
		fence5 = findViewById(R.id.realtime_fence5);
		RelativeLayout.LayoutParams fence5_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,Helper.getdpbypx(2, RealTimeFlow.this));
		fence5_params.addRule(RelativeLayout.BELOW,R.id.realtime_fence4);
		fence5_params.topMargin = Helper.getdpbypx(58, RealTimeFlow.this);
		fence5.setLayoutParams(fence5_params);
		
		waveview = (WaveView)findViewById(R.id.waveview);
		RelativeLayout.LayoutParams waveview_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,Helper.getdpbypx(303, RealTimeFlow.this));
		waveview_params.addRule(RelativeLayout.BELOW,R.id.titlebar_ll);
		waveview_params.topMargin = Helper.getdpbypx(15, RealTimeFlow.this);
		waveview.setLayoutParams(waveview_params);
		
		realflowtime_list = (ListView)findViewById(R.id.realflowtime_list);
		RelativeLayout.LayoutParams realflowtime_list_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		// The list takes the rest of the screen below wave_rl, the container that holds the wave
		// view.
		realflowtime_list_params.addRule(RelativeLayout.BELOW,R.id.wave_rl);
		realflowtime_list.setLayoutParams(realflowtime_list_params);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if(isCreate)
		{
			// title_bar_rl is reused here for the titlebar container, replacing the back-button
			// row it held since initView. The bar gets a scaled height of 110 and a top margin
			// equal to the status-bar height, so it sits below the status bar.
			title_bar_rl = (RelativeLayout) findViewById(R.id.titlebar);
			LinearLayout.LayoutParams titlebar_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Helper.getdpbypx(110, RealTimeFlow.this));
			titlebar_params.topMargin = Helper.getStatusBarHeight(RealTimeFlow.this);
			title_bar_rl.setLayoutParams(titlebar_params);
			isCreate = false;
		}
	}
	/**
	 * Turns one sample of uids into display names. doInBackground returns a two-element list or
	 * null. Only a non-null, non-empty result replaces the list adapter, so a failed lookup leaves
	 * the previous list on screen.
	 */
	public class GetInfoByUid extends AsyncTask<String,Integer,List<String[]>>
	{
		/** The speeds of the sample whose uids this pass looks up. */
		private int[] speeds;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
		}
		
		@Override
		protected List<String[]> doInBackground(String... argvs)
		{
			List<String[]> result = new ArrayList<String[]>();
			DatabaseHelper dbh = DatabaseHelper.getInstance(RealTimeFlow.this);
			// The sampler may take a new sample meanwhile; this pass works on a copy of one whole
			// sample, taken while the sampler is not writing.
			int count;
			int[] uids;
			synchronized (uid)
			{
				count = index;
				uids = uid.clone();
				speeds = realtimeflow.clone();
			}
			// The arrays are sized to count, but the loop stops after i==10. At most 11 entries
			// are filled and any later slots stay null.
			String[] labels = new String[count];
			String[] packageNames =  new String[count];
			for (int i=0;i<count;i++)
			{
		        // One query per uid. If any uid has no APPINFOS row, the whole pass returns null;
		        // onPostExecute then keeps the old adapter, and a later sample tries again.
		        List<String[]> cls = dbh.exeScalars(16, "SELECT * FROM APPINFOS where APPINFOS._id=?", uids[i]+"");
		        if(cls.size()==0)
		        {
		        	return null;
		        }
		        // The first matching row supplies the package name and the label.
		        packageNames[i]=cls.get(0)[ColumnHelper.APPINFOS_APPPACGENAME];
		        labels[i]=cls.get(0)[ColumnHelper.APPINFOS_APPNAME];
		        if(i==10)
		        {
		        	break;
		        }
			}
			
			result.add(labels);
			result.add(packageNames);
			// Each pass gets the helper through getInstance and releases it here, so the next pass
			// starts with a fresh getInstance call.
			DatabaseHelper.destoryInstance();
			return result;
		}

		@Override
		protected void onPostExecute(List<String[]> result)
		{
			super.onPostExecute(result);
			if (result != null && result.size()>0)
			{
				result_adapter = result;
				// speeds is the copy taken with the same sample, so its slot i lines up with
				// labels[i] and packageNames[i]. Entries past the first 11 still have speeds but
				// have null names.
				RealTimeAdapter adapter = new RealTimeAdapter(RealTimeFlow.this,result_adapter,speeds);  //传递
				realflowtime_list.setAdapter(adapter);
			}
		}
	}
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg)
		{
			 switch(msg.what)
			 {
			    case 1:
			    	// the lookup task starts on the UI thread, as AsyncTask requires
			    	new GetInfoByUid().execute();
			    	break;
		     }

		}
	};
	/**
	 * Sampler loop run on its own thread. Each pass takes one sample under the uid lock. When the
	 * sample has entries, the pass posts message 1 and waits 5000 ms.
	 */
	class ThreadShow implements Runnable
	{
		@Override
		public void run()
		{
			while(flag)
			{
				try
				{
					// Up to 1000 pairs fit the arrays. The return value becomes the new count.
					// The lookup task copies the arrays under the same lock, so it sees whole samples.
					synchronized (uid)
					{
						index = AdsTrafficStatistics.singleTrafficStatistics().getstruct(uid, realtimeflow, 1000);
						clearArray();
					}
					// With no entries, no lookup is scheduled and the loop samples again at once,
					// without sleeping.
					if(index>0)
					{
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
						// The sleep paces lookups to one per 5 seconds. An interrupt lands in the
						// catch below, which prints it, and the loop goes on while flag is true.
						Thread.sleep(5000);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Removes this app's own uid from the current sample, so the list shows only other apps;
	 * ThreadShow calls it under the uid lock right after getstruct. If the package lookup throws,
	 * t_uid stays 0 and the search looks for uid 0. Only the first match is removed. For example,
	 * index 3 with uid {10050, own, 10071} finds own at 1, shifts 10071 into slot 1, and index
	 * becomes 2. realtimeflow is shifted the same way, so the speeds stay paired with their uids.
	 */
	public void clearArray()
	{
		int t_uid = 0;
		try
		{
			t_uid = getPackageManager().getApplicationInfo("com.syrarex", PackageManager.GET_ACTIVITIES).uid;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		int found = 0;
		int ownIndex = 0;
		for(int i =0 ;i <index;i++)
		{
			if(uid[i] == t_uid)
			{
				found = 1;
				ownIndex = i;
				break;
			}
		}
		if(found == 1)
		{
			// drop this app's own entry from both arrays
			for(int j=ownIndex;j<index;j++)
			{
				uid[j] = uid[j+1];
			}
			for(int j=ownIndex;j<index;j++)
			{
				realtimeflow[j] =  realtimeflow[j+1];
			}
			index--;
		}
	}

}
