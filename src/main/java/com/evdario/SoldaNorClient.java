/*
 * Drives a long-polling loop for one channel at a time. connect builds a polling URL from the base
 * URL, the channel and the static lastId, and starts a PollingCall that reports back through the
 * private Handler; onMessage then reconnects on the same channel, so each reply or retry triggers
 * the next request. stop clears queued messages and destroys the shared engine, and
 * switchToChannel and restartStreaming both call stop before connecting again. Failures while
 * handling a message stop polling and post an error code to the App handler.
 */
package com.evdario;

import android.os.Handler;
import android.os.Message;

import com.utils.Utils;
import com.utils.net.HttpEnginePolling;
import com.evdario.net.PollingCall;

public class SoldaNorClient {
    private String currentChannel;
    private HttpEnginePolling engine;
    private int maxFramesPerChannel;
    private String lsUrl;
    private String lastValidChannel;
    private int lsTimeout;
    /**
     * Shared by every instance and sent as the last_frame parameter; switchToChannel resets it to
     * an empty string before connecting to the new channel.
     */
    public static String lastId;
    private boolean switchingChannel;

    public SoldaNorClient(String anUrl, int timeout) {
        lsUrl = anUrl;
        lsTimeout = timeout;
        // A Handler built with no Looper argument binds to the constructing thread's Looper, so
        // the client must be created on a thread that has one, and onMessage runs on that thread;
        // any exception it throws is routed to notifyClientError, which stops polling.
        handler = new Handler(){
            @Override
            public void handleMessage (Message msg) {
                try {
                    onMessage(msg);
                }
                catch (Throwable ex) {
                    // errors while handling a notification are reported to the app
                    notifyClientError();
                }
            }

        };
    }
    /**
     * Codes 111 and 9000 both reconnect on the current channel; code 110 carries a command string
     * in obj that is passed to App before reconnecting. Other codes are ignored, which ends the
     * loop until connect is called again.
     */
    protected void onMessage(Message msg) {
        Logger.debug("TORNADO", "Network notification arrived..." + Thread.currentThread() + " req="+msg.arg1);
        switch (msg.what) {
            case 111:
                Logger.debug("TORNADO", "retrying");
                connect(currentChannel);
                break;

            case 110:
                Logger.debug("TORNADO", "command '"+ msg.obj + "' Thread: " + Thread.currentThread()+ " req="+msg.arg1);
                App.instance.getFrameByCommand((String)msg.obj, null);
                connect(currentChannel);
                break;

            case 9000:
                Logger.debug("TORNADO", "retrying");
                connect(currentChannel);
                break;

            default:
                break;
        }
    }

    public void setLastValidChannel(String channelId) {
        lastValidChannel = channelId;
    }

    public int getMaxNumFrames() {
        return maxFramesPerChannel;
    }

    private Handler handler;

    /**
     * Synchronized so two threads cannot both see a null engine and activate it twice. An empty
     * channelId is ignored and leaves currentChannel unchanged.
     */
    public void connect(String channelId) {
    	synchronized (this) {
	        if (!Utils.isStringEmpty(channelId)) {
	            currentChannel = channelId;
	            PollingCall call;

	            String url = lsUrl + "?channel=" + currentChannel + "&last_frame=" + lastId;
	            
	            // The engine is null on the first call and again after stop, so every restart gets
	            // the instance and activates it anew.
	            if (engine == null) {
	            	engine = HttpEnginePolling.getInstance();
	            	engine.activateInstance();
	            }
	            
	            call = new PollingCall();

	            Logger.debug("TORNADO", "\n\nCALL connect("+channelId+") url: " + url + " Thread: " + Thread.currentThread());
	            System.out.println("polling request "+url);
	            call.start(handler, url, lsTimeout, engine);
	        }
    	}
    }



    public void startOnChannel(String channelId) {
        connect(channelId);
    }

    /**
     * Returns false without side effects for an empty id or the current channel. Otherwise stop
     * runs first so replies still queued for the old channel are dropped, lastId is cleared so the
     * new channel starts without a frame reference, and switchingChannel stays true until
     * switchingChannelDidComplete(true).
     */
    public boolean switchToChannel(String channelId) {
        boolean result = true;
        Logger.debug("TORNADO", "CALL switchToChannel("+channelId+") old:"+currentChannel);
        if (Utils.isStringEmpty(channelId) || channelId.equals(currentChannel)) {
            result = false;
        }
        else  {
            App.allowCache = false;
            stop();
            lastId = "";
            startOnChannel(channelId);
            maxFramesPerChannel = 10;
            
            App.instance.streamerWillSwitchOnChannel(channelId);
            switchingChannel = true;
        }

        return result;
    }

    public boolean isSwitchingChannel() {
        return switchingChannel;
    }

    /**
     * A failed switch (false) leaves the flag set.
     */
    public void switchingChannelDidComplete(boolean success) {
        switchingChannel = !success;
    }

    /**
     * If currentChannel is still empty, connect ignores it and polling stays stopped.
     */
    public void restartStreaming() {
        stop();
        startOnChannel(currentChannel);
    }


    public void stop() {
        // a retry or a reply queued before stopping must not reconnect
        handler.removeCallbacksAndMessages(null);
        // Nulling the engine makes the next connect activate a fresh instance.
        if (engine != null) {
        	engine.destroy();
        	engine = null;
        }
    }

    /**
     * Stops polling first so no reconnect follows the error, then posts code 202 to the App
     * handler with 5000 as the last argument.
     */
    private void notifyClientError() {
        stop();
        Logger.debug("LSCLIENT", "Error. Sending delayed notification...");
        Utils.sendMessage(App.instance.handler, 202, null, 0, 0, 5000);

    }

    public void onEnd(int code) {
        Logger.debug("LSCLIENT", "connection forcibly closed");
        Utils.sendMessage(App.instance.handler, 201, null);
    }
}
