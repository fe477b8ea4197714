/*
 * Shows a user's activity feed in a paged list, fetched in batches of up to 50 by network calls
 * whose results come back as handler messages to onMessage. Pages are chained by the id of the
 * last loaded activity: populateListView stores it in lastResult, and the scroll, touch and D-pad
 * handlers pass it to loadResults when the end of the list is reached while moving down. The
 * activities live in the UserActivities singleton, which the adapter reads on every call, so
 * onResume clears it and reloads from the first page. For another user a follow button toggles the
 * relation through a separate call; for the session user a settings button is shown instead.
 */
package com.evdario.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.utils.BitmapManager;
import com.utils.ImageCache;
import com.utils.SeparatedListAdapter;
import com.utils.Utils;
import com.utils.ui.ImageButtonEx;
import com.evdario.App;
import com.evdario.Logger;
import com.evdario.R;
import com.evdario.model.UserActivities;
import com.evdario.model.UserActivity;
import com.evdario.model.X2TVUser;
import com.evdario.model.X2TVUsers;
import com.evdario.net.FollowUnfollowUserCall;
import com.evdario.net.GetUserActivitiesCall;
import com.evdario.ui.State;

import java.util.Vector;

public class UserActivitiesActivity extends State {

	/**
	 * Passed as the message id to showOkDialog when a load or follow call fails.
	 */
	public static final int OPEN_USER_DETAILS=0;
	/**
	 * Result code handed to finish(int) after a row's thumbnail is tapped.
	 */
	public static final int RESULT_CLOSE_FRIENDS = 1;
	private ListView detailsList;
	private ImageButtonEx btnSettings;
	private ImageButtonEx btnFollow;
	private TextView tvUsername;
	private LinearLayout progressBar;
	private GetUserActivitiesCall currentCall;
	/**
	 * Id of the last loaded activity, sent as the start of the next page; onResume passes null
	 * instead to fetch the first page.
	 */
	private String lastResult;
	private SeparatedListAdapter adapter;
	private boolean active;
	/**
	 * Taken from the Boolean payload of the error message; once true, the scroll listener stops
	 * requesting further pages.
	 */
	private boolean noMoreElementsOnServer;
	private String txtUsername;
	private LinearLayout errorView;
	private TextView tvError;
	/**
	 * True during a fling or touch scroll and passed to BitmapManager for each image; going idle
	 * clears it and invalidates the views so the rows are drawn again.
	 */
	private boolean isScrolling;
	private boolean followStatus; //true=follow, false=unfollow
	private int followBmpResId;
	private int unfollowBmpResId;
	/**
	 * Set after a confirmed follow change; onKeyDown uses it to bring FriendsActivity back when
	 * the user presses back.
	 */
	private boolean followChanged;
	private X2TVUser xtvUser;
	/**
	 * Starts true so the first time the end is reached a page can load; touch moves and D-pad keys
	 * update it.
	 */
	private boolean wasScrollingDown = true;
	private static final int MAX_ACTIVITIES=50;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullscreen();
		setContentView(R.layout.user_details);

		btnSettings = (ImageButtonEx) findViewById(R.id.userdetails_btn_settings);
		btnFollow = (ImageButtonEx) findViewById(R.id.userdetails_btn_follow);
		detailsList = (ListView) findViewById(R.id.userdetails_list);
		tvUsername = (TextView) findViewById(R.id.userdetails_username);
		progressBar=(LinearLayout)findViewById(R.id.userdetails_loading);
		tvError=(TextView)findViewById(R.id.userdetails_field_error_text);
		errorView=(LinearLayout)findViewById(R.id.userdetails_error_field);

		followBmpResId = R.drawable.follow;
		unfollowBmpResId = R.drawable.unfollow;

		// Extras mean a named user is being viewed; their display name and relation come from the
		// X2TVUsers registry.
		if (this.getIntent().getExtras()!=null){
			txtUsername = this.getIntent().getExtras().getString("username");		
			xtvUser = X2TVUsers.getInstance().getX2TVUser(txtUsername);
			tvUsername.setText(xtvUser.getDisplayName());
			tvUsername.setText(xtvUser.getDisplayName());
			btnSettings.setVisibility(View.INVISIBLE);

			//the follow button is only shown for non-facebook profiles;
			//anonymous users wont be able to follow anyone.
			if (!txtUsername.startsWith("fb:")&&(!App.sessionUserAnonymous)){
				btnFollow.setVisibility(View.VISIBLE);
				// A relation of "friends" or "followed" means the user is already followed, so the
				// button starts with the follow image; any other relation shows the unfollow
				// image.
				if (xtvUser.getRelation().equals("friends")||xtvUser.getRelation().equals("followed")) {
					followStatus = true;
					btnFollow.setImageResource(followBmpResId);
				} else {
					followStatus = false;
					btnFollow.setImageResource(unfollowBmpResId);
				}
			}
		}
		// With no username given, a signed-in user sees their own feed with settings shown and
		// follow hidden; an anonymous user keeps the empty username.
		if (Utils.isStringEmpty(txtUsername)&&!App.sessionUserAnonymous) {
			txtUsername=App.sessionUsername;
			btnSettings.setVisibility(View.VISIBLE);
			btnFollow.setVisibility(View.INVISIBLE);
			tvUsername.setText(App.sessionDisplayName);

		}
		detailsList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch(scrollState){
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					isScrolling=true;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					isScrolling = false;
					detailsList.invalidateViews();
					// Loads the next page only when the final index is visible, the last gesture
					// moved down and the server has not reported the end.
					if (view.getLastVisiblePosition()==view.getCount()-1){
						if (wasScrollingDown) {
							if (!noMoreElementsOnServer) {
								progressBar.setVisibility(View.VISIBLE);
								loadResults(lastResult, MAX_ACTIVITIES);
							}
						}
					}
					// After every stop, releases the data of rows outside the visible window on a
					// background thread.
					new UnusedItemsCleaner().execute(detailsList.getFirstVisiblePosition(), 
							detailsList.getLastVisiblePosition(), 
							detailsList.getCount());
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					isScrolling=true;
					break;
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// Runs on every scroll step and requests a page when that child ends above the
				// list's bottom edge, under the same direction and end-of-server checks.
				View listItem = view.getChildAt(detailsList.getCount() - 1);
				if (listItem!=null) {
					if (listItem.getBottom()<view.getBottom()) {
						if (!noMoreElementsOnServer) {
							if (wasScrollingDown) {
								progressBar.setVisibility(View.VISIBLE);
								loadResults(lastResult, MAX_ACTIVITIES);
							}
						}
					}
				}
			}
		});
		detailsList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_MOVE && event.getHistorySize() > 0)
				{
					// An older Y above the current Y means the finger moved up, so later items are
					// coming into view; for example 300 then 250 gives true.
					wasScrollingDown = event.getHistoricalY(0) > event.getY();
					Logger.debug("TOUCH","isScrollingDown: " + wasScrollingDown);
				}
				// Returning false lets the ListView still handle the touch and scroll.
				return false;
			}
		});
		detailsList.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction()==KeyEvent.ACTION_DOWN){
					if 	(keyCode==KeyEvent.KEYCODE_DPAD_DOWN){
						wasScrollingDown = true;
						// The selection moves one step only past position 0; for example 3 becomes
						// 4, while position 0 is set again as is.
						int i = detailsList.getSelectedItemPosition();
						if (i>0){
							i++;
						}
						detailsList.setSelection(i);
						// Selecting the final index requests the next page from lastResult.
						if (i==detailsList.getCount()-1) {
							progressBar.setVisibility(View.VISIBLE);
							loadResults(lastResult, MAX_ACTIVITIES);
						}
					}
					if 	(keyCode==KeyEvent.KEYCODE_DPAD_UP){
						wasScrollingDown = false;
						int i = detailsList.getSelectedItemPosition();
						if (i>0){
							i--;
						}
						detailsList.setSelection(i);
					}
					if 	(keyCode==KeyEvent.KEYCODE_DPAD_CENTER || keyCode==KeyEvent.KEYCODE_ENTER){
						// Center or enter forwards to the thumbnail's click handler, which opens
						// the activity's channel or frame.
						View row = detailsList.getSelectedView();
						ImageView img = row == null ? null : (ImageView)row.findViewById(R.id.userdetail_framechannelthumb);
						if (img != null) {
							img.performClick();
						}
					}
				}
				// Returning false leaves the default key handling in place.
				return false;
			}
		});	
		followChanged = false;
		
	}
	
	@Override
	protected void onResume() {
		if (App.instance == null) {
			System.exit(0);
		} else {
			super.onResume();
			active = true;

			// Unless the intent is a search, each resume drops the adapter, clears the shared
			// activities and reloads the first page; the null adapter makes populateListView build
			// a new one.
			if (!Intent.ACTION_SEARCH.equals(getIntent().getAction())) {						
				progressBar.setVisibility(View.VISIBLE);
				adapter = null;
				detailsList.setAdapter(adapter);
				UserActivities.getInstance().clearUserActivities();
				loadResults(null, MAX_ACTIVITIES);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		active = false;
		// Drops the pending request by its caller id; currentCall only tracks the most recent
		// call.
		if (currentCall != null) {
			Logger.debug("HTTPENGINE","Trying to close connection on " + getClass().getSimpleName() + " "+Thread.currentThread());
			Utils.removeHttpRequest(currentCall.getCallerId());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UserActivities.getInstance().clearCacheReferences();
	}

	/**
	 * start is the id after which the server should continue, or null for the first page; the call
	 * answers through handler with message 328 or 329.
	 */
	private void loadResults(String start, int limit) {
		GetUserActivitiesCall call = new GetUserActivitiesCall();
		call.start(handler, txtUsername, start, limit);
		currentCall = call;
	}

	public void onButtonClick(View v) {
		// Settings opens with request code 1, and onActivityResult closes this screen when it
		// returns result 1.
		if (v.getId()==R.id.userdetails_btn_settings) {
			Intent i = new Intent (this,SettingsActivity.class);
			this.startActivityForResult(i, 1);
		} else if (v.getId()==R.id.userdetails_btn_follow) {
			// The button stays disabled until message 320 or 321 arrives, and the call asks for
			// the opposite of the current followStatus.
			btnFollow.setEnabled(false);
			FollowUnfollowUserCall followCall = new FollowUnfollowUserCall();
			followCall.start(handler, !followStatus, txtUsername);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode== 1) {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Runs on every key press, not only back; back after a follow change also brings
		// FriendsActivity forward with CLEAR_TOP before the default handling.
		UserActivities.getInstance().clearCacheReferences();
		if(keyCode == KeyEvent.KEYCODE_BACK && followChanged) {
			Intent i = new Intent(this, FriendsActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onMessage(Message msg) {
		switch (msg.what) {
		
		case 328: // user activities loaded
			@SuppressWarnings("unchecked")
			Vector<UserActivity> userActivities = (Vector<UserActivity>)msg.obj;
			populateListView(userActivities);
			break;
		case 329: // user activities error
			if (msg.obj!=null) {
				// A Boolean payload marks that the server has nothing more; if no page has loaded
				// yet, the adapter is still null and the empty message is shown instead of the
				// list.
				noMoreElementsOnServer=(Boolean)msg.obj;
				if (adapter==null) {
					showError(getString(R.string.AlertActivitiesEmpty));
				}
			}
			else {
				// A null payload means the request failed; the dialog is only shown while the
				// screen is in the foreground.
				if (active) {
					showOkDialog(handler, OPEN_USER_DETAILS, R.string.AlertCaptionError,R.string.AlertGenericError);
				}
			}
			progressBar.setVisibility(View.GONE);
			break;
		case 320: // follow/unfollow succeeded
			followChanged = true;
			// The local state flips only after the server confirms, so the image matches the
			// server's relation.
			followStatus = !followStatus;
			btnFollow.setImageResource(followStatus ? followBmpResId : unfollowBmpResId);
			btnFollow.setEnabled(true);
			break;
		case 321: // follow/unfollow failed
			btnFollow.setEnabled(true);
			if (active) {
				showOkDialog(handler, OPEN_USER_DETAILS, R.string.AlertCaptionError,R.string.AlertGenericError);
			}
			break;
		case 311: // user activity updated
			adapter.notifyDataSetChanged();
			break;
		}
	}

	private void populateListView(Vector<UserActivity> userDetails){
		// Hands the batch to the singleton that the adapter reads from.
		UserActivities.getInstance().setUserActivities(userDetails);
		// The first batch builds a SeparatedListAdapter with one section; later batches only
		// notify that section's adapter so the list keeps its position.
		if (adapter==null) {
			adapter = new SeparatedListAdapter(this);
			adapter.addSection(getString(R.string.TitleSectionActivities),new UserActivitiesAdapter(this,R.layout.user_detail_item));
			detailsList.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
		else {
			((BaseAdapter)adapter.getSection(getString(R.string.TitleSectionActivities))).notifyDataSetChanged();;
		}
		// The last activity's id becomes the start of the next page request.
		lastResult = UserActivities.getInstance().getLastUserActivity().getId();
		Logger.debug("XXX", "lastResult="+lastResult);
		progressBar.setVisibility(View.GONE);

	}
	
	/**
	 * Holds no data of its own: count and items are read from the UserActivities singleton on
	 * every call, so changes there need a notifyDataSetChanged.
	 */
	public class UserActivitiesAdapter extends BaseAdapter {
		private int resId;
		private Context context;

		public UserActivitiesAdapter(Context c, int resourceId) {
			context = c;
			resId = resourceId;
		}

		public int getCount() {
			return UserActivities.getInstance().getCount();
		}

		public UserActivity getItem(int position) {
			return UserActivities.getInstance().getUserActivityAt(position);
		}
		
		public UserActivity getLastItem(){
			return UserActivities.getInstance().getLastUserActivity();
		}

		/**
		 * The row position doubles as its id.
		 */
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * These view references are shared by the adapter and reassigned for each row in getView,
		 * not kept per row.
		 */
		ImageView userActivityThumb;
		ImageView userActivityChannelThumb;
		ImageView userActivityIconThumb;
		TextView userActivityUsername;
		TextView userActivityTimestamp;
		TextView userActivityComment;
		TextView userActivityActivity;
		TextView userActivityChannel;
		TextView userActivityFrameTitle;

		
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			final UserActivity a = getItem(position);
			// The click listener is set only when a row is inflated; because rows are recycled, it
			// reads the activity from the tag on the thumbnail's parent, which is the row root set
			// below.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(resId, parent, false);
				ImageView iv =(ImageView)v.findViewById(R.id.userdetail_framechannelthumb);
				iv.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						UserActivity ua = (UserActivity)((View)v.getParent()).getTag();
						String channelId = ua.getChannelId();
						String frameId = ua.getFrameId();
						// Without a frame id the app switches to the activity's channel unless it
						// is already current; with one, a different channel is switched to with
						// the frame as target, while the current channel fetches the frame
						// directly by URL.
						if (Utils.isStringEmpty(frameId)) {
							if (!channelId.equals(App.userLastChannel)) {
								Logger.debug("", "switching on channelId=" + channelId);
								App.menuWillOpenOnResume=false;
								FramesActivity.getInstance().switchToChannel(channelId);
							}	
						} else {
							if (!channelId.equals(App.userLastChannel)) {
								App.activityTargetFrame=frameId;
								App.menuWillOpenOnResume=false;
								Logger.debug("", "switching on channelId=" + channelId);
								FramesActivity.getInstance().switchToChannel(channelId);
							}
							else {
								App.menuWillOpenOnResume=false;
								FramesActivity.getInstance().getFrameByURL(App.urlGetFrame+frameId);
							}
						}
						finish(RESULT_CLOSE_FRIENDS);
					}
				});
			}
			userActivityThumb = (ImageView) v.findViewById(R.id.userdetail_thumb);
			userActivityChannelThumb= (ImageView) v.findViewById(R.id.userdetail_framechannelthumb);
			userActivityIconThumb= (ImageView) v.findViewById(R.id.userdetail_iconthumb);
			userActivityUsername= (TextView) v.findViewById(R.id.userdetail_username);
			userActivityTimestamp = (TextView) v.findViewById(R.id.userdetail_timestamp);
			userActivityComment = (TextView) v.findViewById(R.id.userdetail_comment);
			userActivityActivity = (TextView) v.findViewById(R.id.userdetail_activity);
			userActivityChannel = (TextView) v.findViewById(R.id.userdetail_channel);
			userActivityFrameTitle = (TextView) v.findViewById(R.id.userdetail_frametitle);

			// The row and its three image views are tagged with the activity and its id for each
			// bind, so a recycled row carries the item it now shows.
			v.setTag(a);
			userActivityThumb.setTag(a.getId());
			userActivityChannelThumb.setTag(a.getId());
			userActivityIconThumb.setTag(a.getId());

			// Clearing the images keeps a recycled row from showing the previous item's pictures
			// while the new ones load.
			userActivityThumb.setImageBitmap(null);
			userActivityChannelThumb.setImageBitmap(null);
			userActivityIconThumb.setImageBitmap(null);
			userActivityThumb.setVisibility(View.VISIBLE);
			
			//Start filling all the widgets with the info coming from the activity
			userActivityUsername.setText(a.getDisplayName());
			String dateFormat = getResources().getString(R.string.DateFormatTimelinePattern);
			// The timestamp is in seconds; casting to long before multiplying keeps the
			// milliseconds from overflowing int, since 3,000,000 seconds times 1000 is
			// 3,000,000,000, above 2,147,483,647.
			userActivityTimestamp.setText(Utils.capitalize(DateFormat.format(dateFormat,
				          (long)a.getTimestamp()*1000).toString(), null, true));
			userActivityComment.setText(a.getMessage());
			userActivityActivity.setText(a.getIconLabel());
			userActivityChannel.setText(String.format(getString(R.string.LabelActivitiesOnChannel),a.getChannelTitle()));
			// The cache lookup result is passed to BitmapManager, which either uses it or fetches
			// the image from the URL.
			Bitmap bmp = ImageCache.getInstance(1).get(a.getId(), a.getUrlUserImage(),"", false);
			BitmapManager.loadBitmapFromCacheOrFetch(bmp, userActivityThumb, a.getId(), a.getUrlUserImage(),isScrolling);
			//IF ACTION
			if ("action".equals(a.getType())){
				if (!Utils.isStringEmpty(a.getUrlFrameThumb())) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) userActivityChannelThumb.getLayoutParams();
					// applyDimension turns dp into pixels, so at a density of 2.0 the frame
					// thumbnail is 210 by 140 pixels.
					params.width=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 105, getResources().getDisplayMetrics());
					params.height=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());
					userActivityChannelThumb.setScaleType(ImageView.ScaleType.FIT_XY);
					userActivityChannelThumb.setLayoutParams(params);
					Bitmap framePic = ImageCache.getInstance(1).get(a.getId(), a.getUrlFrameThumb(),"", false);
					BitmapManager.loadBitmapFromCacheOrFetch(framePic, userActivityChannelThumb, a.getId(), a.getUrlFrameThumb(),isScrolling);
				}
				userActivityIconThumb.setVisibility(View.VISIBLE);
				Bitmap actionPic = ImageCache.getInstance(1).get(a.getId(), a.getUrlActionThumb(),"", false);
				BitmapManager.loadBitmapFromCacheOrFetch(actionPic, userActivityIconThumb, a.getId(), a.getUrlActionThumb(),isScrolling);
				userActivityFrameTitle.setText(a.getFrameTitle());
			} else {
				if (!Utils.isStringEmpty(a.getUrlChannelThumb())) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) userActivityChannelThumb.getLayoutParams();
					params.width=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());
					params.height=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());
					userActivityChannelThumb.setScaleType(ImageView.ScaleType.FIT_XY);
					userActivityChannelThumb.setLayoutParams(params);
					Bitmap chPic = ImageCache.getInstance(1).get(a.getId(), a.getUrlChannelThumb(),"", false);
					BitmapManager.loadBitmapFromCacheOrFetch(chPic, userActivityChannelThumb, a.getId(), a.getUrlChannelThumb(),isScrolling);
				}
				userActivityIconThumb.setVisibility(View.INVISIBLE);
				userActivityFrameTitle.setText("");
			}
			return v;
		}
	} 
	
	public void backButtonPressed(View v){
		finish();
	}
	
	/**
	 * Receives the first visible position, last visible position and item count, and calls destroy
	 * on activities outside that window.
	 */
	private class UnusedItemsCleaner extends AsyncTask<Integer, Integer, String> {
		
		@Override
		protected String doInBackground(Integer... params) {
			Logger.debug("IMAGECACHE","################# channelsactivity: releasing unused items firstVisible: " + params[0] + 
					" lastVisible: " + params[1] + 
					" total:" + params[2]);
			// view type 0 is the section header
			for (int i=0;i<(params[0]-1);i++){
				if (adapter.getItemViewType(i+1)!=0){
					UserActivity u = (UserActivity)adapter.getItem(i+1);
					if (u!=null){
						u.destroy();;
					}
				}
			}
			// The second pass starts two positions past the last visible one and skips any section
			// header by its view type.
			for (int i=params[1]+1;i<params[2];i++){
				if (adapter.getItemViewType(i+1)!=0){
					UserActivity u = (UserActivity)adapter.getItem(i+1);
					if (u!=null) {
						u.destroy();;
					}
				}
			}
			return null;
		}
	};
	/**
	 * An empty or null message shows the list and hides the error panel; any other text hides the
	 * list and shows that text.
	 */
	private void showError(String error){
		if (Utils.isStringEmpty(error)){
			detailsList.setVisibility(View.VISIBLE);
			errorView.setVisibility(View.INVISIBLE);
		} else {
			detailsList.setVisibility(View.INVISIBLE);
			tvError.setText(error);
			errorView.setVisibility(View.VISIBLE);
		}
	}

}
