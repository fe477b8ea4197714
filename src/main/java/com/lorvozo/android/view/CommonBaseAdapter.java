/*
 * Base adapter that keeps a context, an inflater and weakly held bitmaps by key, and routes change
 * or invalidation notifications through a Handler so any thread can request them.
 */
package com.lorvozo.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public abstract class CommonBaseAdapter extends BaseAdapter {
	
	protected Context context = null;
	
	protected HashMap<String, WeakReference<Bitmap>> images = new HashMap<String, WeakReference<Bitmap>>();
	
	protected LayoutInflater inflater = null;
	
	protected Object tag;
	
	public  CommonBaseAdapter(Context c) {
		this.context = c;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * The no-argument Handler binds to the constructing thread's Looper; what 0 means changed, 1
	 * invalidated.
	 */
	protected Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if (msg.what == 1){
				notifyDataSetInvalidated();
			} else if (msg.what == 0){
				notifyDataSetChanged();
			}
		}
	};
	
	public void syncNotifyDataSetChanged() {
		handler.sendEmptyMessage(0);
	}
	public void syncNotifyDataSetInvalidated() {
		handler.sendEmptyMessage(1);
	}
	
	public abstract void clear();
	
	/**
	 * Always 0, so items have no distinct ids here.
	 */
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * After this, the sync methods throw NullPointerException.
	 */
	public void destroy() {
		handler = null;
		context = null;
	}
	
	/**
	 * Empties the map, recycles bitmaps still reachable, then invalidates so views rebind; any
	 * exception is printed and ends the pass.
	 */
	public void recycleBitmaps(){		
		try {			
			Object[] keys = images.values().toArray();
			images.clear();	
			for(int i = 0; i < keys.length ;i++){	
				if( ((java.lang.ref.WeakReference<android.graphics.Bitmap>) keys[i]).get() != null){
					( ( java.lang.ref.WeakReference<android.graphics.Bitmap>) keys[i]).get().recycle();
				}	
			}
			syncNotifyDataSetInvalidated();
		}catch( Exception e ){
			e.printStackTrace();	
		}
	}
	public Object getTag() {
		return tag;
	}
	public void setTag(Object tag) {
		this.tag = tag;
	}
}
