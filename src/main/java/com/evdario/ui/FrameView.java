/*
 * Shows one frame: a background bitmap scaled to cover the view, icon buttons placed on a grid or
 * at fractional screen positions, and an optional HTML layer in a WebView. A load call (loadData
 * from the network, or loadDataFromDisk from the startup cache) runs parseJSON to fill frame,
 * buttons and frameTexts, then fetches the bitmaps. After that a create method builds the views
 * and sends message 300 with this view to a handler; on failure the view destroys itself and sends
 * 301 instead. computeIconSize (from the constructor) and computeFrameLayout set the shared layout
 * fields that the grid helpers read, and onSizeChanged re-runs the layout through switchViewTo.
 * Button clicks are turned into handler messages chosen by the button target.
 */
package com.evdario.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.utils.Base64;
import com.utils.ImageCache;
import com.utils.Utils;
import com.utils.net.HttpRequest;
import com.utils.ui.ImageButtonEx;
import com.utils.ui.WebLayerWrapper;
import com.evdario.App;
import com.evdario.C;
import com.evdario.Logger;
import com.evdario.R;
import com.evdario.activities.FramesActivity;
import com.evdario.activities.FramesStackActivity;
import com.evdario.model.DataButton;
import com.evdario.model.DataFrame;
import com.evdario.model.DataText;
import com.evdario.net.JavascriptBridge;

import java.io.IOException;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as the click listener for every button it creates and as an image download listener that
 * forwards byte counts while the loading bar is visible.
 */
public class FrameView extends FrameLayout implements View.OnClickListener, Utils.ImageDownloadListener {
	
	/**
	 * Appended after "; " to the WebView's default user agent string in both create paths that set
	 * up the HTML layer.
	 */
	private static final String ANDROID_ADV_X2TV_UE = "android-x2tv";
	public enum FRAME_TYPE { DEFAULT, WEBVIEW };
	
	// grid cell sizes
	private static final int GRID_CELL_SMALL = 69;
	/**
	 * Cell sizes are in pixels, chosen by computeIconSize from the longest screen side; each is
	 * also the path segment that selects the icon size in the icon URL built by parseJSON.
	 */
	private static final int GRID_CELL_MEDIUM = 112;
	private static final int GRID_CELL_LARGE = 138;
	private static final int GRID_CELL_XLARGE = 256;
	
	// top margins
	private static final int MARGIN_TOP_PORTRAIT_NORMAL = 28;
	/**
	 * Each margin and spacer below is a value for a reference screen; computeFrameLayout
	 * multiplies it by hRatio or vRatio, so it is used unchanged only on screens whose ratio works
	 * out to 1.
	 */
	private static final int MARGIN_TOP_PORTRAIT_LARGE = 53;
	private static final int MARGIN_TOP_LANDSCAPE_NORMAL = 44;
	private static final int MARGIN_TOP_LANDSCAPE_LARGE = 86;
	
	// vertical spacers
	private static final int SPACER_V_PORTRAIT_NORMAL = 6;
	private static final int SPACER_V_PORTRAIT_LARGE = 18;
	private static final int SPACER_V_LANDSCAPE_NORMAL = 10;
	private static final int SPACER_V_LANDSCAPE_LARGE = 81;

	// left margins
	private static final int MARGIN_LEFT_PORTRAIT_NORMAL = 36;
	private static final int MARGIN_LEFT_PORTRAIT_LARGE = 86;
	private static final int MARGIN_LEFT_LANDSCAPE_NORMAL = 10;
	private static final int MARGIN_LEFT_LANDSCAPE_LARGE = 53;
	
	// horizontal spacers
	private static final int SPACER_H_PORTRAIT_NORMAL = 20;
	private static final int SPACER_H_PORTRAIT_LARGE = 91;
	private static final int SPACER_H_MIDDLE_PORTRAIT_NORMAL = 20;
	private static final int SPACER_H_MIDDLE_PORTRAIT_LARGE = 91;
	private static final int SPACER_H_LANDSCAPE_NORMAL = 9;
	private static final int SPACER_H_LANDSCAPE_LARGE = 18;
	private static final int SPACER_H_MIDDLE_LANDSCAPE_NORMAL = 10;
	private static final int SPACER_H_MIDDLE_LANDSCAPE_LARGE = 18;
	
	// reference widths and heights for small and large screens
	private static final int REFERENCE_WIDTH_NORMAL = 480;
	/**
	 * The 480x320 pair is used when the longest screen side is under 800 pixels, the 1024x768 pair
	 * otherwise.
	 */
	private static final int REFERENCE_HEIGHT_NORMAL = 320;
	private static final int REFERENCE_WIDTH_LARGE = 1024;
	private static final int REFERENCE_HEIGHT_LARGE = 768;
	
	/**
	 * The em unit grows in proportion to the longest side: on an 800-pixel-long screen it is
	 * 800*29/1024 = 22 (integer division).
	 */
	private static final int EM_UNIT_NORMAL = 14;
	private static final int EM_UNIT_LARGE = 29;
	
    /**
     * Assigned only when the frame has non-empty HTML content; otherwise it stays null and the
     * play, stop and show methods do nothing.
     */
    public FrameWebView frameWebView;
    public WebLayerWrapper webViewWrapper;
    public JavascriptBridge jsBridge;
    public ImageView frameBackground;
    public TextView frameTitleText;
    public VideoView videoView;
    /**
     * Holds the button views; it stays null until a create method runs, and switchViewTo relies on
     * that to do nothing before the first layout.
     */
    public AbsoluteLayout layout_2;  
    
    public boolean markedForDeletion;
    
    /**
     * Set to null by destroy, after which most methods of this view would dereference null.
     */
    public DataFrame frame;
    /**
     * Scratch references reused by parseJSON while it builds each text and button entry.
     */
    DataButton lastButton;
    DataText lastText;
    /**
     * Kept in JSON order; the button order decides the order of icon downloads and of added child
     * views.
     */
    Vector<DataButton> buttons;
    Vector<DataText> frameTexts;

    /**
     * Equal to referenceGridCellSize except above 1800 pixels, where the cell is 256 but the
     * ratios are still computed against 138.
     */
    private int gridCellSize;
	private int referenceGridCellSize;
	/**
	 * Written by computeFrameLayout and read by the grid helpers and setFrameText, so
	 * computeFrameLayout has to run before any button or text is placed.
	 */
	private float vMarginTop;
    private float vSpacer;
    private float hMarginLeft;
    private float hSpacer;
    private float hSpacerMiddle;
    
    private int emUnit;
    
    /**
     * First read from the decor view, which reports 0 before it has been laid out; onSizeChanged
     * later replaces both with the real view size.
     */
    private int actualScreenWidth;
    private int actualScreenHeight;
    
    private boolean mInterfaceHidden;
    /**
     * Chooses whether messages go to the stack activity's handler or to the main one.
     */
    private boolean isOnStack;
    
    boolean playing = false;
    
	/**
	 * Holds the startup frame's background and icons, written on first launch in loadData and read
	 * back by loadImagesFromDisk using the same frame and button ids.
	 */
	private String folder = C.CACHE_FOLDER + "/startup_frame";
	boolean framePortrait;
    
	private boolean isDefaultFrame = false;
	
    /**
     * The layout is inflated into this view first, because every create method looks its child
     * views up by id.
     */
    public FrameView(Context c, boolean fromStack) {
        super(c);
        inflate(c, R.layout.frame_view, this); 
        
        isOnStack = fromStack;
        frame = new DataFrame();
        buttons = new Vector<DataButton>();
        frameTexts = new Vector<DataText>();
        jsBridge = new JavascriptBridge();
        
        // The height leaves out an estimated status bar height, matching the subtraction made
        // again in onSizeChanged.
        actualScreenWidth = FramesActivity.getInstance().getWindow().getDecorView().getWidth();
        actualScreenHeight = FramesActivity.getInstance().getWindow().getDecorView().getHeight() - getStatusHeight();
        
        // computeIconSize has to run here, before parseJSON, because the icon URLs embed
        // gridCellSize.
        int realLongestSize = Math.max(App.screenWidth, App.screenHeight);
        
        computeIconSize(realLongestSize);
        
    }
    
    /**
     * Converts 25 dp to pixels with the standard 160-dpi baseline; at 240 dpi this gives 25*1.5 =
     * 37.5, truncated to 37.
     */
    private int getStatusHeight() {
    	return (int) (25 * (getResources().getDisplayMetrics().densityDpi / 160f));
	}
 
    /**
     * Rebuilds a frame from the cached startup JSON and images; null JSON gives the built-in
     * default frame when the app setting allows it.
     */
    public void loadDataFromDisk(String frameJSON, String channelName) {
    	boolean ret = false;
    	boolean firstAppLaunch = false;
    	
    	frame.channel = channelName;
    	
    	isDefaultFrame = (frameJSON == null);
    	
    	// With the setting off, null JSON falls through to parseJSON, which returns false, so the
    	// view is destroyed and message 301 is sent.
    	if (!App.getAppSettingsBoolean("enableDefaultFrame")) {
    		isDefaultFrame = false;
    	}
    	
    	if (isDefaultFrame) {
	    	// no channels and frames to load!
	    	
	    	frame.id = "default";
            // The default frame uses a bundled drawable as its background and has no buttons,
            // texts or HTML.
            frame.setImageBackground(BitmapFactory.decodeResource(getResources(), App.getDefaultFrameBackgrounId()));
            
            createFirstView();
            // Marks the default path so that the failure branch below never destroys it, since ret
            // stays false on this path.
            firstAppLaunch = true;
            isDefaultFrame = true;
    	}
    	else {
    		ret = parseJSON(frameJSON);
            if (!ret) {
            	Logger.debug("", "ERROR loading xml="+ frameJSON);
                
                // Posted to the activity's UI thread because resetting the loading bar touches
                // views and this method may be called from another thread.
                FramesActivity.getInstance().runOnUiThread(new Runnable() {
    				
    				@Override
    				public void run() {
    					FramesActivity.getInstance().resetLoadingBar();
    		
    				}
    			});
            }
            
            // Images are read only after a successful parse; loadImagesFromDisk fails as soon as
            // one button icon is missing from the cache folder.
            if (ret) {
                if (ret)
            		ret = loadImagesFromDisk();
                else
                	ret = false;
            	
                if (!ret) {
                	Logger.debug("", "ERROR loading images");
                }
            }
    	}
        
        if (ret) {
        	createViewFromDisk();
        }
        else {
        	if (!firstAppLaunch) {
        		destroy();
	        	// The failed view is handed to the handler with code 301, to the stack activity's
	        	// handler when it came from the stack, otherwise to the frames activity's handler.
	        	Utils.sendMessage(isOnStack ? FramesStackActivity.getInstance().handler : FramesActivity.getInstance().handler, 301, this);
        	}
        }
       
    }

    /**
     * Network load path: parse, download images, build views, and on first launch save everything
     * the disk path needs later.
     */
    public void loadData(String frameJSON, HttpRequest request, String channelName, String frameUrl) {
    	frame.channel = channelName;
    	frame.sourceUrl = frameUrl;
    	boolean ret;
    	
    	if (frameJSON==null) {
    		Logger.debug("BITMAPCYCLE", "JSON IS NULL");
    		ret = false;
    	}
    	else {
    		if (frame.nextFrameStringDate != null)
    			frame.nextFrameStringDate.length();
	        ret = parseJSON(frameJSON);
	        if (!ret) {
	        	Logger.debug("", "ERROR loading xml="+ frameJSON);
	        	 // The loading bar that is reset belongs to whichever activity hosts this view.
	        	 if (isOnStack) {
             		
             		FramesStackActivity.getInstance().runOnUiThread(new Runnable() {
        				
        				@Override
        				public void run() {
        					FramesStackActivity.getInstance().resetLoadingBar();
        					
        		
        				}
        			});
                 }
                 else {
             		FramesActivity.getInstance().runOnUiThread(new Runnable() {
     				
     				@Override
     				public void run() {
     					FramesActivity.getInstance().resetLoadingBar();
     		
     				}
     			});
                 }
	        }
	        
	        // An "empty_frame" response parses successfully but sets noFrame, so no images are
	        // fetched, no view is built and neither message 300 nor 301 is sent.
	        if (ret && !frame.noFrame) {
		       	 
		        if (ret)
		        	ret = loadImages();
		        else
		        	ret = false;
		        if (!ret)
		        	Logger.debug("", "ERROR loading images");
	        }
    	}
        if (ret) {
        	if (!frame.noFrame) {
        		createView();
        		
        		System.out.println("############## App.firstLaunch " + App.firstLaunch+ " App.allowCache " + App.allowCache);
        		
        		// On the first launch with caching allowed, saves the raw JSON, the channel title
        		// and subtitle, the background and every icon, so that loadDataFromDisk can
        		// rebuild this frame on the next start.
        		if (App.firstLaunch && App.allowCache) {
        			// Copied into a final local so the Runnable can capture it.
        			final String startupFrameJSON = frameJSON;
        			
        			App.instance.runOnUiThread(new Runnable() {
        				
	        			@Override
				        public void run() {
	        		
			        		if (App.currentChannelInfo != null) {
			        			App.storage.setString("startupChannelTitle", App.currentChannelInfo.getName());
			        			App.storage.setString("startupChannelSubtitle", App.currentChannelInfo.getSubtitle());
			        		}
			        		
			        		App.storage.setString("startupFrameJSON", startupFrameJSON);
			        		
			        		// Files are keyed by frame id and button id in the startup folder, the
			        		// same keys loadImagesFromDisk reads back.
			        		Utils.saveImage(frame.getImageBackground(), folder, frame.id);
			        		
			        		for (DataButton d : buttons) {
			        			Utils.saveImage(d.getIconBitmap(), folder, d.id);
			        		}
				        }
	        		});
        			
        			// Cleared right after the save is posted, so only the first successfully built
        			// frame is saved.
        			App.firstLaunch = false;
        		}
        	}
        }
        else {
        	destroy();
        	// On failure outside the stack, code 301 goes to the application handler here, not to
        	// the frames activity handler used by the disk path.
        	Utils.sendMessage(isOnStack?FramesStackActivity.getInstance().handler:App.instance.handler, 301, this);
        }
    }
    
    /**
     * The grid has 6 columns and 3 rows in landscape, 3 columns and 6 rows in portrait. For
     * example, in landscape index 9 is column 3; with a 69-pixel cell, hSpacer 9, hMarginLeft 10
     * and hSpacerMiddle 10 that gives 10 + 3*(69+9) = 244, plus 1 for the middle gap = 245.
     */
    private int getXFromGridIndex(int index) {
    	int orientation = getResources().getConfiguration().orientation;
    	int conversionIndex = index;
    	
    	if (frame.defaultOrientation != orientation) {
    		// When the device is not in the frame's default orientation, the index is remapped
    		// through the JSON mappingMatrix, which therefore must have an entry for every grid
    		// index used.
    		conversionIndex = frame.orientationGridConversionMatrix[index];
    	}
    	
    	int actualMargins = (Utils.isOrientationLandscape(orientation) ? (conversionIndex%6) : (conversionIndex%3));
    	
    	int xpos = (int) (hMarginLeft + actualMargins * (gridCellSize + hSpacer));
		
		Logger.debug("LAYOUTCHANGE", "xpos: " + xpos + " hMarginLeft: " + hMarginLeft + " currentOrientation: " + orientation +	" hSpacer: " + hSpacer);
		
		// Column 3 starts the right half of the landscape grid, so the gap before it is
		// hSpacerMiddle instead of hSpacer, splitting the six columns into two groups of three.
		if (Utils.isOrientationLandscape(orientation) && actualMargins == 3) {
			xpos += (hSpacerMiddle - hSpacer);
		}
		
		return xpos;
    }
    
    /**
     * Uses the same remapping as getXFromGridIndex; the row is index/6 in landscape and index/3 in
     * portrait, so portrait index 7 is row 2 at vMarginTop + 2*(gridCellSize + vSpacer).
     */
    private int getYFromGridIndex(int index) {
    	int orientation = getResources().getConfiguration().orientation;
    	int conversionIndex = index;
    	
    	if (frame.defaultOrientation != orientation) {
    		conversionIndex = frame.orientationGridConversionMatrix[index];
    	}
    	
    	int actualMargins = Utils.isOrientationLandscape(orientation) ? (conversionIndex/6) :  (conversionIndex/3);
        int ypos = (int) (vMarginTop + actualMargins * (gridCellSize + vSpacer));
        
        return ypos;
    }
    
    /**
     * Creates one button view, tagged with its DataButton so that onClick, hideButtons and
     * updateFrameButton can find the view again for that data.
     */
    private void setFrameButton(DataButton d) {
        ImageButtonEx button = new ImageButtonEx(App.instance.getApplicationContext());
        button.setImageBitmap(d.getIconBitmap());
        button.setPadding(0,0,0,0);
        // Color.alpha(0) is 0, so the button background is fully transparent and only the icon
        // shows.
        button.setBackgroundColor(Color.alpha(0));
        button.setTag(d);
        button.setOnClickListener(this);
        button.setScaleType(ImageView.ScaleType.FIT_XY);
        
        int x_button, y_button;
        
        if (d.gridIndex != -1) {
        	x_button = getXFromGridIndex(d.gridIndex);
        	y_button = getYFromGridIndex(d.gridIndex);
        }
        else {
        	// A gridIndex of -1 selects absolute placement: the fraction is shifted by half the
        	// background alignment (0, 0.5 or 1) and scaled by the view size; left 0.1 with centre
        	// alignment on an 800-pixel width gives (0.1+0.5)*800 = 480.
        	x_button = (int)((d.left + frame.bgHAlign/2f)*actualScreenWidth);
	        y_button = (int)((d.top + frame.bgVAlign/2f)*actualScreenHeight);
        }
        
        
        // The button takes the icon bitmap's own pixel size, so every button needs a loaded icon,
        // which a successful image load ensures.
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(d.getIconBitmap().getWidth(), d.getIconBitmap().getHeight(), x_button, y_button);
        layout_2.addView(button, params);
        button.invalidate();
        
    }
       
    /**
     * Moves an existing button to the position given by the current layout metrics and view size,
     * keeping its size and view instance.
     */
    private void updateFrameButton(ImageButtonEx b) {
    	DataButton d = (DataButton) b.getTag();
    	int x_button, y_button;
        
        if (d.gridIndex != -1) {
        	x_button = getXFromGridIndex(d.gridIndex);
        	y_button = getYFromGridIndex(d.gridIndex);
        }
        else {
        	FramesActivity.getInstance().getWindowManager().getDefaultDisplay();
    	
	        x_button = (int)((d.left + frame.bgHAlign/2f)*actualScreenWidth);
	        y_button = (int)((d.top + frame.bgVAlign/2f)*actualScreenHeight);
        }
        
        Logger.debug("LAYOUTCHANGE", "x_button: " + x_button + " y_button: " + y_button + " gridIndex: " + d.gridIndex);
        
    	AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(d.getIconBitmap().getWidth(), d.getIconBitmap().getHeight(), x_button, y_button);
        b.setLayoutParams(params);
    	b.invalidate();
    }
    
    
	private void setFrameText(DataText t) {
		// The span is n cells plus n-1 spacers, so 2 cells of 69 pixels with a 9-pixel spacer are
		// 2*69 + 9 = 147 pixels wide.
		int textWidth = (int) (t.hCells * gridCellSize + (t.hCells-1) * hSpacer);
    	int textHeight = (int) (t.vCells * gridCellSize + (t.vCells-1) * vSpacer);
    	int left, top;
    	
    	if (t.gridIndex != -1) {
        	left = getXFromGridIndex(t.gridIndex);
        	top = getYFromGridIndex(t.gridIndex);
        }
        else {
        	FramesActivity.getInstance().getWindowManager().getDefaultDisplay();
    	
    		left = (int)((t.left + frame.bgHAlign/2f)*actualScreenWidth);
    		top = (int)((t.top + frame.bgVAlign/2f)*actualScreenHeight);
        }
		
    	// Placeholders disappear once replaced, so callers copy htmlContent back into htmlLayer
    	// before every round of substitution.
    	if (!Utils.isStringEmpty(frame.htmlContent)) {
	    	// we replace corresponding id strings with actual coordinates
        	frame.htmlLayer = frame.htmlLayer.replace("@"+t.prefix+"_LEFT@", String.valueOf(left));
        	frame.htmlLayer = frame.htmlLayer.replace("@"+t.prefix+"_TOP@", String.valueOf(top));
        	frame.htmlLayer = frame.htmlLayer.replace("@"+t.prefix+"_WIDTH@", String.valueOf(textWidth));
        	frame.htmlLayer = frame.htmlLayer.replace("@"+t.prefix+"_HEIGHT@", String.valueOf(textHeight));
    	
        	Logger.debug("FRAMEHTML", "html= " + frame.htmlLayer);
    	}
    }
    
    /**
     * Builds the views after a network load: background layout first (which also sets the grid
     * metrics), then the HTML placeholders, buttons and text rectangles, then the WebView set-up
     * on the UI thread.
     */
    private void createView() {    	    	
    	layout_2 = (AbsoluteLayout)findViewById(R.id.frame_view);
    	frameBackground = (ImageView)findViewById(R.id.frame_bkg);
    	frameTitleText = (TextView) findViewById(R.id.frame_title);
    	frameTitleText.setText(frame.frameTitle);

    	Logger.debug("BITMAPCYCLE", "--------");
    	Logger.debug("BITMAPCYCLE", "COMPUTE FRAME LAYOUT createView");
    	try {
    		// A layout failure, such as a missing background bitmap, is only logged, so the
    		// buttons and message 300 still follow.
    		computeFrameLayout(frameBackground, frame, frame.bgHAlign, frame.bgVAlign, 0);
    	}
        catch (Exception e) {
        	Logger.debug(getClass().getName(), "Error in createView()", e);
        }
        
        frame.htmlLayer = frame.htmlContent;
        // The padding is a fifth of the em unit; with emUnit 22 the placeholder becomes
        // "padding:4px 0.5em 4px 0".
        int paddingUnit = emUnit / 5;
        String paddingValue = "padding:" + paddingUnit + "px" + " 0.5em " + paddingUnit + "px" + " 0";
        
        frame.htmlLayer = frame.htmlLayer.replace("@EM_UNIT@", String.valueOf(emUnit));
        frame.htmlLayer = frame.htmlLayer.replace("AUDIX2TVPADDING", String.valueOf(paddingValue));
        
        for (DataButton d : buttons) {
        	setFrameButton(d);
        }
        
        for (DataText t :frameTexts) {
        	setFrameText(t);
        }
        
        if (!Utils.isStringEmpty(frame.htmlContent)) {
	        // WebView set-up is posted to the UI thread because WebView methods must be called
	        // there.
	        FramesActivity.getInstance().runOnUiThread(
	           new Runnable() {
	          	
	          	@Override
	          	public void run() {
	          		webViewWrapper = (WebLayerWrapper) findViewById(R.id.frame_webview_wrapper);
					frameWebView = (FrameWebView) findViewById(R.id.frame_webview);
	                   
	                   webViewWrapper.setVisibility(View.VISIBLE);
	                   webViewWrapper.setIsAdv(frame.isAdvFrame);
	                   frameWebView.setIsAdv(frame.isAdvFrame);
	                   frameWebView.setInitialScale(100);
	                   // Exposes jsBridge to page scripts under the name jsBridge; JavaScript has
	                   // to be enabled for the page to call it.
	                   frameWebView.addJavascriptInterface(jsBridge, "jsBridge");
	                   frameWebView.getSettings().setJavaScriptEnabled(true);
	                   // A fully transparent WebView background lets the frame background show
	                   // through the HTML layer.
	                   frameWebView.setBackgroundColor(0x00000000);
	                   frameWebView.getSettings().setUserAgentString(frameWebView.getSettings().getUserAgentString() + "; " + ANDROID_ADV_X2TV_UE);
	                   frameWebView.setWebViewClient(new WebViewClient() {
						
						@Override
						public void onPageFinished(WebView view, String url) {
							stopWebViewJS();
							super.onPageFinished(view, url);
						}

						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							if (frame.isAdvFrame) {
								Utils.sendMessage(App.instance.handler, 22, url);
								return true;
							}
							return super.shouldOverrideUrlLoading(view, url);
						}
						
	                   });
	          	}
	           }
	           );
        }
        // Reports the built view with code 300 to the stack handler or the application handler.
        Utils.sendMessage(isOnStack ? FramesStackActivity.getInstance().handler : App.instance.handler, 300, this);
    }

    /**
     * Lays out the built-in default frame; alignment 0,0 pins its background to the top-left
     * corner, and nothing else is added.
     */
    private void createFirstView() {    	    	
    	layout_2 = (AbsoluteLayout)findViewById(R.id.frame_view);
    	frameBackground = (ImageView)findViewById(R.id.frame_bkg);
    	frameTitleText = (TextView) findViewById(R.id.frame_title);
    	frameTitleText.setText(frame.frameTitle);
    	
    	Logger.debug("BITMAPCYCLE", "--------");
    	Logger.debug("BITMAPCYCLE", "COMPUTE FRAME LAYOUT createFirstView");
    	
    	try {
    		computeFrameLayout(frameBackground, frame, 0, 0, 0);
    	}
        catch (Exception e) {
        	Logger.debug(getClass().getName(), "Error in createFirstView()", e);
        }
        
        Utils.sendMessage(FramesActivity.getInstance().handler, 300, this);
    }
    
    /**
     * Same steps as createView for a frame rebuilt from disk, but the WebView is configured on the
     * calling thread and the HTML is loaded immediately; finishing a page also clears playing.
     */
    private void createViewFromDisk() {    	    	
    	layout_2 = (AbsoluteLayout)findViewById(R.id.frame_view);
    	frameBackground = (ImageView)findViewById(R.id.frame_bkg);
    	frameTitleText = (TextView) findViewById(R.id.frame_title);
    	frameTitleText.setText(frame.frameTitle);
    	
    	Logger.debug("BITMAPCYCLE", "--------");
    	Logger.debug("BITMAPCYCLE", "COMPUTE FRAME LAYOUT createViewFromDisk");
    	
    	try {
    		computeFrameLayout(frameBackground, frame, frame.bgHAlign, frame.bgVAlign, 0);
    	}
        catch (Exception e) {
        	Logger.debug(getClass().getName(), "Error in createViewFromDisk()", e);
        }
        
        frame.htmlLayer = frame.htmlContent;
        int paddingUnit = emUnit / 5;
        String paddingValue = "padding:" + paddingUnit + "px" + " 0.5em " + paddingUnit + "px" + " 0";
        
        frame.htmlLayer = frame.htmlLayer.replace("@EM_UNIT@", String.valueOf(emUnit));
        frame.htmlLayer = frame.htmlLayer.replace("AUDIX2TVPADDING", String.valueOf(paddingValue));
        
        for (DataButton d : buttons) {
        	setFrameButton(d);
        }
        
        for (DataText t :frameTexts) {
        	setFrameText(t);
        }
        
        if (!Utils.isStringEmpty(frame.htmlContent)) {
			webViewWrapper = (WebLayerWrapper) findViewById(R.id.frame_webview_wrapper);
			frameWebView = (FrameWebView) findViewById(R.id.frame_webview);
            webViewWrapper.setVisibility(View.VISIBLE);
            webViewWrapper.setIsAdv(frame.isAdvFrame);
            frameWebView.setIsAdv(frame.isAdvFrame);
            frameWebView.setInitialScale(100);
            frameWebView.addJavascriptInterface(jsBridge, "jsBridge");
            frameWebView.getSettings().setJavaScriptEnabled(true);
            frameWebView.setBackgroundColor(0x00000000);
            frameWebView.getSettings().setUserAgentString(frameWebView.getSettings().getUserAgentString() + "; " + ANDROID_ADV_X2TV_UE);
            frameWebView.setWebViewClient(new WebViewClient() {
			
				@Override
				public void onPageFinished(WebView view, String url) {
					stopWebViewJS();
					playing = false;
					super.onPageFinished(view, url);
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (frame.isAdvFrame) {
						Utils.sendMessage(App.instance.handler, 22, url);
						return true;
					}
					return super.shouldOverrideUrlLoading(view, url);
				}
	                   
	        });
            
            // Loads the HTML after all text placeholders have been filled by the loop above.
            loadDataInWebView(frame.htmlLayer);
            
            
	    }
            
        
        Utils.sendMessage(FramesActivity.getInstance().handler, 300, this);
        
       
    }
    
    /**
     * Loads frame.htmlLayer, the string every caller passes in, using the frame's source URL as
     * base so relative links in the HTML resolve against it.
     */
    private void loadDataInWebView(final String html) {
    	try {
    		// The WebView stays hidden during the load and is shown after one second, so a
    		// half-rendered page is not seen.
    		frameWebView.setVisibility(View.INVISIBLE);
    		frameWebView.loadDataWithBaseURL(frame.sourceUrl, frame.htmlLayer, "text/html", "UTF-8", null);
    		Runnable showWebView = new Runnable() {
				
				public void run() {
					frameWebView.setVisibility(View.VISIBLE);
					
				}
			};
			
			frameWebView.postDelayed(showWebView, 1000);
    	}
		catch (Exception e) {}
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	
    	Logger.debug("LAYOUTCHANGE", "in onMeasure() - " +
    		FramesActivity.getInstance().getWindow().getDecorView().getWidth() + "x" +
    		FramesActivity.getInstance().getWindow().getDecorView().getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	super.onLayout(changed, l, t, r, b);
    	
    	Logger.debug("LAYOUTCHANGE", "in onLayout() - " +
    		FramesActivity.getInstance().getWindow().getDecorView().getWidth() + "x" +
    		FramesActivity.getInstance().getWindow().getDecorView().getHeight());
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	
    	Logger.debug("BITMAPCYCLE", "in onSizeChanged() - " +
    		FramesActivity.getInstance().getWindow().getDecorView().getWidth() + "x" +
    		FramesActivity.getInstance().getWindow().getDecorView().getHeight());
    	
    	actualScreenWidth = w;
        actualScreenHeight = h - getStatusHeight();
        
    	switchViewTo(getResources().getConfiguration().orientation);
    }
    
    /**
     * Two stages: first the margins, spacers and em unit are scaled to this screen, then a matrix
     * is built that scales the background to cover the whole view and shifts it by the alignment.
     */
    private void computeFrameLayout(ImageView imageView, DataFrame frame, int hAlign, int vAlign, int idx) {
    	Logger.debug("BITMAPCYCLE", "Thread: " + Thread.currentThread() + " in computeFrameLayout() - " +
        		FramesActivity.getInstance().getWindow().getDecorView().getWidth() + "x" +
        		FramesActivity.getInstance().getWindow().getDecorView().getHeight());
    	
        int orientationCur = getResources().getConfiguration().orientation;
    	
    	int realLongestSize = Math.max(App.screenWidth, App.screenHeight);
    	int realShortestSize = Math.min(App.screenWidth, App.screenHeight);
    	
        // With longest side 800, the large reference 1024x768 is chosen; with 480 the normal
        // 480x320, where a 69-pixel cell makes both ratios exactly 1.
        float referenceWidth = realLongestSize < 800 ? REFERENCE_WIDTH_NORMAL : REFERENCE_WIDTH_LARGE;
        float referenceHeight = realLongestSize < 800 ? REFERENCE_HEIGHT_NORMAL : REFERENCE_HEIGHT_LARGE;
        
        float hRatio = 1f;
        float vRatio = 1f;
    
    	if (Utils.isOrientationLandscape(orientationCur)) {
    		// The ratio compares the space left after six cells with the same space on the
    		// reference screen; an 800x480 landscape screen with 112-pixel cells gives
    		// (800-672)/(1024-672) = 128/352, about 0.36, and vRatio (480-336)/(768-336), about
    		// 0.33.
    		hRatio = (realLongestSize - gridCellSize*6)/(referenceWidth-referenceGridCellSize*6);
    		vRatio = (realShortestSize - gridCellSize*3)/(referenceHeight-referenceGridCellSize*3);
    		
    		if (referenceWidth == REFERENCE_WIDTH_NORMAL) {
    			hMarginLeft = MARGIN_LEFT_LANDSCAPE_NORMAL*hRatio;
    			vMarginTop = MARGIN_TOP_LANDSCAPE_NORMAL*vRatio;
        		hSpacer = SPACER_H_LANDSCAPE_NORMAL*hRatio;
            	hSpacerMiddle = SPACER_H_MIDDLE_LANDSCAPE_NORMAL*hRatio;
            	vSpacer = SPACER_V_LANDSCAPE_NORMAL*vRatio;
            	
            	emUnit = realLongestSize * EM_UNIT_NORMAL / REFERENCE_WIDTH_NORMAL;
    		}
    		else {
    			hMarginLeft = MARGIN_LEFT_LANDSCAPE_LARGE*hRatio;
    			vMarginTop = MARGIN_TOP_LANDSCAPE_LARGE*vRatio;
        		hSpacer = SPACER_H_LANDSCAPE_LARGE*hRatio;
            	hSpacerMiddle = SPACER_H_MIDDLE_LANDSCAPE_LARGE*hRatio;
            	vSpacer = SPACER_V_LANDSCAPE_LARGE*vRatio;
            	
            	emUnit = realLongestSize * EM_UNIT_LARGE / REFERENCE_WIDTH_LARGE;
            	
            	Logger.debug("LAYOUTCHANGE", "FrameView [gridCellSize="+gridCellSize+", hMarginLeft="+hMarginLeft
            			+", vMarginTop="+vMarginTop+", hSpacer="+hSpacer+", hSpacerMiddle="+hSpacerMiddle
            			+", vSpacer="+vSpacer+", screenWidth="+actualScreenWidth+", screenHeight="+actualScreenHeight
            			+", hRatio="+hRatio+", vRatio="+vRatio+"]");
    		}
		}
		else {
			// In portrait the roles swap: the short side holds three columns and the long side six
			// rows.
			hRatio = (realShortestSize - gridCellSize*3)/(referenceHeight-referenceGridCellSize*3);
			vRatio = (realLongestSize - gridCellSize*6)/(referenceWidth-referenceGridCellSize*6);
			
			if (referenceWidth == REFERENCE_WIDTH_NORMAL) {
				hMarginLeft = MARGIN_LEFT_PORTRAIT_NORMAL*hRatio;
    			vMarginTop = MARGIN_TOP_PORTRAIT_NORMAL*vRatio;
        		hSpacer = SPACER_H_PORTRAIT_NORMAL*hRatio;
            	hSpacerMiddle = SPACER_H_MIDDLE_PORTRAIT_NORMAL*hRatio;
            	vSpacer = SPACER_V_PORTRAIT_NORMAL*vRatio;
            	
            	emUnit = realLongestSize * EM_UNIT_NORMAL / REFERENCE_WIDTH_NORMAL;
    		}
    		else {
    			hMarginLeft = MARGIN_LEFT_PORTRAIT_LARGE*hRatio;
    			vMarginTop = MARGIN_TOP_PORTRAIT_LARGE*vRatio;
        		hSpacer = SPACER_H_PORTRAIT_LARGE*hRatio;
            	hSpacerMiddle = SPACER_H_MIDDLE_PORTRAIT_LARGE*hRatio;
            	vSpacer = SPACER_V_PORTRAIT_LARGE*vRatio;
            	
            	emUnit = realLongestSize * EM_UNIT_LARGE / REFERENCE_WIDTH_LARGE;
    		}
		}
    	
    	

    	float w = actualScreenWidth; 													// view width
        float h = actualScreenHeight; 													// view height
        
        float bw = frame.getImageBackground().getWidth(); 								// bitmap width
        float bh = frame.getImageBackground().getHeight(); 								// bitmap height
        
        float sx = 1.0f;
        
        // Comparing aspect ratios picks the factor that makes the bitmap cover both dimensions,
        // with the overflow cropped: a 1024x768 bitmap on an 800x480 view (1.67 against 1.33)
        // scales by 800/1024 = 0.78125 to 800x600.
        float rSXY = w/h; 															// screen ratio
        float rBmp = bw/bh; 															// bitmap ratio
        
        Logger.debug("LAYOUTCHANGE", "w=" + w + " h=" + h + " bmpWidth=" + bw + " bmpHeight=" + bh + " screenRatio=" + rSXY + " bitmapRatio=" + rBmp);
        
        if (rSXY > rBmp)   { sx = w/bw; Logger.debug("LAYOUTCHANGE", "w>bw factor="+sx); }
        else               { sx = h/bh; Logger.debug("LAYOUTCHANGE", "w<bw factor="+sx);  }

        Matrix matrix = new Matrix();
        matrix.postScale(sx, sx);
        
        float tx = 0;
        float ty = 0;
        
        // Alignment 0 keeps the left or top edge, 1 centres and 2 keeps the right or bottom edge;
        // in the example above, vertical centring gives ty = (480-600)/2 = -60.
        switch (hAlign) {
			case 0:
				break;
			
			case 1:
				tx = (w - sx*bw) / 2f;
				break;
			
			case 2:
				tx = (w - sx*bw);
				break;
		}
        
        switch (vAlign) {
			case 0:
				break;
			
			case 1:
				ty = (h - sx*bh) / 2f;
				break;
			
			case 2:
				ty = (h - sx*bh);
				break;
		}
        
        matrix.postTranslate(tx, ty);
       
        imageView.setImageMatrix(matrix);
        // A null background bitmap throws while its width is read above, before the ImageView
        // changes; callers catch and log this.
        imageView.setImageBitmap(frame.getImageBackground());
    }
    
    /**
     * Thresholds on the longest side: under 800 gives 69, under 1024 gives 112, up to 1800 gives
     * 138, larger gives 256; a 1280-pixel screen gets 138.
     */
    private void computeIconSize(int realLongestSize) {
    	if (realLongestSize < 800) {
    		gridCellSize = GRID_CELL_SMALL;
    		referenceGridCellSize = GRID_CELL_SMALL;
    	}
    	else if (realLongestSize < 1024) {
    		gridCellSize = GRID_CELL_MEDIUM;
    		referenceGridCellSize = GRID_CELL_MEDIUM;
    	}
    	else if (realLongestSize <= 1800) {
    		gridCellSize = GRID_CELL_LARGE;
    		referenceGridCellSize = GRID_CELL_LARGE;
    	}
    	else {
    		// The reference stays 138 for the largest screens so that the ratios in
    		// computeFrameLayout are still measured against the large reference layout.
    		gridCellSize = GRID_CELL_XLARGE;
    		referenceGridCellSize = GRID_CELL_LARGE;
    	}
    }
    
    /**
     * Frees the frame's data and WebView; afterwards frame, buttons and frameTexts are null, so
     * this view must not be laid out, clicked or reloaded again.
     */
    public void destroy() {
    	Logger.debug("", "destroying frame: " +frame.id);
    	
    	// The message carrying the frame id is built before frame is set to null, because the id
    	// is needed for it.
    	Message msg2 = Message.obtain();
		msg2.what = 6001;
		msg2.obj = frame.id;
		
		App.instance.handler.sendMessage(msg2);
    	
    	// Each button is given the owning frame id when it is released.
    	for (DataButton button : buttons) {
    		button.destroy(frame.id);
    	}
    	
    	frame.destroy();
    	frame = null;
    	
    	lastButton = null;
    	if (frameWebView != null) {
	    	frameWebView.destroy();
	    	frameWebView = null;
    	}
    	if (buttons != null) {
	    	buttons.removeAllElements();
	    	buttons = null;
    	}
    	if (frameTexts != null) {
	    	frameTexts.removeAllElements();
	    	frameTexts = null;
    	}
    }
    
	
    
    /**
     * The background comes from cache 0 by frame id and file name, falling back to the startup
     * folder and then being put into the cache; a missing background does not make this fail, but
     * the first missing icon does.
     */
    private boolean loadImagesFromDisk() {
		 Bitmap b;
	
	     boolean ret = true;
	     
	     Bitmap i = ImageCache.getInstance(0).get(frame.id, frame.backgroundCacheKey, "FRAMEBG", true);
	     if (i == null) {
	    	 
	    	 i = Utils.loadImage(folder, frame.id);
	    	 if (i!=null) {
	    		 frame.setImageBackground(i);
	    		 Logger.debug("", "cccccc putting in cache " + frame.id);
	    		 ImageCache.getInstance(0).put(frame.id, frame.backgroundCacheKey, "FRAMEBG", i, true);
	    	 }
	     }
	     
    	 frame.setImageBackground(i);
    	
	     for (DataButton d: buttons) {
	    	 b = Utils.loadImage(folder, d.id);
	    	 if (b != null) {
	    		 d.setIconBitmap(b);
	    	 }
	    	 else {
	    		 Logger.debug("", "ERROR loading buttons");
	    		 ret = false;
	    		 break;
	    	 }
	     }
	     return ret;
	}

    /**
     * Unless the frame command is "update", the cached background is tried first; "update" always
     * downloads a fresh copy.
     */
    private boolean loadImages() {
    	Bitmap b;
    	
        boolean ret = false;
        try {
        	Logger.debug("", "IN LOADIMAGES");
        	if (frame.urlBackground != null) {
        		Bitmap i = null;
        		if (!"update".equalsIgnoreCase(frame.command)) {
        			
	        		Logger.debug("BITMAPCYCLE", "LOADING FROM CACHE");
	        		i = ImageCache.getInstance(0).get(frame.id, frame.backgroundCacheKey, "FRAMEBG", true);
        		}
        		
        		if (i == null) {
        			i = Utils.downloadImage(frame.urlBackground);
	     			if (i==null) {
	     				Logger.debug("", "ERROR loading frame background");
	     				// A failed background download makes the whole load fail, so no view is
	     				// built.
	     				return ret;
	     			}
	     			else {
		     			Logger.debug("", "aaaaaa putting in cache " + frame.id);
		     			ImageCache.getInstance(0).put(frame.id, frame.backgroundCacheKey, "FRAMEBG", i, true);
	     			}
        		}
	     		frame.setImageBackground(i);
	     		Logger.debug("", "IN LOADIMAGES AFTER DOWNLOAD");
        	}
        }
        catch (Throwable t) {
        	Logger.debug(getClass().getName(), "Error in loadImages()", t);
        }
        
        ret = true;
        for (DataButton d: buttons) {
     	 	if (!"update".equalsIgnoreCase(frame.command))
     	 		ImageCache.getInstance(1).get(frame.id, d.iconLink, "", false); // lookup only, the result is not used
     	 	
	    	// Icons are always downloaded, and each download is stored in cache 1; the first
	    	// failure stops the loop and fails the load.
	    	b = Utils.downloadImage(d.iconLink);
	     	if (b != null) {
	     		d.setIconBitmap(b);
	     		ImageCache.getInstance(1).put(frame.id, d.iconLink, "", d.getIconBitmap(), false);
	     	}
	     	else {
	     		Logger.debug("", "ERROR loading buttons");
	     		ret = false;
	     		break;
	     	}
	    }
        
        
	    
        return ret;
     }


    @Override
	public void imageBytesReceived(int totalBytes) {
		if (FramesActivity.getInstance().isLoadingVisible()) {
			Utils.sendMessage(FramesActivity.getInstance().handler, 5000, null, totalBytes, 0);
		}
		
	}

    
    
    /**
     * Returns false for null, the literal "false", malformed JSON, a root that is not an object,
     * or missing "texts" or "icons" arrays; entries are appended to buttons and frameTexts, so a
     * second parse on the same view would add them again.
     */
    public boolean parseJSON(String json) {
    	Logger.debug("JSON_TEST", "json="+json);
    	boolean ret = false;
    	
    	if (json == null || "false".equalsIgnoreCase(json)) {
    		ret = false;
    	}
    	else {
	    	try {
	    		JSONObject m = (JSONObject) new JSONTokener(json).nextValue();
	    		
	    		String error = Utils.getStringFromJSON(m, "error");
	        	
	        	// An "empty_frame" error is still a success, with noFrame set and nothing else
	        	// read.
	        	if (TextUtils.isEmpty(error) || !error.equalsIgnoreCase("empty_frame")) {
		            
		            frame.noFrame = false;
		            
		            frame.id = Utils.getStringFromJSON(m, "id");
		            // A command that is already set is kept; otherwise it is read from the JSON,
		            // and an empty value becomes "show".
		            if (Utils.isStringEmpty(frame.command))
		        		frame.command = Utils.getStringFromJSON(m, "x-x2tv-frameCommand");
		        	
		        	if (frame.command.equals(""))
		        		frame.command = "show";
		        	
		        	String type = Utils.getStringFromJSON(m, "type");
		        	
		        	// Only a type of "adv", in any case, makes an ad frame, which changes how the
		        	// WebView handles links.
		        	frame.isAdvFrame = (!TextUtils.isEmpty(type) && type.toLowerCase().compareTo("adv") == 0);
		            
		            //
		            // Author user (if any)
		            //
		            String author = Utils.getStringFromJSON(m, "author");
		            frame.authorUsername = "";
		            frame.authorDisplayName = "";
		            
		            if (!Utils.isStringEmpty(author)) {
			            // The author is "username#display name"; "name#Shown" gives username
			            // "name" and display name "Shown", while a value with two '#' leaves the
			            // display name empty.
			            String[] authorUserInfos = author.split("\\#");
			            if (authorUserInfos.length > 0) frame.authorUsername = authorUserInfos[0];
			            if (authorUserInfos.length == 2) frame.authorDisplayName = authorUserInfos[1];
		            }
		    		
		    		frame.frameTitle = Utils.getStringFromJSON(m, "title");
		    		
		    		frame.maxFrames = Utils.getIntFromJSON(m, "x-x2tv-maxFrames");
		    		
		    		frame.urlBackground = Utils.getStringFromJSON(m, "image");
		    		// The cache key is the image URL's last path segment, so ".../bg/abc.jpg"
		    		// gives "abc.jpg"; a URL with no '/' is used whole.
		    		frame.backgroundCacheKey = frame.urlBackground.substring(frame.urlBackground.lastIndexOf("/") + 1, frame.urlBackground.length());
		    		
		    		int hAlign = 1;
		    		int vAlign = 1;
		    		
		    		String halign = Utils.getStringFromJSON(m, "bgHAlign");
		    		String valign = Utils.getStringFromJSON(m, "bgVAlign");
		    		
		    		// Missing or unknown values map to 2 (right or bottom), not to the centre
		    		// default the variables start with.
		    		if ("left".equalsIgnoreCase(halign)) hAlign = 0;
		    		else if ("center".equalsIgnoreCase(halign)) hAlign = 1;
		    		else
		    			hAlign = 2;
		    		
		    		if ("top".equalsIgnoreCase(valign)) vAlign = 0;
		    		else if ("middle".equalsIgnoreCase(valign)) vAlign = 1;
		    		else
		    			vAlign = 2;
		    		
		    		frame.bgHAlign = hAlign;
		    		frame.bgVAlign = vAlign;	
		    		
		    		App.loadingBackgroundHAlign = frame.bgHAlign;
		    		App.loadingBackgroundVAlign = frame.bgVAlign;
		    		
		    		String defaultOrientation = Utils.getStringFromJSON(m, "defaultOrientation");

		    		// Any value other than "landscape" means portrait.
		    		frame.defaultOrientation = ("landscape".equalsIgnoreCase(defaultOrientation) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT); 	// default portrait
		    		frame.orientationGridConversionMatrix = Utils.getArrayOfIntFromJSON(m, "mappingMatrix");
		    		
		    		byte[] htmlData = null;
		    		
		    		// The HTML layer is Base64 in the JSON; a decode failure leaves empty content,
		    		// so no WebView is set up for this frame.
		    		try { htmlData = Base64.decode(Utils.getStringFromJSON(m, "htmlLayer")); } catch (IOException e) { Logger.debug(getClass().getName(), "Error decoding htmlLayer in parseJSON()", e); };
		    		
		    		frame.htmlContent = (htmlData != null) ? new String(htmlData) : "";
		    		
		    		JSONArray texts = m.getJSONArray("texts");
		    		for (int i = 0; i<texts.length();i++) {
		    			JSONObject textx = texts.getJSONObject(i);
		    			lastText = new DataText();
		    			lastText.left = (float)Utils.getDoubleFromJSON(textx, "left");
		    			lastText.top = (float)Utils.getDoubleFromJSON(textx, "top");
		    			lastText.hCells = (float)Utils.getDoubleFromJSON(textx, "hCells");
		    			lastText.vCells = (float)Utils.getDoubleFromJSON(textx, "vCells");
		    			// A grid position of -1 makes the placement code use the fractional left
		    			// and top values instead.
		    			lastText.gridIndex = Utils.getIntFromJSON(textx, "gridPosition");
		    			lastText.prefix = Utils.getStringFromJSON(textx, "prefix");
		    			frameTexts.add(lastText);
		    		}
		    		
		    		JSONArray icons = m.getJSONArray("icons");
		    		for (int i = 0; i<icons.length();i++) {
		    			JSONObject iconx = icons.getJSONObject(i);
		    			lastButton = new DataButton();
		    			lastButton.id = Utils.getStringFromJSON(iconx, "id");
			        	lastButton.link = Utils.getStringFromJSON(iconx, "link");
			        	lastButton.target = Utils.getStringFromJSON(iconx, "target");
			        	lastButton.tags = Utils.getStringFromJSON(iconx, "tags");
			        	lastButton.icon = Utils.getStringFromJSON(iconx, "name");
			        	// fetching icon with the correct size
			        	lastButton.iconLink = String.format("%s%s/%s", App.urlGetIcon, gridCellSize, lastButton.id);
			        	lastButton.gridIndex = Utils.getIntFromJSON(iconx, "gridPosition");
			        	lastButton.left = (float)Utils.getDoubleFromJSON(iconx, "left");
			        	lastButton.top = (float)Utils.getDoubleFromJSON(iconx, "top");
			        	
			        	lastButton.actionComment = Utils.getBooleanFromJSON(iconx, "actionComment");
			        	lastButton.actionLabel = Utils.getStringFromJSON(iconx, "actionLabel");
			        	
			        	buttons.add(lastButton);
		    		}
		    		
		    		// saving and removing App and Startup push info if any
		    		
		    		if (App.firstLaunch) {
			    		if (!Utils.isStringEmpty(App.startupFramePushJSON)) {
			    			App.pushInfoJSON.put(frame.id, App.startupFramePushJSON);
		    				App.startupFramePushJSON = "";
		    			}
		    			else {
		    				App.storage.setString("startupFramePushJSON", App.pushInfoJSON.get(frame.id));
		    			}
		    		}
		    		
		    		String pushInfoJSON = App.pushInfoJSON.get(frame.id);
		    		
		    		if (pushInfoJSON != null) {
		    			Logger.debug("TORNADOJSON_TEST", pushInfoJSON);
		    			
		    			// Push data is used once: its user and timestamp are copied onto the frame
		    			// and the entry is removed from the map.
		    			JSONObject mPushInfo = (JSONObject) new JSONTokener(pushInfoJSON).nextValue();
		    			
		    			//
			            // Push user (if any)
			            //
			            String user = Utils.getStringFromJSON(mPushInfo, "pushUser");
			            frame.pushUserUsername = "";
			            frame.pushUserDisplayName = "";
			            
			            if (!Utils.isStringEmpty(user)) {
				            String[] pushUserInfos = user.split("\\#");
				            if (pushUserInfos.length > 0) frame.pushUserUsername = pushUserInfos[0];
				            if (pushUserInfos.length == 2) frame.pushUserDisplayName = pushUserInfos[1];
			            }
			            
			            //
			            // timestamp (if any)
			            //
		    			frame.pushTimestamp = Utils.getLongFromJSON(mPushInfo, "timestamp");
		    			
		    			// A timestamp of 0 is treated as missing, and the frame timestamp is used
		    			// instead.
		    			if (frame.pushTimestamp == 0) {
		    				frame.pushTimestamp = Utils.getLongFromJSON(mPushInfo, "frameTimestamp");
		    			}
		    			
		    			//
			            // we remove push info
			            //
		 		        App.pushInfoJSON.remove(frame.id);
		    		}
		    		
		    		ret = true;
	        	}
	        	else {
	        		frame.noFrame = true;
	        		ret = true;
	        	}
	        	
	    	} catch (JSONException e) {
	    		Logger.debug(getClass().getName(), "Error in parseJSON(): json=" + json, e);
	    		ret = false;
	    	} catch (ClassCastException c) {
	    		Logger.debug(getClass().getName(), "Error in parseJSON(): json=" + json, c);
	    		ret = false;
	    	}
    	}

        return ret;
    }

    /**
     * Fades every button in or out over 500 ms; the fill is off, so the final state comes from the
     * visibility set right away; after destroy the button list is null and nothing happens.
     */
    public void hideButtons(boolean hide, boolean animate) {
    	Logger.debug("", "Hiding Buttons");
    	
    	if (buttons != null) {
	    	for (DataButton btnData :	buttons) {
	    		ImageButton btn = (ImageButton)findViewWithTag(btnData);
	    		if (animate) {
		    		float fromAlpha, toAlpha;
	
		    		if (hide)
		    			fromAlpha = 1.0f;
		    		else
		    			fromAlpha = 0.0f;
		    		
		    		if (hide)
		    			toAlpha = 0.0f;
		    		else
		    			toAlpha = 1.0f;
		    	
		    		
		    		Animation ao = new AlphaAnimation(fromAlpha, toAlpha);
		    		ao.setDuration(500);
		    		ao.setFillEnabled(false);
		    		ao.setFillAfter(false);
		    		btn.startAnimation(ao);
	    		}
	    		btn.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
	    	}
	    	invalidate();
    	}
    }
    
    public boolean isDefaultFrame() {
    	return isDefaultFrame;
    }
    
    
    public boolean getInterfaceHiddenStatus() {
    	return mInterfaceHidden;
    }
    
    public void setInterfaceHiddenStatus(boolean status) {
    	mInterfaceHidden = status;
    }

	@Override
	public void onClick(View v) {
		// The clicked view is matched by identity against each DataButton's tagged view, and the
		// loop stops at the first match.
		ImageButton b = (ImageButton) v;
		
		for (DataButton btnData :	buttons) {
    		ImageButton btn = (ImageButton)findViewWithTag(btnData);
    		if (btn == b) {
    			System.out.println("Target: " + btnData.target);

    			// Cleared for every click and set again only for "_self" targets.
    			App.menuWillOpenOnResume = false;
    			
    			if ("application".equalsIgnoreCase(btnData.target)) {
    				Utils.sendMessage(App.instance.handler, 20, btnData.link);
    			}
    			else if ("sms".equalsIgnoreCase(btnData.target)) {
    				Utils.sendMessage(App.instance.handler, 21, btnData.link);
    			}
    			else if ("_self".equalsIgnoreCase(btnData.target)) {
    				App.menuWillOpenOnResume = true;
    				Utils.sendMessage(App.instance.handler, 18, btnData.link);
    			}
    			else if ("_new".equalsIgnoreCase(btnData.target) || "new".equalsIgnoreCase(btnData.target) || btnData.link.startsWith("market:")) {
    				Utils.sendMessage(App.instance.handler, 22, btnData.link);
    			}
    			else if (btnData.link.startsWith("tel:")) {
    				Utils.sendMessage(App.instance.handler, 24, btnData.link);
    			}
    			else if ("system".equalsIgnoreCase(btnData.target)) {
    				Utils.sendMessage(App.instance.handler, 23, btnData.link);
    			}
    			else if ("video".equalsIgnoreCase(btnData.target)) {
    				Utils.sendMessage(App.instance.handler, 19, btnData.link);
        		}
       			else if ("stack".equalsIgnoreCase(btnData.target)) {
    				Utils.sendMessage(App.instance.handler, 25, btnData);
        		}
       			else if ("parentApp".equalsIgnoreCase(btnData.target)) {
    				Utils.sendMessage(App.instance.handler, 54, btnData);
        		}
        		else {
        			// Any other target sends the whole DataButton as message 11.
        			Utils.sendMessage(App.instance.handler, 11, btnData);
        		}
    			break;
    		}
		}
	}
	
	public boolean isPlaying() {
		return playing;
	}
	
	/**
	 * Runs the page's start function; playing is set only if a WebView exists.
	 */
	public void playWebViewJS() {
		if (frameWebView != null) {
			frameWebView.loadUrl("javascript:start()");
			playing = true;
		}
	}
	
	public void stopWebViewJS() {
		if (frameWebView != null) {
			frameWebView.loadUrl("javascript:stopPippo()");
			playing = false;
		}
		
	}
	
	/**
	 * Re-lays out a built frame: rescales the background and metrics, moves every button view,
	 * rebuilds the HTML from htmlContent with fresh placeholders, and reloads it on the UI thread.
	 */
	public void switchViewTo(int orientation) {
		if (layout_2 != null) {
			Logger.debug("LAYOUTCHANGE", "COMPUTE FRAME LAYOUT switchViewTo");
			try {
	    		computeFrameLayout(frameBackground, frame, frame.bgHAlign, frame.bgVAlign, 0);
	    	}
	        catch (Exception e) {
	        	Logger.debug(getClass().getName(), "Error in computeFrameLayout()", e);
	        }
			
			for (int i = 0; i < layout_2.getChildCount(); i++) {
		        View v = layout_2.getChildAt(i);
		        // Only ImageButtonEx children are buttons created by setFrameButton; other
		        // children of the layout are left alone.
		        if (v instanceof ImageButtonEx) {
			        Logger.debug("SENSOR", "Updating view (" + i + "/" + layout_2.getChildCount() + ") tag:" + v.getTag() + " instance:" + v.toString());
			        
			        updateFrameButton((ImageButtonEx) v);
		        }
		    }
			
			// htmlLayer is reset from htmlContent because the previous substitution already
			// replaced the placeholders.
			frame.htmlLayer = frame.htmlContent;
	        int paddingUnit = emUnit / 5;
	        String paddingValue = "padding:" + paddingUnit + "px" + " 0.5em " + paddingUnit + "px" + " 0";
	        
	        frame.htmlLayer = frame.htmlLayer.replace("@EM_UNIT@", String.valueOf(emUnit));
	        frame.htmlLayer = frame.htmlLayer.replace("AUDIX2TVPADDING", String.valueOf(paddingValue));
	        
	        for (DataText t :frameTexts) {
	        	setFrameText(t);
	        }
			
	        Logger.debug("LAYOUTCHANGE", "frame.htmlLayer: " + frame.htmlLayer);
	        
	        if (!Utils.isStringEmpty(frame.htmlContent)) {
		        FramesActivity.getInstance().runOnUiThread(
		           new Runnable() {
		          	
		          	@Override
		          	public void run() {
		          		// Runs only when HTML content exists, which is also when a create method
		          		// assigned frameWebView.
		          		frameWebView.setInitialScale(100);
		        		loadDataInWebView(frame.htmlLayer);
		          	}
		           }
		           );
	        }
			
			layout_2.invalidate();
	    }
	}

	/**
	 * Only toggles visibility; a frame without a WebView ignores the call.
	 */
	public void showWebView(boolean show) {
		if (frameWebView != null) {
			if (show) {
				Logger.debug("", "WEBVIEW VISIBLE");
				frameWebView.setVisibility(View.VISIBLE);
			}
			else {
				Logger.debug("", "WEBVIEW INVISIBLE");
				frameWebView.setVisibility(View.INVISIBLE);
			}
		}
		
	}
    
}
