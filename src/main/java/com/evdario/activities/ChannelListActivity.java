/*
 * Shows one of three channel lists, chosen by the "channelType" intent extra, and rebuilds it from
 * the shared ChannelsInfo singleton. onResume clears that shared data and starts a
 * GetChannelsCall, except in search mode or when an anonymous user opens the followed list. The
 * call gets the shared handler, and onMessage reacts to its result codes: on success,
 * populateListView binds either a plain adapter or a sectioned adapter. Search intents arriving
 * through onNewIntent restart the load with a query. Row favorite buttons start follow/unfollow
 * calls, and when scrolling stops a background task releases channels outside the visible range.
 */
package com.evdario.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.utils.BitmapManager;
import com.utils.ImageCache;
import com.utils.SeparatedListAdapter;
import com.utils.Utils;
import com.utils.ui.ImageButtonEx;
import com.evdario.App;
import com.evdario.Logger;
import com.evdario.R;
import com.evdario.model.ChannelInfo;
import com.evdario.model.ChannelsInfo;
import com.evdario.net.FollowUnfollowChannelCall;
import com.evdario.net.GetChannelsCall;
import com.evdario.ui.State;

public class ChannelListActivity extends State {

	private static final int MAX_CHANNELS = 5;

	private ListView channelsList;
	private CustomAdapter adapter;
	private TextView channelListTitle;
	private LinearLayout progressBar;
	private GetChannelsCall currentCall;
	private String currentQuery;
	/**
	 * Channel type read once in onCreate: the titles in onResume show that 0 is featured, 1 is
	 * live now and 2 is followed. It also chooses the adapter layout in populateListView.
	 */
	private int currentChannel;
	/**
	 * True during a touch scroll or fling; getView then starts no image fetches. The idle state
	 * clears it and rebinds the rows.
	 */
	private boolean isScrolling;
	protected boolean isScrollingDown;
	private LinearLayout errorView;
	private TextView tvError;
	/**
	 * True only between onResume and onPause, so error dialogs are shown only while the activity
	 * is in the foreground.
	 */
	private boolean active;
	private int addFavoritesEnabledResId;
	private int addFavoritesDisabledResId;
	/**
	 * Used only for type 1. After populateListView, at most one of adapter and sectionedAdapter is
	 * non-null, and onMessage and UnusedItemsCleaner pick whichever is set.
	 */
	SeparatedListAdapter sectionedAdapter;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setFullscreen();

		setContentView(R.layout.channels_list);
		channelsList = (ListView) findViewById(R.id.channels_listview);
		progressBar = (LinearLayout) findViewById(R.id.channels_loading);
		channelListTitle = (TextView) findViewById(R.id.channels_list_title);
		tvError = (TextView) findViewById(R.id.channels_field_error_text);
		errorView = (LinearLayout) findViewById(R.id.channels_error_field);

		addFavoritesEnabledResId = R.drawable.add_favorites_enabled;
		addFavoritesDisabledResId = R.drawable.add_favorites_disabled;

		channelsList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {

                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        isScrolling = true;
                        break;
                    // invalidateViews rebinds the visible rows now that isScrolling is false, so
                    // images skipped during the scroll get fetched. The cleaner then gets the
                    // first visible, last visible and total positions.
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        isScrolling = false;
                        channelsList.invalidateViews();
                        new UnusedItemsCleaner().execute(channelsList.getFirstVisiblePosition(), channelsList.getLastVisiblePosition(), channelsList.getCount());
                        break;
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

        });
		
		// Returning false leaves the event unconsumed, so the list's own key handling also runs
		// after these selection changes.
		channelsList.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// The selection moves only from positions above 0: for example, position 3
					// becomes 4, while position 0 is set again unchanged.
					if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
						int i = channelsList.getSelectedItemPosition();
						
						if (i > 0) {
							i++;
						}
						
						channelsList.setSelection(i);
					}
					
					if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
						int i = channelsList.getSelectedItemPosition();
						
						if (i > 0) {
							i--;
						}
						
						channelsList.setSelection(i);						
					}
					
					// Enter or centre opens the channel of the selected row, whose tag getView set
					// to its ChannelInfo.
					if (keyCode == KeyEvent.KEYCODE_ENTER
							|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
						openChannelFromView(channelsList.getSelectedView());
					}
				}
				return false;
			}
		});

		// Bundle.getInt returns 0 when the key is absent, so a missing type falls back to the
		// featured list.
		currentChannel = getIntent().getExtras().getInt("channelType");
		
		channelsList.setDivider(new ColorDrawable(0xffa0a0a0));
		channelsList.setDividerHeight(1);
	}

	/**
	 * The view's tag must be the ChannelInfo that getView stored. FramesActivity switches only
	 * when the id differs from App.userLastChannel, and the activity finishes in both cases.
	 */
	protected void openChannelFromView(View view) {
		ChannelInfo ci = (ChannelInfo)view.getTag();
		String st = ci.getId(); 
    	if(!st.equals(App.userLastChannel)){
    		Logger.debug("","switching on channelId="+st);
			App.menuWillOpenOnResume = false;
				FramesActivity.getInstance().switchToChannel(st);
    	}
    	
    	finish();
	}

	@Override
	protected void onResume() {		
		// With no App.instance the process exits before super.onResume runs.
		if(App.instance == null)
			System.exit(0);
		else{
			
		super.onResume();

		active = true;

		// Reload the list unless in search mode or showing the followed list to an anonymous user
		if (!Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			
			// The followed list (type 2) is not loaded for anonymous users.
			if (!(App.sessionUserAnonymous && currentChannel == 2)) {

				progressBar.setVisibility(View.VISIBLE);

				// The adapters are detached before ChannelsInfo is cleared, so the list does not
				// bind rows from emptied data while the new load runs.
				sectionedAdapter= null;
				adapter = null;
				channelsList.setAdapter(adapter);

				ChannelsInfo.getInstance().clearChannelsInfo();
				loadResultsFrom(currentChannel, null, null, MAX_CHANNELS);
			}
		}

		// Any other type leaves the title as set in the layout.
		switch (currentChannel) {
		case 0:
			channelListTitle.setText(R.string.TitleFeatured);
			break;
		case 1:
			channelListTitle.setText(R.string.TitleLiveNow);
			break;
		case 2:
			channelListTitle.setText(R.string.TitleFollowed);
			break;
		}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		active = false;
		// Removes the in-flight request by its caller id, so a paused screen does not keep the
		// connection open.
		if (currentCall != null) {
			Logger.debug("HTTPENGINE", "Trying to close connection on " + getClass().getSimpleName());
			Utils.removeHttpRequest(currentCall.getCallerId());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ChannelsInfo.getInstance().clearCacheReferences();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes getIntent return the search intent, so the next onResume sees
		// ACTION_SEARCH and does not overwrite the search results with a full reload.
		currentQuery = null;
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			searchChannels(query);
		}
	}

	private void searchChannels(String query) {
		Logger.debug("XXX", "query=" + query);

		progressBar.setVisibility(View.VISIBLE);

		currentQuery = query;
		adapter = null;
		sectionedAdapter= null;
		channelsList.setAdapter(adapter);
		// Unlike onResume, search also drops the cache references before clearing the channel
		// data.
		ChannelsInfo.getInstance().clearCacheReferences();
		ChannelsInfo.getInstance().clearChannelsInfo();

		loadResultsFrom(currentChannel, null, currentQuery, MAX_CHANNELS);
	}

	/**
	 * Starts the request with the shared handler and a trailing 0, keeping the call so that
	 * onPause can cancel it.
	 */
	public void loadResultsFrom(int channelType, String follower, String queryString, int channelCount) {
		GetChannelsCall getChannelsCall = new GetChannelsCall();
		getChannelsCall.start(handler, channelType, queryString, follower, 0);

		currentCall = getChannelsCall;
	}

	/**
	 * Types 0 and 2 bind a single adapter over the "live" keys; if there are none, the adapter
	 * stays null from the earlier reset. Type 1 builds a Live section, then a Story section, each
	 * only if it has keys, and builds them only while sectionedAdapter is null. The list is made
	 * visible in every case.
	 */
	public void populateListView() {
		String[] liveChKeys = ChannelsInfo.getInstance().getKeysArray("live");
		String[] storChKeys = ChannelsInfo.getInstance().getKeysArray("story");

		switch (currentChannel) {
		case 0:
			sectionedAdapter =null;
			if (liveChKeys.length > 0) {
				adapter = new CustomAdapter(this, R.layout.channellist_item, liveChKeys);
				channelsList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			break;
		case 1:
			
			adapter =null;
			if (sectionedAdapter ==null){
				sectionedAdapter  = new SeparatedListAdapter(this);
				if (liveChKeys.length > 0) {
					sectionedAdapter.addSection(getString(R.string.TitleSectionLive), new CustomAdapter(this, R.layout.channellist_item, liveChKeys));
				}
				
				if(storChKeys.length >0){
					sectionedAdapter.addSection(getString(R.string.TitleSectionStory), new CustomAdapter(this, R.layout.channellist_item, storChKeys));
				}
				channelsList.setAdapter(sectionedAdapter);
				sectionedAdapter.notifyDataSetChanged();
			}
			break;
		case 2:
			sectionedAdapter =null;
			if (liveChKeys.length > 0) {
				adapter = new CustomAdapter(this, R.layout.channellist_item, liveChKeys);
				channelsList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			break;
		}

		channelsList.setVisibility(View.VISIBLE);
	}

	public void onButtonClick(View view) {
		if (view.getId() == R.id.channels_show_search)
			onSearchRequested();
	}

	/**
	 * Holds only channel ids and looks each ChannelInfo up in ChannelsInfo on every call. The view
	 * fields are scratch references overwritten by each getView.
	 */
	public class CustomAdapter extends BaseAdapter {
		private Context context;
		private int resId;
		private String[] chIds;
		private ImageView channelImage;
		private TextView channelName;
		private TextView channelDesc;
		private ImageButtonEx favButton;

		public CustomAdapter(Context context, int textViewResourceId, String[] channelsIds) {
			super();
			this.context = context;
			this.resId = textViewResourceId;
			this.chIds = channelsIds;
		}

		public void changeUnderlyingData(String[] channelsIds) {
			chIds = channelsIds;
		}

		public int getCount() {
			return chIds.length;
		}

		public ChannelInfo getItem(int position) {
			return ChannelsInfo.getInstance().getChannelInfo(chIds[position]);
		}

		/**
		 * On an empty id array the index is -1 and the lookup throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public ChannelInfo getLastItem() {
			return ChannelsInfo.getInstance().getChannelInfo(chIds[chIds.length - 1]);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			Logger.debug("LISTVIEW", "in getview pos=" + position + " convertView=" + v);

			final ChannelInfo ci = getItem(position);

			// Listeners are attached only when a row is inflated. Because they read the view's tag
			// at click time, a recycled row acts on whichever channel it currently shows.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(resId, parent, false);
				favButton = (ImageButtonEx) v.findViewById(R.id.channellist_addfavorite);
				favButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {

						ChannelInfo ci = (ChannelInfo) view.getTag();
						String channelId = ci.getId();

						Logger.debug("FOLLOW", "channelId=" + channelId);

						FollowUnfollowChannelCall followUnfollowChannelCall = new FollowUnfollowChannelCall();
						followUnfollowChannelCall.start(handler, !ci.isFavorite(), ci.getId());

					}
				});

				v.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						openChannelFromView(v);
					}
				});

			}
			
			v.setBackgroundResource(R.drawable.listview_selector_color);
			// Marks the row whose channel id equals App.userLastChannel.
			if(!Utils.isStringEmpty(App.userLastChannel) && App.userLastChannel.equals(getItem(position).getId()))
				((TextView) v.findViewById(R.id.channellist_selected)).setVisibility(View.VISIBLE);
			else
				((TextView) v.findViewById(R.id.channellist_selected)).setVisibility(View.GONE);
			
			channelName = (TextView) v.findViewById(R.id.channellist_name);
			channelDesc = (TextView) v.findViewById(R.id.channellist_desc);
			channelImage = (ImageView) v.findViewById(R.id.channellist_image);
			// The bitmap is cleared first so a recycled row does not keep the previous channel's
			// picture. A cached bitmap is set directly; otherwise a fetch starts only while the
			// list is not scrolling.
			channelImage.setTag(ci.getId());
            channelImage.setImageBitmap(null);
            Bitmap bmp = ImageCache.getInstance(1).get(ci.getId(), ci.getImageUrl(), "" , false);
            BitmapManager.loadBitmapFromCacheOrFetch(bmp, channelImage, ci.getId(), ci.getImageUrl(), isScrolling);
			
			if(bmp != null){
				channelImage.setImageBitmap(bmp);
			}
			else{
				if(!isScrolling)
					BitmapManager.fetchDrawableOnThread(ci.getId(), ci.getImageUrl(), channelImage);
			}

			favButton = (ImageButtonEx) v.findViewById(R.id.channellist_addfavorite);

			v.setTag(ci);
			favButton.setTag(ci);

			// Anonymous users get no favorite button. For others, the drawable reflects
			// isFavorite, which onMessage flips after a successful follow call.
			if(App.sessionUserAnonymous)
				favButton.setVisibility(View.GONE);
			else {
				favButton.setVisibility(View.VISIBLE);
				favButton.setImageResource(ci.isFavorite() ? addFavoritesEnabledResId : addFavoritesDisabledResId);
			}

			channelName.setText(ci.getName());
			channelDesc.setText(ci.getDescription());

			return v;
		}
	}

	/**
	 * 302 is a successful load. 303 and 306 are failures: a null obj shows the empty-list text in
	 * place of the list, and a non-null obj shows a dialog. 320 and 321 report follow results.
	 */
	@Override
	protected void onMessage(Message msg) {
		switch (msg.what) {
        case 302:
            showError(null);
			populateListView();
			progressBar.setVisibility(View.GONE);
			break;
		case 303:
            if (msg.obj == null)
                showError(getString(R.string.AlertChannelListEmpty));
            else
				if (active)
					showOkDialog(handler, 0, R.string.AlertCaptionError, R.string.AlertGenericError);
			progressBar.setVisibility(View.GONE);
			break;
		case 306:
            if (msg.obj == null)
                showError(getString(R.string.AlertChannelListEmpty));
			else
				if (active)
					showOkDialog(handler, 0, R.string.AlertCaptionError, R.string.AlertGenericError);
			progressBar.setVisibility(View.GONE);
			break;
		case 320:
			// obj is the channel id. An id no longer in ChannelsInfo is ignored; otherwise the
			// favorite flag is toggled locally and the bound adapter is refreshed.
			String channelId = (String) msg.obj;

			Logger.debug("FOLLOW", "channelId=" + channelId);

			ChannelInfo channel = ChannelsInfo.getInstance().getChannelInfo(channelId);
			if (channel == null)
				break;
			channel.setFavorite(!channel.isFavorite());
			if(adapter != null)
				adapter.notifyDataSetChanged();
			else if (sectionedAdapter != null)
				sectionedAdapter.notifyDataSetChanged();
			channelsList.invalidateViews();
			break;
		case 321:
			if (active)
				showOkDialog(handler, 0, R.string.AlertCaptionError, R.string.AlertGenericError);
			break;
		}
	}

	public void backButtonPressed(View view) {
		finish();
	}

	/**
	 * Runs on a background thread and calls destroy on channels outside the visible window.
	 * Positions are offset by one and rows of view type 0 are skipped. For example, firstVisible 5
	 * makes the first loop run for i = 0 to 3, touching items 1 to 4; the second loop starts at
	 * lastVisible + 2.
	 */
	private class UnusedItemsCleaner extends AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... values) {

			Logger.debug("IMAGECACHE", "################# channelsactivity: releasing unused items firstVisible: " + values[0] + " lastVisible: " + values[1] + " total:" + values[2]);

			Adapter adapter;
			if(sectionedAdapter != null)
				adapter = sectionedAdapter;
			else
				adapter = ChannelListActivity.this.adapter;

			for (int i = 0; i < values[0] - 1; i++) {
				int viewType = adapter.getItemViewType(i + 1);

				if(viewType == 0)
					continue;

				ChannelInfo channel = (ChannelInfo) adapter.getItem(i + 1);

				if (channel != null)
					channel.destroy();
			}

			for (int i = values[1] + 1; i < values[2]; i++) {
				int viewType = adapter.getItemViewType(i + 1);

				if(viewType == 0)
					continue;

				ChannelInfo channel = (ChannelInfo) adapter.getItem(i + 1);

				if (channel != null)
					channel.destroy();
			}

			return null;
		}

	}

    /**
     * A null or empty message shows the list and hides the error view. INVISIBLE keeps that view's
     * layout space, so the list does not shift.
     */
    private void showError(String errorMessage){

        if(Utils.isStringEmpty(errorMessage)){
            channelsList.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.INVISIBLE);
        }
        else{
            channelsList.setVisibility(View.INVISIBLE);
            tvError.setText(errorMessage);
            errorView.setVisibility(View.VISIBLE);
        }
    }	
}
