/*
 * Shows a paged list of timeline items for the current channel. GetTimelineObjectsCall fetches
 * each page, and the TimelineObjects singleton holds the items that the adapter reads. onCreate
 * asks for the first page; later pages start from lastTimestamp when the user reaches the end of
 * the list by dragging, flinging or d-pad, until an empty reply sets noMoreElementsOnServer.
 * Replies arrive in onMessage as 304 or 305, which refresh the list and hide the progress bar.
 * Rows load thumbnails through ImageCache and BitmapManager, and when scrolling stops an AsyncTask
 * calls destroy() on items outside the visible range.
 */
package com.evdario.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.utils.BitmapManager;
import com.utils.ImageCache;
import com.utils.Utils;
import com.evdario.App;
import com.evdario.Logger;
import com.evdario.R;
import com.evdario.model.TimelineObject;
import com.evdario.model.TimelineObjects;
import com.evdario.net.GetTimelineObjectsCall;
import com.evdario.ui.State;

import java.util.Vector;

public class TimelineActivity extends State {
	
	private TimelineAdapter adapter;
	private ListView timelineList;
	private ProgressBar progressBar;
	/**
	 * Timestamp of the last loaded item, kept as a string and passed to the next request; null
	 * asks for the first page.
	 */
	private String lastTimestamp;
	/**
	 * Set once an empty reply arrives; from then on no scroll or key path asks for more.
	 */
	private boolean noMoreElementsOnServer;
	/**
	 * Kept so onPause can drop the pending request by its caller id.
	 */
	private GetTimelineObjectsCall currentCall;
	/**
	 * True during a touch scroll or fling; getView passes it to BitmapManager.
	 */
	private boolean isScrolling;
	/**
	 * Direction of the last finger move, set by the touch listener; on idle, only a downward
	 * scroll loads more.
	 */
	private boolean wasScrollingDown;
	/**
	 * Set in onResume and cleared in onPause; error dialogs appear only while it is true.
	 */
	private boolean active;
	private LinearLayout errorView;
	private TextView tvError;
	
	public TimelineActivity() {}

	@Override
	public void onCreate(Bundle icicle) {
		setFullscreen();
		setNoTitle();
		
		super.onCreate(icicle);

		setContentView(R.layout.timeline_layout);
		
		timelineList = (ListView) findViewById(R.id.timeline_view);
		progressBar = (ProgressBar) findViewById(R.id.timeline_progress_bar);
		tvError = (TextView)findViewById(R.id.timeline_field_error_text);
		errorView = (LinearLayout)findViewById(R.id.timeline_error_field);
		
		timelineList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: // fallthrough
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					isScrolling = true;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					isScrolling = false;
					// Redraws the visible rows once scrolling stops, so getView runs again with
					// isScrolling false.
					timelineList.invalidateViews(); // force refresh of items

					// on touch we check if we scrolled to the end and then load more frames
					if (!noMoreElementsOnServer && wasScrollingDown && view.getLastVisiblePosition() == view.getCount() - 1) {
						Logger.debug("XXX", "scrolling down");
						loadResultsFrom(lastTimestamp, false);
					}
			    	
			    	// Passes the first visible position, the last visible position and the count,
			    	// so rows outside that range are released.
			    	new UnusedItemsCleaner().execute(timelineList.getFirstVisiblePosition(), timelineList.getLastVisiblePosition(), timelineList.getCount());
					break;
				}	
			}
	
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// note: we try again to check if we reached the bottom of the container so we can load more data. This is needed because we may have not reached the with the fling to the end
		        View lastVisibleView = (firstVisibleItem + visibleItemCount == totalItemCount) ? view.getChildAt(visibleItemCount - 1) : null;
		        // check if last item is visible and bottom of item is smallen than bottom of scroll window  
		        if (lastVisibleView != null && (lastVisibleView.getBottom() < view.getBottom()) && !noMoreElementsOnServer && progressBar.getVisibility() != View.VISIBLE){
		        	loadResultsFrom(lastTimestamp, false);
		        }
			}
			
		});

		timelineList.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE && event.getHistorySize() > 0) {
					// Compares the oldest historical Y of this move with the current Y; a finger
					// moving up means the content scrolls down.
					wasScrollingDown = event.getHistoricalY(0) > event.getY();
				}
				return false;
			}
		});

		
		// to get items when scrolling with dpad
		timelineList.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
						Logger.debug("XXX", "timelineView pos=" + timelineList.getSelectedItemPosition());
						// When the selection is past row 0, it moves one row down and the key is
						// consumed. Otherwise the selection is set in place and false lets the
						// ListView handle the key.
						int pos = timelineList.getSelectedItemPosition();
						boolean advanced = pos > 0;
						if (advanced)
							++pos;
						timelineList.setSelection(pos);

						// if last element is selected we scroll down and load more frames from server if available
						if (pos == timelineList.getCount() - 1 && !noMoreElementsOnServer) {
							Logger.debug("XXX", "scrolling down");
							loadResultsFrom(lastTimestamp, false);
						}
						if (advanced)
							return true;
					}
					
					if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
						Logger.debug("XXX", "timelineView pos=" + timelineList.getSelectedItemPosition());
						// The up key moves the selection back one row, never below 0, and the key
						// is never consumed.
						int pos = timelineList.getSelectedItemPosition();
						if (pos > 0)
							--pos;
						timelineList.setSelection(pos);
					}
				}
				return false;
			}
		});
		
		timelineList.setDivider(new ColorDrawable(0xffa0a0a0));
		timelineList.setDividerHeight(1);
		
		// First request: no timestamp, with force set.
		loadResultsFrom(null, true);
		
	}

	@Override
	protected void onResume() {
		if (App.instance == null) {
			System.exit(0);
		} else {
			super.onResume();
			active = true;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		active = false;

		overridePendingTransition(0, R.anim.slide_out_bottom);

		// Asks Utils.removeHttpRequest to drop the most recently started request, identified by
		// its caller id.
		if (currentCall != null) {
			Logger.debug("HTTPENGINE", "Trying to close connection on " + getClass().getSimpleName());
			Utils.removeHttpRequest(currentCall.getCallerId());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the cache references held by the shared TimelineObjects singleton.
		TimelineObjects.getInstance().clearCacheReferences();
	}
		
	//--------------------------------------------------------------------------------------
	//
	//-- Build TimelineView
	//
	//--------------------------------------------------------------------------------------
	public void buildTimeline(Vector<TimelineObject> tObjects) {
		
		// Hands the items to the singleton; the adapter reads from it, so notifyDataSetChanged is
		// enough to show them.
		TimelineObjects.getInstance().setTimelineObjects(tObjects);

		Logger.debug("LISTVIEW", "-------------------------");
		
		// The adapter and the click listener are created only on the first reply; later pages only
		// notify.
		if (adapter == null) {
			adapter = new TimelineAdapter(this, R.layout.timeline_item);
			timelineList.setAdapter(adapter);

			timelineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					TimelineObject tObject = adapter.getItem(position);
					String frameId = tObject.getFrameId();
					App.menuWillOpenOnResume = false;
					FramesActivity.getInstance().getFrameByURL(App.urlGetFrame + frameId);
					finish();
					overridePendingTransition(0, R.anim.slide_out_bottom);
				}
			});
			adapter.notifyDataSetChanged();
		} else {
			adapter.notifyDataSetChanged();
		}
		// The next page request continues from the timestamp of the last item in the singleton.
		lastTimestamp = String.valueOf(adapter.getLastItem().getTimestamp());
		Logger.debug("LISTVIEW", "adapter count: " + adapter.getCount() + " lastTimestamp: " + lastTimestamp);
	}
	
	//--------------------------------------------------------------------------------------
	//
	//------------------------- START REQUEST TO LOAD MORE FRAMES --------------------------
	//
	//--------------------------------------------------------------------------------------
	public void loadResultsFrom(String lastTimestamp, boolean force) {
		// Shows the progress bar and disables the list before the request; the reply arrives on
		// the handler as 304 or 305. Each call replaces currentCall.
		showProgressBar(true);
		GetTimelineObjectsCall call = new GetTimelineObjectsCall();
		call.start(handler, App.currentChannelInfo.getId(), lastTimestamp, force);

		currentCall = call;
	}
	
	public void onClick(View v) {
		if (v.getId() == R.id.timeline_back_button) {
			finish();
		}
	}
	
	private void showProgressBar(boolean show) {
		// The onScroll check reads this visibility to avoid firing a duplicate request.
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		
		// disable clicks until data is there
		timelineList.setEnabled(!show);
	}

	@Override
	protected void onMessage(Message msg) {
		switch (msg.what) {
		case 304:
			
			buildTimeline((Vector<TimelineObject>)msg.obj);
			showProgressBar(false);
			
			break;
			
		case 305:
			// An empty string on 305 means the server has no more items. If no page ever loaded
			// (adapter still null), the list is replaced by the empty-timeline text. A non-empty
			// string is an error, shown as a dialog only while active.
			String err = (String)msg.obj;
			
			if (Utils.isStringEmpty(err)) {
				// server is empty
				noMoreElementsOnServer = true;
				
				if (adapter == null)
					showError(getString(R.string.AlertTimelineEmpty));
			} else {
				// handle error
				if (active)
					showOkDialog(handler, 0, R.string.AlertCaptionError, R.string.AlertGenericError);
			}
			showProgressBar(false);
			break;
		}
	}
	
	private void showError(String errStr) {
		// An empty string shows the list and hides the error view; any other string does the
		// reverse and shows that text.
		if (Utils.isStringEmpty(errStr)) {
			timelineList.setVisibility(View.VISIBLE);
			errorView.setVisibility(View.INVISIBLE);
		} else {
			timelineList.setVisibility(View.INVISIBLE);
			tvError.setText(errStr);
			errorView.setVisibility(View.VISIBLE);
		}
	}
	
	//--------------------------------------------------------------------------------------
	//
	//----------------------------------------- ADAPTER ----------------------------------
	//
	//--------------------------------------------------------------------------------------
	public class TimelineAdapter extends BaseAdapter {
		
		/**
		 * These row view fields are reassigned on every getView call and hold only the most
		 * recently bound row.
		 */
		private Context context;
		private int resId;
		private TextView frameTitle;
		private TextView framePushUser;
		private TextView frameDate;
		private ImageView frameImage;
		
		public TimelineAdapter(Context context, int textViewResourceId) {
			this.context = context;
			this.resId = textViewResourceId;
		}

		@Override
		public int getCount() {
			// Count and items come from the TimelineObjects singleton, not from storage in the
			// adapter.
			return TimelineObjects.getInstance().getCount();
		}

		@Override
		public TimelineObject getItem(int pos) {
			return TimelineObjects.getInstance().getTimelineObjectAt(pos);
		}
		
		public TimelineObject getLastItem() {
			return TimelineObjects.getInstance().getLastTimelineObject();
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}
		
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			TimelineObject tObject = getItem(pos);
			View rowView = convertView;
			Logger.debug("LISTVIEW", "in getview pos=" + pos + " convertView=" + rowView);
			// Inflates a row only when no recycled view is passed in.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(resId, parent, false);
				Logger.debug("LISTVIEW", "rowview id null at pos=" + pos + " convertView=" + rowView + " frameid="+ tObject.getFrameId() + " title=" + tObject.getTitle() + " imageurl=" + tObject.getImageUrl());
			}
			
			frameTitle = (TextView)rowView.findViewById(R.id.timeline_object_title);
			frameTitle.setText(tObject.getTitle());
			framePushUser = (TextView)rowView.findViewById(R.id.timeline_object_push_user);
			framePushUser.setText("");
			
			String dateFormat = getResources().getString(R.string.DateFormatTimelinePattern);
			// The code treats the stored timestamp as 9999999999 minus seconds, so subtracting
			// gives seconds and times 1000 gives milliseconds. For example, stored 8599999999
			// gives 1400000000 s, which is 1400000000000 ms.
			long maxTimestamp = 9999999999L;
			String dateStr = DateFormat.format(dateFormat, (maxTimestamp - tObject.getTimestamp()) * 1000).toString();
			// Upper-cases the first character of the formatted date.
			dateStr = dateStr.substring(0, 1).toUpperCase() + dateStr.substring(1);
			frameDate = (TextView)rowView.findViewById(R.id.timeline_object_timestamp);
			frameDate.setText(dateStr);
			
			frameImage = (ImageView)rowView.findViewById(R.id.timeline_object_image);
			
			// Build key: frame_id + _ + frame_push_timestamp
			String key = tObject.getFrameId() + "_" + tObject.getTimestamp();
			
			//---- Load general image
			frameImage.setImageBitmap(null);
			frameImage.setTag(key);
			
			// try to get the thumbnail from the cache, otherwise fetch it
			Bitmap loadedBmp = ImageCache.getInstance(1).get(key, tObject.getImageUrl(), "", false);
			BitmapManager.loadBitmapFromCacheOrFetch(loadedBmp, frameImage, key, tObject.getImageUrl(), isScrolling);
			
			return rowView;
		}

	}
	
	//--------------------------------------------------------------------------------------
	//
	//------------------------------------- ASYNCTASK - CLEAR UNUSED ----------------------------------
	//
	//--------------------------------------------------------------------------------------
	private class UnusedItemsCleaner extends AsyncTask<Integer, Integer, String> {
	    /**
	     * params are the first visible position, the last visible position and the count. Example:
	     * 5, 9 and 30 destroy items 0 to 4 and 10 to 29.
	     */
	    protected String doInBackground(Integer... params) {
	    	Logger.debug("IMAGECACHE", "################# timelineactivity: releasing unused items firstVisible: " + params[0] + " lastVisible: " + params[1] + " total:" + params[2]);
			int i;
    		for (i = 0; i < params[0]; i++){
    			Logger.debug("IMAGECACHE", "################# destroying " + i + " frameid " + adapter.getItem(i).getFrameId());
    			adapter.getItem(i).destroy();
    		}
    		
    		for (i = params[1] + 1; i < params[2]; i++){
    			Logger.debug("IMAGECACHE", "################# destroying " + i + " frameid " + adapter.getItem(i).getFrameId());
    			adapter.getItem(i).destroy();
    		}
    		return null;
	    }
	}
}
