/*
 * Shows a swipeable stack of at most three frames taken from one channel's timeline, which is
 * fetched over the network. On the first resume, the intent's url requests the timeline (message
 * 330). That list is stored app-wide in App.instance.stackTimelineInfo and starts a fetch of its
 * first entry. Fetched FrameViews delivered as message 300 are added on the left or right of the
 * stack. list keeps the FrameViews in the gallery's screen order, and timelineCursor tracks the
 * timeline entry on screen. Scroll callbacks pause and resume web content and move the cursor,
 * while loadFrame fetches a neighbouring entry and addFrame trims the far end of the stack.
 */
package com.evdario.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.utils.Utils;
import com.utils.ui.VerticalTextView;
import com.evdario.App;
import com.evdario.Logger;
import com.evdario.R;
import com.evdario.model.DataButton;
import com.evdario.model.DataFrame;
import com.evdario.model.TimelineInfoData;
import com.evdario.net.GetFrameCall;
import com.evdario.net.GetTimelineInfoCall;
import com.evdario.ui.FrameView;
import com.evdario.ui.FramesStackGallery;
import com.evdario.ui.PageControl;
import com.evdario.ui.State;

import java.util.Vector;

public class FramesStackActivity extends State {

	/**
	 * Set by the constructor, so it refers to the most recently created activity, not necessarily
	 * one that is still alive.
	 */
	public static FramesStackActivity instance;

	/**
	 * Once a new frame pushes list past this size, addFrame drops the frame at the opposite end.
	 */
	private static final int MAX_NUM_FRAMES = 3;
	/**
	 * Index i here is the gallery's screen i; lookups by gallery.getCurrentScreen() depend on the
	 * two staying in step.
	 */
	private Vector<FrameView> list;
	private int numFramesRemoved;
	private FramesStackGallery gallery;

	private RelativeLayout loadingProgressBar;
	private VerticalTextView moreContentsToLeftLabel;
	private VerticalTextView moreContentsToRightLabel;
	private TextView frameTitle;
	private TextView frameTimestamp;
	private ImageView buttonImage;

	/**
	 * Index into App.instance.stackTimelineInfo of the entry shown; reset to 0 by clearAll.
	 */
	private int timelineCursor = 0;
	
	/**
	 * Set by getFrameByIdTowards and read then cleared by addFrame, so only the next arriving
	 * frame is placed on the left.
	 */
	private boolean newFrameOnLeft;

	/**
	 * Keeps the timeline request to one per activity, even though onResume runs on every return to
	 * the screen.
	 */
	private boolean timelineRequested = false;

	/**
	 * The extras are only filled when button is non-null; without them onResume leaves the header
	 * and timeline untouched.
	 */
	public static void startNewInstance(DataButton button, DataFrame frame) {
		Intent myIntent = new Intent(App.instance, FramesStackActivity.class);

		if (button!=null) {
			myIntent.putExtra("url", button.link);
			myIntent.putExtra("buttonBitmap", button.getIconBitmap());
			myIntent.putExtra("title", frame.frameTitle);
			myIntent.putExtra("timestamp",frame.pushTimestamp);
		}
		
		App.instance.startActivity(myIntent);
	}

	public static FramesStackActivity getInstance()
	{
		return instance;
	}

	public FramesStackActivity() {
		super(-1);
		instance = this;
		list = new Vector<FrameView>();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Window flags are set before setContentView.
		setFullscreen();
		setNoTitle();

		View view = View.inflate(this, R.layout.frames_stack_activity, null);
		currentView = view;

		setContentView(view);

		this.moreContentsToRightLabel = (VerticalTextView) findViewById(R.id.stack_load_more_contents_right);
		this.moreContentsToLeftLabel = (VerticalTextView) findViewById(R.id.stack_load_more_contents_left);
		this.loadingProgressBar = (RelativeLayout) findViewById(R.id.stack_loading_progress);

		this.gallery = (FramesStackGallery) findViewById(R.id.stack_gallery);
		buttonImage = (ImageView) findViewById(R.id.stack_content_image);
		frameTitle = (TextView) findViewById(R.id.stack_content_title);
		frameTimestamp = (TextView) findViewById(R.id.stack_content_time);

		
		this.changeMoreContentsLabels(getResources().getConfiguration().orientation);
		
		this.gallery.setPageControl((PageControl)this.findViewById(R.id.stack_page_control));

		// The bar stays visible until a frame arrives in onMessage.
		setLoadingBar();
	}
	
	@Override
	protected void onResume() {

		// check if some crash occurred
		if (App.instance == null) {
			// Ends the whole process rather than running with no App state.
			System.exit(0);
		} else {
			super.onResume();

			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

			if(this.getIntent().getExtras()!=null)
			{
					
				Bitmap bm= (Bitmap) this.getIntent().getExtras().getParcelable("buttonBitmap");
				if(bm!=null)
					buttonImage.setImageBitmap(bm);
				
				frameTitle.setText(this.getIntent().getExtras().getString("title"));
				
				// Stored timestamps count down from this value, so subtracting gives seconds; for
				// example 9999999999 - 8299999999 = 1700000000 s, times 1000 for the milliseconds
				// DateFormat expects.
				long maxTimestamp=9999999999l; //TODO use constant for max timestamp
				
				String dateFormat=this.getResources().getString(R.string.DateFormatTimelinePattern);
				
				frameTimestamp.setText(
						DateFormat.format(dateFormat,
						(maxTimestamp-this.getIntent().getExtras().getLong("timestamp")) * 1000l)
						);
				
				
				
				if (!timelineRequested) {
					timelineRequested = true;
					String url=this.getIntent().getExtras().getString("url");
					GetTimelineInfoCall getTimelineInfoCall = new GetTimelineInfoCall();
					getTimelineInfoCall.start(handler,url);
				}
				
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearAll();

	}

	/**
	 * Returns null instead of throwing when no screen is current or the index is past the end of
	 * list.
	 */
	public DataFrame getCurrentFrame() {
		DataFrame frame = null;
		try {
			int currentFrameIndex = this.gallery.getCurrentScreen();
			FrameView fv = list.get(currentFrameIndex);
			frame = fv.frame;
		} catch (Throwable e) {}

		return frame;
	}
	
	public FrameView getCurrentFrameView() {
		FrameView fv = null;
		try {
			int currentFrameIndex = this.gallery.getCurrentScreen();
			fv = list.get(currentFrameIndex);
		} catch (Throwable e) {}

		return fv;
	}

	
	/**
	 * Walks list only as far as the gallery's child count, so list must hold at least that many
	 * views.
	 */
	public DataFrame getFrameWithId(String id) {
		DataFrame frame=null;
		FrameView tmpFrame;
		for (int i = 0; i < gallery.getChildCount(); i++) {
			tmpFrame = this.list.get(i);
			if(tmpFrame.frame.id.equals(id)){
				frame= tmpFrame.frame;
				break;
			}
		}
		return frame;
	}
	
	//TODO check with the population of the gallery
	public FrameView getFrameViewWithId(String id) {
		FrameView tmpFrame = null;
		for (int i = 0; i < gallery.getChildCount(); i++) {
			tmpFrame = this.list.get(i);
			if(tmpFrame.frame.id.equals(id)){
				return tmpFrame;
			}
		}
		return null;
	}

	public void setLoadingBar() {
		this.loadingProgressBar.setVisibility(View.VISIBLE);
	}

	public void resetLoadingBar() {
		this.loadingProgressBar.setVisibility(View.GONE);
	}

	/**
	 * At the first timeline entry on the first screen the left label is hidden; at the last entry
	 * on the last screen the right one is; elsewhere both follow show.
	 */
	public void showMoreContentsLabels(boolean show) {
		if (timelineCursor == 0 && gallery.getCurrentScreen() == 0) {
			this.moreContentsToLeftLabel.setVisibility(View.INVISIBLE);
			this.moreContentsToRightLabel.setVisibility((show) ? View.VISIBLE : View.INVISIBLE);
		} else if (timelineCursor == App.instance.stackTimelineInfo.size()-1 && gallery.getCurrentScreen() == this.list.size()-1) {
			this.moreContentsToLeftLabel.setVisibility((show) ? View.VISIBLE : View.INVISIBLE);
			this.moreContentsToRightLabel.setVisibility(View.INVISIBLE);		
		} else {
			this.moreContentsToRightLabel.setVisibility((show) ? View.VISIBLE : View.INVISIBLE);
			this.moreContentsToLeftLabel.setVisibility((show) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Pauses scripts in the page leaving view; galleryDidEndScrolling restarts them on the page
	 * that lands.
	 */
	public void galleryWillBeginScrolling() {
		Logger.debug("","galleryWillBeginScrolling()");
		int currentFrameIndex = this.gallery.getCurrentScreen();
		if(currentFrameIndex != -1 && this.list.size() > 0) {
			FrameView frameView = this.list.get(currentFrameIndex);
			DataFrame frame = frameView.frame;
			if (!Utils.isStringEmpty(frame.htmlContent)){
				frameView.stopWebViewJS(); 				
			}
		}
	}

	public void galleryDidEndScrolling() {
		int currentFrameIndex = this.gallery.getCurrentScreen();
		if (currentFrameIndex != -1) {
			Logger.debug("","galleryDidEndScrolling(): currentFrame=" + currentFrameIndex);
			FrameView frameView = this.list.get(currentFrameIndex);
			DataFrame frame = frameView.frame;

			synchronized (this) {
				if (!Utils.isStringEmpty(frame.htmlContent)){
					frameView.playWebViewJS(); 
				}
				
				// Finds the timeline entry whose id matches the frame now on screen; if none
				// matches, the cursor keeps its old value.
				if(App.instance.stackTimelineInfo!=null){
					for (int i = 0; i < App.instance.stackTimelineInfo.size() ; i++) {
						if(App.instance.stackTimelineInfo.get(i).getId().equals(this.getCurrentFrame().id)){
							timelineCursor=i;
							Logger.debug("STORY", "i="+i + " timelineCursor="+timelineCursor );
							break;
						}
					}
				}
				// The page dots track the position in the whole timeline, not the index among the
				// held frames.
				gallery.pageControl.currentPage = timelineCursor;

			}

		}

	}

	/**
	 * Moves the cursor one step, for example from 2 to 1 when going left; nothing is fetched at
	 * index 0 going left or at the last index going right.
	 */
	public void loadFrame(int direction) { //direction==1 means left and vice versa
		boolean shouldLoadNewStackFrame = false;
		// A copy is changed here, and timelineCursor itself is only updated when scrolling ends.
		int tCursor = timelineCursor;

		if (direction==1) {
			if(tCursor > 0) {
				tCursor--;
				shouldLoadNewStackFrame=true;
			}
			Logger.debug("STORY", "DIRECTION LEFT timelineCursor" + tCursor);	
		} else {
			if (tCursor < App.instance.stackTimelineInfo.size()-1) {
				tCursor++;
				shouldLoadNewStackFrame=true;
			}
			Logger.debug("STORY", "DIRECTION RIGHT timelineCursor" + tCursor );		
		}

		if(shouldLoadNewStackFrame){
			String id = App.instance.stackTimelineInfo.get(tCursor).getId();
			Logger.debug("STORY", "Loading id=" + id);
			getFrameByIdTowards(direction,App.currentChannelInfo.getId(),id);
		}
	}
	
	public void getFrameByIdTowards(int direction,String channelId,String frameId ) {
		// Records the side before the fetch so addFrame knows where to insert the result.
		newFrameOnLeft=(direction==1);
		setLoadingBar();
        System.out.println("FramesStackActivity getFrameByIdTowards "+ App.urlGetFrame + frameId + " " + channelId + " " + direction);
		GetFrameCall getFrameCall = new GetFrameCall();
		getFrameCall.start(frameId, channelId, "show", true);
		
	}
	
	/**
	 * Also nulls the app-wide timeline, so any later code that reads stackTimelineInfo sees null.
	 */
	public void clearAll() {
		Logger.debug("SECOND_STACK", "clearall called");
		synchronized (this) {
			App.instance.stackTimelineInfo=null;
			this.timelineCursor = 0;
			
			for (int i = 0; i < list.size(); i++) {
				list.get(i).destroy();
			}
			list.removeAllElements();
			this.refreshGallery(0, -1);
		}
	}

	/**
	 * Appends only when no held frame has the same id, and returns whether it did.
	 */
	public boolean show(FrameView newFrameView) {
		boolean result=false;
		if(this.getFrameViewWithId(newFrameView.frame.id)==null){
			this.list.add(newFrameView);
			this.refreshGallery(50, -1);
			result = true;
		}
		return result;
	}

	/**
	 * Inserts at the front with no duplicate check, so it always reports a new frame.
	 */
	public boolean showOnLeft(FrameView newFrameView) {
		this.list.add(0,newFrameView);
		this.refreshGallery(51, -1);
		return true;
	}

	/**
	 * Each pass checks the current head of list, up to currentIndex times, removing it only if
	 * marked for deletion.
	 */
	public void removeOldestFrames() {

    	int index = 0;
		int currentIndex = this.gallery.getCurrentScreen();
        
        numFramesRemoved = 0;

        this.gallery.isRedrawingInterface = true;

        while(index < currentIndex) {
        	FrameView fv = list.get(0);
        	if(fv.markedForDeletion) {
        		this.list.removeElementAt(0);

                Logger.debug("", "removeOldestFrames: destroying frame at index " + index);
                fv.destroy();
        		numFramesRemoved++;
        	}
        	index++;
        }
 
        // Removing frames before the current one shifts it left; with current screen 2 and two
        // removed, the screen becomes 0.
        if(numFramesRemoved > 0) {
            Logger.debug("","numFramesRemoved: " + numFramesRemoved + " getCurrentScreen: " + currentIndex);
            this.refreshGallery(53, numFramesRemoved);
            this.gallery.setCurrentScreen(this.gallery.getCurrentScreen()-numFramesRemoved);
        } else {
        	// When frames were removed, the redraw flag is left set here.
        	this.gallery.isRedrawingInterface = false;
        }
	}

	/**
	 * Only ops 52 and 53 forward a frame count to linkViews; every other op passes 0.
	 */
	public void refreshGallery(int op, int frames) {
		switch(op) {
		case 52:
		case 53:
			this.gallery.linkViews(this.list,op,frames);
			break;
		default:
			this.gallery.linkViews(this.list,op,0);
		}
	}

	private void addFrame(FrameView frameView) {
		DataFrame frame = frameView.frame;

		Logger.debug(getClass().getName(),"Frame arrived... " + frame.command + ":" + frame.id + " totalFrames=" + (this.list.size()+1) + " maxFrames=" + frame.maxFrames);

		boolean newFrame; //We don't use frame.maxFrames for now
		// Records the arriving frame's cache key app-wide before it is placed.
		App.userLastFrame = frame.backgroundCacheKey;
		if(newFrameOnLeft){
			newFrame = this.showOnLeft(frameView);
			// With four frames after a left insert, the rightmost one is destroyed and the view
			// snaps to the new first screen.
			if(newFrame && this.list.size()-MAX_NUM_FRAMES>0){
				this.removeLastFrameFromGallery();
				this.gallery.snapToScreen(0);
			}
		}else{
			if(frame.command.equals("insert"))
				newFrame = this.show(frameView);
			else
				newFrame = this.show(frameView);
		}

		if(newFrame){
			// With four frames after a right append, the leftmost one is dropped and the view
			// snaps to the newest.
			if(!newFrameOnLeft && this.list.size()-MAX_NUM_FRAMES>0){
				this.removeFirstFrameFromGallery();
				this.gallery.snapToScreen(this.list.size()-1);
			}
			Logger.debug("","POSITION: "+this.gallery.getCurrentScreen()+"LIST SIZE: "+(this.list.size()-2));
			this.gallery.snapToScreen(this.list.size()-1);
		}
		newFrameOnLeft=false;
	}
	
	/**
	 * The gallery view, list entry and FrameView are removed together so the two orders stay
	 * matched.
	 */
	public void removeLastFrameFromGallery(){
		this.gallery.isRedrawingInterface = true;

		FrameView fv = list.get(list.size()-1);
		this.gallery.removeViewAt(list.size()-1);
		this.list.removeElementAt(list.size()-1);
		fv.destroy();

		this.gallery.isRedrawingInterface = false;
	}
	public void removeFirstFrameFromGallery(){
		this.gallery.isRedrawingInterface = true;
		
		FrameView fv = list.get(0);
		this.gallery.removeViewAt(0);
		this.list.removeElementAt(0);
		fv.destroy();

		//If we remove from left element should jump X screens to left
		this.gallery.setCurrentScreen(this.list.size()-2);

		this.gallery.isRedrawingInterface = false;
	}


	@Override
	protected void onMessage(Message msg) {
		switch (msg.what) {
		case 300: {
			Logger.debug("SECOND_STACK", "getframe_call_ok");

			this.resetLoadingBar();
			FrameView fv = (FrameView) msg.obj;
			this.addFrame(fv);
			// Snaps to the arriving view's index, and falls back to screen 0 when the gallery
			// reports none current.
			this.gallery.setCurrentScreen(this.gallery.getCurrentScreen());
			gallery.snapToScreen(list.indexOf(fv));
			if(gallery.getCurrentScreen()==-1){
				gallery.setCurrentScreen(0);
				
			}

			break;
		}


		case 330: {
			// Sets the page count to the timeline length and fetches the first entry, which comes
			// back as message 300.
			Vector<TimelineInfoData> infoData = (Vector<TimelineInfoData>) msg.obj;
			App.instance.stackTimelineInfo=infoData;
			System.out.println("FramesStackActivity onMessage "+ App.instance.stackTimelineInfo.get(0).getId() + " " + App.currentChannelInfo.getId());
			GetFrameCall getFrameCall = new GetFrameCall();
			getFrameCall.start(App.instance.stackTimelineInfo.get(0).getId(), App.currentChannelInfo.getId(), "show", true);

			gallery.pageControl.numberOfPages = App.instance.stackTimelineInfo.size();	
			gallery.setPageControlVisible(true);

			break;
		}

		}
	}

	// called by layout
	public void backPressed(View v) {
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	public void changeMoreContentsLabels(int orientation){
		if(Utils.isOrientationLandscape(orientation)){
			moreContentsToRightLabel.setText(R.string.LabelLoadContentsRightLandscape);
			moreContentsToLeftLabel.setText(R.string.LabelLoadContentsLeftLandscape);
		}else{
			moreContentsToRightLabel.setText(R.string.LabelLoadContentsRightPortrait);
			moreContentsToLeftLabel.setText(R.string.LabelLoadContentsLeftPortrait);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		this.changeMoreContentsLabels(newConfig.orientation);

		// While the gallery is mid-scroll, the screen index is advanced by one before being
		// reapplied after the change.
		int currentScreen = this.gallery.getCurrentScreen();
		if (this.gallery.isMoving()) {
			++currentScreen;
		}
		this.gallery.setCurrentScreen(currentScreen);
		this.gallery.resetTouchStatus();
	}
}
