package com.evdario.ui;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

import com.evdario.App;
import com.evdario.Logger;
import com.evdario.activities.FramesActivity;

/**
 * A VideoView that drives the FramesActivity UI. FramesActivity.getInstance() must be non-null
 * whenever a listener or play/stop runs.
 */
public class StreamingView extends VideoView {    
    
    public int videoWidth;
    public int videoHeight;
    
    public boolean starting = false;
    public boolean isPreparing = false;
    
    private String streamingType;
    
    public static final String STREAMING_TYPE_VIDEO = "video";
    public static final String STREAMING_TYPE_AUDIO = "audio";
    
    public StreamingView(Context context) {
        super(context);
    }

    public StreamingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public StreamingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Installs fresh listeners. clearListeners removes them after an error or stop, so this must
     * run before every play.
     */
    public void init() {    	    	
    	 setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				videoWidth = mp.getVideoWidth();
	    		videoHeight = mp.getVideoHeight();
			   	Logger.debug("", "video size: "+videoWidth+" "+videoHeight);
			
			   	// play() sets streamingType before init(), so it is non-null here. Audio keeps the
			   	// background visible.
			   	if (streamingType.equals(STREAMING_TYPE_VIDEO)) {
			   		FramesActivity.getInstance().getActiveMediaFrameView().frameBackground.setVisibility(View.GONE);
			   		FramesActivity.getInstance().backgroundImage.setVisibility(View.GONE);
			   	}
			   	
			   	// Preparation has finished, so isPreparing stays true from play() until this point
			   	// or onError.
			   	isPreparing = false;
			   	FramesActivity.getInstance().setMenuHidden(true);
				FramesActivity.getInstance().resetLoadingBar();
				FramesActivity.getInstance().resetMoreContentsLabels();
			}
		});
    	 
    	/* Called to indicate an error. DO NOT throw any exceptions in here
		 * Params:
				mp – the MediaPlayer the error pertains to
		 		what – the type of error that has occurred:
		 		
		 		MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK - The video is streamed and its container is not valid for progressive playback i.e the video's index (e.g moov atom) is not at the start of the file.
        		MEDIA_ERROR_SERVER_DIED - Media server died. In this case, the application must release the MediaPlayer object and instantiate a new one.
        		MEDIA_ERROR_UNKNOWN - Unspecified media player error.
        		
        		
        		extra – an extra code, specific to the error. Typically implementation dependant.
        */  	 
    	 setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {							
				switch (what) {				    
				    
				    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				    	Logger.debug("", "Video error: Media server died. In this case, the application must release the MediaPlayer object and instantiate a new one.");
				        break;
				        
				    case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
				    	Logger.debug("", "Video error: The video is streamed and its container is not valid for progressive playback i.e the video's index (e.g moov atom) is not at the start of the file.");
				    	break;
				    	
				    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				    	Logger.debug("", "Video error: Unspecified media player error.");
				    	break;
				    	
				}

			   	// Undoes what play() set up: resets the flags, restores the video background, then
			   	// hides the view and broadcasts the error.
			   	isPreparing = false;
			   	starting = false;
				FramesActivity.getInstance().resetLoadingBar();
			   	
			   	if (streamingType.equals(STREAMING_TYPE_VIDEO)) {
			   		FramesActivity.getInstance().getActiveMediaFrameView().frameBackground.setVisibility(View.VISIBLE);
			   		FramesActivity.getInstance().backgroundImage.setVisibility(View.VISIBLE);
			   	} 
				
				clearListeners();					
				sendBroadcastIntent("com.evdario.intent.X2TV_PLAYER_ERROR");
				return false; // We did not handle this error so allow an on completion to be called
			}
		});
    	                                                                                              
    	setOnCompletionListener(new MediaPlayer.OnCompletionListener() {								
			@Override
			public void onCompletion(MediaPlayer mp) {
			}
		});
    	
	}
    
    public void play(String url, String streamingType) {   
    	isPreparing = true;
    	FramesActivity.getInstance().setStreamingBtnPlayStatus(true);    	
    	
    	this.streamingType = streamingType;
    	final Uri video = Uri.parse(url);	
    	
    	try {
	    	// Listeners go in before setVideoURI, because setting the URI starts asynchronous
	    	// preparation.
	    	init();
			setVideoURI(video);
			FramesActivity.getInstance().setLoadingBarOverMenu();					
			FramesActivity.getInstance().setMenuHidden(true);
			start();
			// Sent once start is requested, before preparation completes. An exception in this
			// block is only logged, and no broadcast is sent.
			sendBroadcastIntent("com.evdario.intent.X2TV_PLAYER_STARTED");
    	} catch (Exception e) {
			Logger.debug("","Video Play Error :"+e.getMessage());
		}
    }
    
	public void stop() {
		// Video backgrounds are restored and playback is stopped in any player state. Flags,
		// listeners and the STOPPED broadcast are handled even if nothing played.
		if (STREAMING_TYPE_VIDEO.equals(streamingType))	{
	   		FramesActivity.getInstance().getActiveMediaFrameView().frameBackground.setVisibility(View.VISIBLE);
	   		FramesActivity.getInstance().backgroundImage.setVisibility(View.VISIBLE);
		}
		
		stopPlayback();
		
		isPreparing = false;
	   	starting = false;
		clearListeners();			
		sendBroadcastIntent("com.evdario.intent.X2TV_PLAYER_STOPPED");
	}
	
	public void clearListeners() {
		setOnPreparedListener(null);
		setOnErrorListener(null);
		setOnCompletionListener(null);

		// Hide
		setVisibility(View.GONE);
		// Hiding also resets FramesActivity's view background to white and the play button state,
		// on both error and stop.
		FramesActivity.getInstance().currentView.setBackgroundColor(Color.WHITE);
		FramesActivity.getInstance().setStreamingBtnPlayStatus(false);
	}
	
	private void sendBroadcastIntent(String intentAction) {
		// No broadcast is sent when App.instance is null.
		if (App.instance != null) {
			App.instance.sendBroadcastIntent(intentAction);
		}
	}
    
}
