/*
 * Shows one user's friends, followings and followers, or the results of a user search, in a single
 * sectioned list, and opens a user's activity screen when a row is chosen. onResume picks the
 * mode: a search intent or an anonymous session goes through searchFriends, and any other resume
 * clears the cached relations and starts loadResults. Network replies come back through onMessage,
 * which registers each user in the X2TVUsers store and then builds a SeparatedListAdapter made of
 * RelationsAdapter sections keyed by username. The scroll listener shares an isScrolling flag with
 * getView's image loading, and starts UnusedItemsCleaner once scrolling stops.
 */
package com.evdario.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import com.flurry.android.FlurryAgent;
import com.utils.BitmapManager;
import com.utils.ImageCache;
import com.utils.SeparatedListAdapter;
import com.utils.Utils;
import com.evdario.App;
import com.evdario.Logger;
import com.evdario.R;
import com.evdario.model.UserRelations;
import com.evdario.model.UserbaseSearchResults;
import com.evdario.model.X2TVUser;
import com.evdario.model.X2TVUsers;
import com.evdario.net.GetFriendsCall;
import com.evdario.net.SearchUsersCall;
import com.evdario.ui.State;

import java.util.Vector;

public class FriendsActivity extends State {

    private TextView tvError;
    private LinearLayout errorView;
    private ListView friendsList;
    private LinearLayout progressBar;
    /**
     * adapter holds the relations sections and adapterSearchResults holds the search section;
     * UnusedItemsCleaner picks the search adapter whenever it is non-null.
     */
    private SeparatedListAdapter adapter, adapterSearchResults;
    /**
     * Only one of these calls is kept at a time, because starting either one nulls the other;
     * onPause cancels whichever is set.
     */
    private GetFriendsCall currentFriendsCall;
    private SearchUsersCall currentSearchCall;
    /**
     * Set by the scroll listener while the list is flung or dragged, and passed to BitmapManager
     * for each row's picture in getView.
     */
    private boolean isScrolling;
    /**
     * True between onResume and onPause; error dialogs are raised only while it is true.
     */
    private boolean active;
    /**
     * User whose relations are fetched: the "username" extra, or the session user when that extra
     * is empty.
     */
    private String txtUsername;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setFullscreen();
        setContentView(R.layout.friend_list);
        tvError = (TextView) findViewById(R.id.friends_field_error_text);
        errorView = (LinearLayout) findViewById(R.id.friends_error_field);
        friendsList = (ListView) findViewById(R.id.friends_listview);
        friendsList.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // Once the list is idle, the rows are redrawn with isScrolling false, and
                        // the cleaner receives the first visible, last visible and total
                        // positions, in that order.
                        isScrolling = false;
                        friendsList.invalidateViews();
                        new UnusedItemsCleaner().execute(new Integer[]{
                                friendsList.getFirstVisiblePosition(), friendsList.getLastVisiblePosition(),
                                friendsList.getCount()
                        });
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        isScrolling = true;
                        break;
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });

        friendsList.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        int i = friendsList.getSelectedItemPosition();
                        if (i > 0) {
                            i++;
                        }
                        friendsList.setSelection(i);
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        int i = friendsList.getSelectedItemPosition();
                        if (i > 0) {
                            i--;
                        }
                        friendsList.setSelection(i);
                    }
                    // Centre or Enter opens the selected row's user; returning false still lets
                    // the list handle every key itself.
                    if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        getFriendActivityFromView(friendsList.getSelectedView());
                    }
                }
                return false;
            }

        });
        progressBar = (LinearLayout) findViewById(R.id.friends_loading);
        friendsList.setDivider(new ColorDrawable(0xff000000));
        friendsList.setDividerHeight(1);

        // Anonymous users are asked to sign in first
        if (App.sessionUserAnonymous) {
            App.stateToCloseOnSigninDismiss = FriendsActivity.this;
            Utils.sendMessage(App.instance.handler, 13, null, 2, 11);
        }

    }

    @Override
    protected void onResume() {

        // Without App.instance the process exits outright, and super.onResume is never called.
        if (App.instance == null) {
            System.exit(0);
        } else {
            super.onResume();
            active = true;
            // The extra is read on every resume so that an intent set by onNewIntent takes effect;
            // when there are no extras the value from the last resume is kept.
            if (getIntent().getExtras() != null) {
                txtUsername = getIntent().getExtras().getString("username");
            }

            if (Utils.isStringEmpty(txtUsername)) {
                txtUsername = App.sessionUsername;
            }


            // Anonymous sessions always take the search path; getStringExtra gives null when the
            // intent has no query, and searchFriends then shows the cached relations instead.
            if (Intent.ACTION_SEARCH.equals(getIntent().getAction()) || App.sessionUserAnonymous) {
                progressBar.setVisibility(View.VISIBLE);
                String query = getIntent().getStringExtra(SearchManager.QUERY);

                searchFriends(query);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                // Both adapters and the relations are cleared, because populateListView reuses a
                // non-null adapter and would otherwise show the old list.
                adapterSearchResults = null;
                adapter = null;
                friendsList.setAdapter(adapter);
                UserRelations.getInstance().clearAll();
                loadResults();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;

        // At most one call field is non-null, so only one request is removed.
        if (this.currentFriendsCall != null) {
            Logger.debug("HTTPENGINE", "Trying to close connection on " + getClass().getSimpleName());
            Utils.removeHttpRequest(this.currentFriendsCall.getCallerId());
        } else if (this.currentSearchCall != null) {
            Logger.debug("HTTPENGINE", "Trying to close connection on " + getClass().getSimpleName());
            Utils.removeHttpRequest(this.currentSearchCall.getCallerId());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both stores are reached through getInstance and are not released with this activity, so
        // their cache references are cleared here.
        UserRelations.getInstance().clearCacheReferences();
        UserbaseSearchResults.getInstance().clearCacheReferences();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one getFriendActivityFromView uses; a result code of 1 from that
        // screen closes this one too.
        if ((requestCode == 0) && (resultCode == 1)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is needed because onResume reads getIntent(); without it a new search query
        // would be ignored.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
    }

    /**
     * Clears both stores' cache references and any earlier search results first. An empty or null
     * query rebuilds the list from the cached relations and makes no network call.
     */
    private void searchFriends(String query) {

        UserRelations.getInstance().clearCacheReferences();
        UserbaseSearchResults.getInstance().clearCacheReferences();
        UserbaseSearchResults.getInstance().clearResults();
        Logger.debug("XXX", "query=" + query);
        if (Utils.isStringEmpty(query)) {
            populateListView();
        } else {
            loadSearchResults(query);
        }
    }

    /**
     * Starts the relations request for txtUsername; the reply arrives later on handler and is
     * processed in onMessage. The call is kept so onPause can cancel it.
     */
    public void loadResults() {
        GetFriendsCall getFriendsCall = new GetFriendsCall();
        getFriendsCall.start(handler, this.txtUsername);
        this.currentFriendsCall = getFriendsCall;
        this.currentSearchCall = null;
    }

    /**
     * Same pattern as loadResults, but for a user search; the reply is also handled in onMessage.
     */
    public void loadSearchResults(String query) {
        SearchUsersCall searchUsersCall = new SearchUsersCall();
        searchUsersCall.start(handler, query);
        this.currentSearchCall = searchUsersCall;
        this.currentFriendsCall = null;
    }

    /**
     * Always builds a new single-section adapter from the usernames in UserbaseSearchResults; an
     * empty result shows the search-failed message instead of a list.
     */
    public void populateWithSearchResults() {
        friendsList.setVisibility(View.VISIBLE);
        Vector<String> userbaseList = UserbaseSearchResults.getInstance().getUserbaseSearchResults();
        if (this.adapterSearchResults != null) {
            adapterSearchResults = null;
        }

        if (userbaseList.size() < 1) {
            showError(getString(R.string.AlertUsersSearchFailed));
        } else {
            adapterSearchResults = new SeparatedListAdapter(this);
            adapterSearchResults.addSection(getString(R.string.TitleSectionSearchUsers),
                    new RelationsAdapter(this, R.layout.friend_list_item, userbaseList));
            friendsList.setAdapter(adapterSearchResults);
            adapterSearchResults.notifyDataSetChanged();
        }
    }

    /**
     * Builds the relations list from three UserRelations vectors in the fixed order friends,
     * followings, followers. The adapter is cached, so later calls only reattach it until onResume
     * clears it.
     */
    public void populateListView() {
        friendsList.setVisibility(View.VISIBLE);
        Vector<String> allFriends = UserRelations.getInstance().getAllUsersForRelation(
                "friends");
        Vector<String> allFollowings = UserRelations.getInstance().getAllUsersForRelation(
                "followings");
        Vector<String> allFollowers = UserRelations.getInstance().getAllUsersForRelation(
                "followers");

        if (this.adapter == null) {
            // When all three are empty, adapter stays null, so the next call checks the relations
            // again.
            if (allFriends.size() < 1 && allFollowings.size() < 1 && allFollowers.size() < 1) {
                showError(getString(R.string.AlertFriendsListEmpty));
            } else {
                this.adapter = new SeparatedListAdapter(this);

                if (allFriends.size() > 0) {
                    // A vector whose first entry contains "error%" marks a failed relation: its
                    // section is skipped and a dialog is shown while active. For example, working
                    // friends and followings with failing followers give two sections and one
                    // dialog.
                    if (allFriends.get(0).contains("error%")) {
                        if (active) {
                            showOkDialog(handler, 0, R.string.AlertCaptionError, R.string.AlertGenericError);
                        }
                    } else {
                        adapter.addSection(getString(R.string.TitleSectionFriends),
                                new RelationsAdapter(this, R.layout.friend_list_item, allFriends));
                    }
                }
                if (allFollowings.size() > 0) {
                    if (allFollowings.get(0).contains("error%")) {
                        if (active) {
                            showOkDialog(handler, 0, R.string.AlertCaptionError, R.string.AlertGenericError);
                        }
                    } else {
                        adapter.addSection(getString(R.string.TitleSectionFollowings),
                                new RelationsAdapter(this, R.layout.friend_list_item, allFollowings));
                    }
                }
                if (allFollowers.size() > 0) {
                    if (allFollowers.get(0).contains("error%")) {
                        if (active) {
                            showOkDialog(handler, 0, R.string.AlertCaptionError, R.string.AlertGenericError);
                        }
                    } else {
                        adapter.addSection(getString(R.string.TitleSectionFollowers),
                                new RelationsAdapter(this, R.layout.friend_list_item, allFollowers));
                    }
                }
                friendsList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        } else {
            friendsList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onMessage(Message msg) {
        switch (msg.what) {
            // msg.obj carries a Vector<X2TVUser>; each user is registered before the list is
            // built, because getView looks every username up in X2TVUsers.
            case 326:
                showError(null);
                @SuppressWarnings("unchecked")
                Vector<X2TVUser> users = (Vector<X2TVUser>) msg.obj;
                for (X2TVUser user : users) {
                    X2TVUsers.getInstance().addX2TVUser(user);
                }

                populateListView();
                progressBar.setVisibility(View.GONE);
                break;
            case 327:
                // A null msg.obj raises the generic error dialog, but only while active; a
                // non-null msg.obj shows the empty-list message.
                progressBar.setVisibility(View.GONE);
                if (msg.obj == null) {
                    if (active) {
                        showOkDialog(handler, 0, R.string.AlertCaptionError, R.string.AlertGenericError);
                    }
                } else {
                    showError(getString(R.string.AlertFriendsListEmpty));
                }
                break;
            // Same as the relations branch, but the result fills the search-results list.
            case 332:
                showError(null);
                @SuppressWarnings("unchecked")
                Vector<X2TVUser> userbaseList = (Vector<X2TVUser>) msg.obj;
                for (X2TVUser user : userbaseList) {
                    X2TVUsers.getInstance().addX2TVUser(user);
                }
                populateWithSearchResults();
                progressBar.setVisibility(View.GONE);
                break;
            case 333:
                // Same outcomes as the relations failure branch; here the progress bar is hidden
                // afterwards rather than first.
                if (msg.obj == null) {
                    if (active) {
                        showOkDialog(handler, 0, R.string.AlertCaptionError, R.string.AlertGenericError);
                    }
                } else {
                    showError(getString(R.string.AlertFriendsListEmpty));
                }
                progressBar.setVisibility(View.GONE);
                break;
        }

    }

    public void onButtonClick(View target) {
        int id = target.getId();
        if (id == R.id.friends_show_search) {
            onSearchRequested();
        }
    }

    /**
     * The row's tag holds the username set in getView; request code 0 lets onActivityResult
     * recognise the return from this screen.
     */
    private void getFriendActivityFromView(View selectedView) {
        FlurryAgent.logEvent("MENU.OPEN.USER_ACTIVITIES");
        Intent intent = new Intent(this, UserActivitiesActivity.class);
        intent.putExtra("username", (String) selectedView.getTag());
        startActivityForResult(intent, 0);
    }

    public void backButtonPressed(View target) {
        finish();
    }

    /**
     * Turns a vector of usernames into rows of the given layout, reading each user's details from
     * X2TVUsers by name; item ids are simply positions.
     */
    public class RelationsAdapter extends BaseAdapter {

        private Vector<String> friendsIndex;
        private int resId;
        private Context context;
        /**
         * These view fields are reassigned for every row in getView and carry no per-row state.
         */
        private ImageView friendPic;
        private TextView friendName, friendWatching;

        public RelationsAdapter(Context c, int resourceId, Vector<String> friendsIndex) {
            this.context = c;
            this.resId = resourceId;
            this.friendsIndex = friendsIndex;
        }

        public int getCount() {
            return friendsIndex.size();
        }

        public String getItem(int position) {
            return friendsIndex.get(position);
        }

        public String getLastItem() {
            // lastElement throws NoSuchElementException on an empty vector.
            return friendsIndex.lastElement();
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            Logger.debug("LISTVIEW", "in getview pos=" + position + " convertView=" + v);

            String username = getItem(position);
            // myFriend is dereferenced below, so every username in the vector must already have
            // been added to X2TVUsers.
            X2TVUser myFriend = X2TVUsers.getInstance().getX2TVUser(username);
            if (username != null) {
                // Only a newly inflated row gets a click listener; recycled rows keep theirs, and
                // it reads the username from the tag set below.
                if (v == null) {
                    LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = li.inflate(resId, parent, false);

                    v.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            getFriendActivityFromView(v);
                        }
                    });
                }

                v.setTag(username);

                friendName = (TextView) v.findViewById(R.id.friend_username);
                friendWatching = (TextView) v.findViewById(R.id.friend_watching);
                friendPic = (ImageView) v.findViewById(R.id.friend_pic);

                friendPic.setTag(myFriend.getUsername());
                // Clearing the bitmap stops a recycled row from showing the previous user's
                // picture while the new one loads.
                friendPic.setImageBitmap(null);

                // The cached bitmap, possibly null, is handed to BitmapManager with the picture
                // URL and the current scroll flag.
                Bitmap btmp =
                        ImageCache.getInstance(1).get(myFriend.getUsername(), myFriend.getPictureUrl(), "",
                                false);
                BitmapManager.loadBitmapFromCacheOrFetch(btmp, friendPic, myFriend.getUsername(),
                        myFriend.getPictureUrl(), isScrolling);

                // Online users get a blue name; everyone else gets black.
                if ("online".equals(myFriend.getStatus())) {
                    friendName.setTextColor(Color.parseColor("#2261DD"));
                } else {
                    friendName.setTextColor(Color.parseColor("#000000"));
                }
                final String name = myFriend.getDisplayName();
                friendName.setText(name);
                String currentChannel = myFriend.getIsWatching();
                final String lastChannel = myFriend.getLastWatched();
                String watchingText;
                // The current channel comes first, then the last watched channel, then the
                // no-channel label. For example, an empty current channel and a last channel of
                // "News" give the last-watched label formatted with "News".
                if (!Utils.isStringEmpty(currentChannel)) {
                    watchingText = String.format(getString(R.string.LabelFriendsIsWatching), currentChannel);
                } else if (!Utils.isStringEmpty(lastChannel)) {
                    watchingText = String.format(getString(R.string.LabelFriendsLastWatched), lastChannel);
                } else {
                    watchingText = String.format(getString(R.string.LabelFriendsLastWatched), getString(R.string.LabelFriendsNoChannel));
                }
                friendWatching.setText(watchingText);
            }
            return v;
        }
    }

    /**
     * Runs off the UI thread after scrolling stops and calls destroy on the X2TVUser of items
     * outside the visible range. Only items whose view type is not 0 are touched.
     */
    private class UnusedItemsCleaner extends AsyncTask<Integer, Integer, String> {

        public UnusedItemsCleaner() {
        }

        protected String doInBackground(Integer... params) {
            Logger.debug("IMAGECACHE", "################# friendsactivity: releasing unused items firstVisible: "
                    + params[0] + " lastVisible: " + params[1] + " total:" + params[2]);
            Adapter adpt = null;
            if (adapterSearchResults != null) {
                adpt = adapterSearchResults;
            } else {
                adpt = adapter;
            }
            // With first visible 5, this loop looks at adapter positions 1 to 4.
            for (int i = 0; i < params[0] - 1; ++i) {
                if (adpt.getItemViewType(i + 1) != 0) {
                    String username = (String) adpt.getItem(i + 1);
                    if (username != null) {
                        X2TVUser myFriend = X2TVUsers.getInstance().getX2TVUser(username);
                        myFriend.destroy();
                    }
                }
            }
            for (int i = params[1] + 1; i < params[2]; ++i) {
                if (adpt.getItemViewType(i + 1) != 0) {
                    String username = (String) adpt.getItem(i + 1);
                    if (username != null) {
                        X2TVUser myFriend = X2TVUsers.getInstance().getX2TVUser(username);
                        myFriend.destroy();
                    }
                }
            }

            return null;
        }
    }

    /**
     * An empty or null message hides the error panel and shows the list; any other text replaces
     * the list with the error panel. INVISIBLE keeps the hidden view's layout space.
     */
    private void showError(String error) {
        if (Utils.isStringEmpty(error)) {
            friendsList.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.INVISIBLE);
        } else {
            friendsList.setVisibility(View.INVISIBLE);
            tvError.setText(error);
            errorView.setVisibility(View.VISIBLE);
        }
    }

}
