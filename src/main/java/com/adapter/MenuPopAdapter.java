/*
 * Feeds a popup menu list with five image-only rows, decoding each row's drawable into a
 * reduced-memory bitmap every time a row is bound. The constructor reads the "new_flag_need_show"
 * config flag once to pick the fourth row's image. updateData later switches that row to the plain
 * helper image and asks the list to rebind. getView reuses row views through a ViewHolder,
 * attaches a touch listener that swaps between the normal and pressed arrays, and sizes the first
 * and last rows differently from the middle ones. The PopupWindow passed in is only stored.
 */
package com.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.syrarex.R;
import com.extdata.Helper;

import java.io.IOException;
import java.io.InputStream;

public class MenuPopAdapter extends BaseAdapter{
	Context mContext;
	PopupWindow mpopu;
	/**
	 * Normal image for each row; its length is the row count, and index 3 is the only entry
	 * changed after construction.
	 */
	int[] menupopitem = null;
	/**
	 * Image shown while a row is pressed, indexed the same way as menupopitem.
	 */
	int[] menupopitem_press = null;
	
	public MenuPopAdapter(Context context,PopupWindow popu){
		mContext=context;
		mpopu = popu;
		// Defaults to true when the key is absent, so the marked helper image shows until the flag
		// is saved as false.
		boolean isNewfeedNeedShow = Helper.ReadConfigBooleanData(mContext, "new_flag_need_show", true);
		menupopitem = new int[]{
								R.drawable.set_normal,
								R.drawable.update_normal,
								R.drawable.feedback_nomal,
								isNewfeedNeedShow?R.drawable.helper_new:R.drawable.helper,
								R.drawable.about_normal
							};
		menupopitem_press = new int[]{
				R.drawable.set_normal,
				R.drawable.update_normal,
				R.drawable.feedback_nomal,
				isNewfeedNeedShow?R.drawable.helper_new:R.drawable.helper,
				R.drawable.about_normal
		};
	
	}
	
	public void updateData(){
		// Index 3 is the helper row in both arrays; both are rewritten so that pressing the row
		// does not bring the marked image back.
		menupopitem[3] = R.drawable.helper;
		menupopitem_press[3] = R.drawable.helper;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return menupopitem.length;
	}

	@Override
	public Object getItem(int position) {
		return menupopitem[position];
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	/**
	 * Keeps the row's ImageView in the view tag so recycled rows skip findViewById.
	 */
	class ViewHolder{
		ImageView imageView;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		 View view = null;
		 final ViewHolder holder;
		 try {
			if (convertView == null) {
				 // Inflated with a null parent, so the row takes the AbsListView.LayoutParams set
				 // below rather than the layout root's params.
				 view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menupop_listitem, null);
				 
				 holder = new ViewHolder();
				 holder.imageView  = (ImageView)view.findViewById(R.id.menu_pop_list_item_iv);
				 
				 view.setTag(holder);
			 } else {
				 view = convertView;
				 holder = (ViewHolder) view.getTag();
			 }
			 
			 try {
				 holder.imageView.setImageBitmap(readBitMap(mContext, menupopitem[position]));
				 // A new listener replaces the old one on each bind, so a recycled view always
				 // reads the current position; returning false leaves the event to other handlers.
				 view.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View touchedView, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							holder.imageView.setImageBitmap(readBitMap(mContext, menupopitem_press[position]));
							break;
						// ACTION_UP falls through into the ACTION_MOVE case, so both restore the
						// normal image.
						case MotionEvent.ACTION_UP:
							holder.imageView.setImageBitmap(readBitMap(mContext, menupopitem[position]));
						case MotionEvent.ACTION_MOVE:
							holder.imageView.setImageBitmap(readBitMap(mContext, menupopitem[position]));
						default:
							break;
						}
						return false;
					}
				});
				 
				 // Row 0 is 110 tall with its image pinned to the bottom, row 4 is 111 tall with
				 // its image pinned to the top, and the rest are 100 tall with the image centered.
				 // Every image is 288 by 100 inside a 298-wide row, so the extra height leaves
				 // space above the first image and below the last.
				 if (position == 0){
					 view.setLayoutParams(new AbsListView.LayoutParams(Helper.getdpbypx(298, mContext),Helper.getdpbypx(110, mContext)));
					 RelativeLayout.LayoutParams ivpara = new RelativeLayout.LayoutParams(Helper.getdpbypx(288, mContext),Helper.getdpbypx(100, mContext));
					 ivpara.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					 ivpara.addRule(RelativeLayout.CENTER_HORIZONTAL);
					 holder.imageView.setLayoutParams(ivpara);
				} else if (position == 4){
					view.setLayoutParams(new AbsListView.LayoutParams(Helper.getdpbypx(298, mContext),Helper.getdpbypx(111, mContext)));
					RelativeLayout.LayoutParams ivpara = new RelativeLayout.LayoutParams(Helper.getdpbypx(288, mContext),Helper.getdpbypx(100, mContext));
					ivpara.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					ivpara.addRule(RelativeLayout.CENTER_HORIZONTAL);
					holder.imageView.setLayoutParams(ivpara);
				} else {
					 view.setLayoutParams(new AbsListView.LayoutParams(Helper.getdpbypx(298, mContext),Helper.getdpbypx(100, mContext)));
					 RelativeLayout.LayoutParams ivpara = new RelativeLayout.LayoutParams(Helper.getdpbypx(288, mContext),Helper.getdpbypx(100, mContext));
					 ivpara.addRule(RelativeLayout.CENTER_IN_PARENT);
					 holder.imageView.setLayoutParams(ivpara);
				}
				 
				 if (position == menupopitem.length){
					 menupopitem=null;
					 menupopitem_press=null;
					 System.gc();
				 }
			 } catch (Exception e) {
				e.printStackTrace();
			 }
		 } catch (Exception e) {
			e.printStackTrace();
		 }
		 return view;
	}
	
	/**
	 * Decodes the raw resource with RGB_565 and purgeable options, and closes the stream in
	 * finally even when decoding throws; an IOException from close is ignored.
	 */
	public static Bitmap readBitMap(Context context, int resId){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565; //开辟内存资源倍原来的1/2 
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		//获取资源图片
		InputStream is = context.getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}
}
