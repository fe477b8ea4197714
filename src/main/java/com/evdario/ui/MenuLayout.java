/*
 * Lays out a menu screen: two groups of square image buttons, a timeline button, two mask panels,
 * a channel info area and a frame info area. initViews must run before init, because init uses the
 * child views it looks up by id. init(orientation) picks a cell size and a reference resolution
 * from the larger of sw and sh, scales margins tuned for that reference, and rebuilds the
 * LayoutParams of every child. onSizeChanged keeps sw and sh in step with the view's real size
 * and, during a rotation, asks FramesActivity to update the menu for the new orientation.
 */
package com.evdario.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.utils.Utils;
import com.utils.ui.ImageButtonEx;
import com.evdario.App;
import com.evdario.Logger;
import com.evdario.R;
import com.evdario.activities.FramesActivity;

public class MenuLayout extends RelativeLayout{
	
	/**
	 * These start as the screen size and are replaced by this view's own width and height in
	 * onSizeChanged, so a later init call sizes the grid against the view rather than the whole
	 * screen.
	 */
	int sw = App.screenWidth;
	int sh = App.screenHeight;
	
	 // LANDSCAPE menu margins
	private static final int MENU_MARGIN_LEFT_LANDSCAPE_LARGE = 50;           // reference res = 1024x768 
	private static final int MENU_MARGIN_LEFT_LANDSCAPE_NORMAL = 60;          // reference res = 800x480
	private static final int MENU_MARGIN_LEFT_LANDSCAPE_SMALL = 35;           //reference res = 480x320
	/**
	 * In init, top margins are multiplied by sh_ratio, while left margins, right margins and
	 * spacers are multiplied by sw_ratio.
	 */
	private static final int MENU_MARGIN_TOP_LANDSCAPE_LARGE = 102;
	private static final int MENU_MARGIN_TOP_LANDSCAPE_NORMAL = 20; 
	private static final int MENU_MARGIN_TOP_LANDSCAPE_SMALL = 5;
	private static final int MENU_MARGIN_RIGHT_LANDSCAPE_LARGE = 50;
	private static final int MENU_MARGIN_RIGHT_LANDSCAPE_NORMAL = 60;
	private static final int MENU_MARGIN_RIGHT_LANDSCAPE_SMALL = 35;

	// PORTRAIT menu margins
	private static final int MENU_MARGIN_TOP_PORTRAIT_LARGE = 102;           // reference res = 1024x768 
	private static final int MENU_MARGIN_TOP_PORTRAIT_NORMAL = 127;          // reference res = 800x480
	private static final int MENU_MARGIN_TOP_PORTRAIT_SMALL = 43;         	 //reference res = 480x320
	private static final int MENU_MARGIN_LEFT_PORTRAIT_LARGE = 88;	
	private static final int MENU_MARGIN_LEFT_PORTRAIT_NORMAL = 46;	
	private static final int MENU_MARGIN_LEFT_PORTRAIT_SMALL = 35;	
	private static final int MENU_MARGIN_RIGHT_PORTRAIT_LARGE = 88;
	private static final int MENU_MARGIN_RIGHT_PORTRAIT_NORMAL = 46;
	private static final int MENU_MARGIN_RIGHT_PORTRAIT_SMALL = 36;
	
	// LANDSCAPE spacers
	private static final int SPACER_LANDSCAPE_LARGE = 26;           // reference res = 1024x768 
	private static final int SPACER_LANDSCAPE_NORMAL = 30;          // reference res = 800x480
	private static final int SPACER_LANDSCAPE_SMALL = 16;	         //reference res = 480x320

	// PORTRAIT spacers
	private static final int SPACER_PORTRAIT_LARGE = 50;           // reference res = 1024x768 
	private static final int SPACER_PORTRAIT_NORMAL = 26;          // reference res = 800x480
	private static final int SPACER_PORTRAIT_SMALL = 21;           //reference res = 480x320
	
	
	/**
	 * The frame and channel info offsets are scaled only for the large reference; the small and
	 * normal values, both zero, are used unchanged.
	 */
	private static final int FRAME_INFO_BOTTOM_MARGIN_LARGE = 10;
	private static final int FRAME_INFO_BOTTOM_MARGIN_NORMAL = 0;
	private static final int FRAME_INFO_BOTTOM_MARGIN_SMALL = 0;
	
	/**
	 * This is static, so it is shared by all instances. It keeps the timeline button's width from
	 * the first init call that finds it non-zero; while the button is still unmeasured its width
	 * reads 0, and the value is read again on the next call.
	 */
	private static int channelInfoMargin = 0;
	private static final int CHANNEL_INFO_TOP_MARGIN_LARGE = 29;
	private static final int CHANNEL_INFO_TOP_MARGIN_NORMAL = 0;
	private static final int CHANNEL_INFO_TOP_MARGIN_SMALL = 0;
	

	/**
	 * These are square button sizes in pixels. init uses one as the real cell and may use a
	 * different one as the cell size the reference margins were tuned for.
	 */
	public final static int MENU_CELL_LARGE = 164;
	public final static int MENU_CELL_MEDIUM = 112;
	public final static int MENU_CELL_SMALL = 69;
	public final static int MENU_CELL_XLARGE = 256;

	/**
	 * These are converted from dp once, when the class loads, so App.instance must already be set
	 * at that point.
	 */
	public final static int MASK_HMARGIN_NORMAL = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 14, App.instance.getResources().getDisplayMetrics());
	public final static int MASK_HMARGIN_LARGE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 29, App.instance.getResources().getDisplayMetrics());
	
	public final static int MASK_VMARGIN_TOP_NORMAL = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 14, App.instance.getResources().getDisplayMetrics());
	public final static int MASK_VMARGIN_BOTTOM_NORMAL = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 47, App.instance.getResources().getDisplayMetrics());
	
	public final static int MASK_VMARGIN_TOP_LARGE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 57, App.instance.getResources().getDisplayMetrics());
	public final static int MASK_VMARGIN_BOTTOM_LARGE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 77, App.instance.getResources().getDisplayMetrics());
	

	private LinearLayout menuFromRight;
	private LinearLayout menuFromLeft;
	private RelativeLayout menuContentView;
	private RelativeLayout menuLayoutContainer;
	private RelativeLayout channelInfoLayoutContainer;
	private RelativeLayout frameInfoLayoutContainer;
	private RelativeLayout menumaskTop;
	private RelativeLayout menumaskBottom;
	private ImageButtonEx btnTimeline;
	
	/**
	 * This is the cell size the reference resolution was designed with; the ratios in init compare
	 * leftover space against it.
	 */
	private int referenceGridCellSize;
	private int gridCellSize;
	/**
	 * These are read only in onSizeChanged, which clears isRotating after acting on a width
	 * change.
	 */
	public int oldWidth;
	public boolean isRotating;
	public boolean menuVisible;

	public MenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public MenuLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}
	
	

	public MenuLayout(Context context) {
		super(context);
	}
	
	/**
	 * The null check lets this be called before initViews has found the container.
	 */
	public void setFrameInfoLayoutContainerVisibility(int visibility){
		
		if (frameInfoLayoutContainer != null)
			frameInfoLayoutContainer.setVisibility(visibility);
		
	}

	public void initViews() {

		menuContentView = (RelativeLayout) findViewById(R.id.menu_content_view);
		menuLayoutContainer = (RelativeLayout) findViewById(R.id.menu_layout);	
		channelInfoLayoutContainer = (RelativeLayout) findViewById(R.id.menu_channel_info);
		frameInfoLayoutContainer = (RelativeLayout) findViewById(R.id.menu_frame_info);
		menumaskTop = (RelativeLayout) findViewById(R.id.menu_mask_top);
		menumaskBottom = (RelativeLayout) findViewById(R.id.menu_mask_bottom);
		menuFromRight = (LinearLayout) findViewById(R.id.menu_items_from_right);
		menuFromLeft = (LinearLayout) findViewById(R.id.menu_items_from_left);
		btnTimeline = (ImageButtonEx) findViewById(R.id.menu_timeline_button);

	}

	/**
	 * Assumes initViews has already run; every view field is dereferenced without a check.
	 */
	public void init(int orientation) {

		
		int margin_left = 0;
		int margin_right = 0;
		int margin_top = 0;
		int spacer = 0;
		int leftRightMask_pos_margin = 0;
		int topBottomMask_pos_margin = 0;
		int bottomMask_pos_margin = 0;
		int frameInfoBottomMargin = 0;
		int channelInfoTopMargin = 0;
		int availableSpace;
				
		// The tiers are chosen from the long side, so both orientations of one device land in the
		// same tier.
		int max = Math.max(sw, sh);
		int min = Math.min(sw, sh);
		
		if (channelInfoMargin == 0)
			channelInfoMargin = btnTimeline.getWidth();

		Logger.debug("DIMEN", "init maxScreenSize= " + max + " minScreenSize=" + min);

		float referenceH, referenceW;
		referenceH = 320;
		referenceW = 480;

		// Each tier fixes the reference resolution whose constants are used. For example, max 800
		// is medium with a 112 px cell and an 800x480 reference.
		if (max < 800) {  // small resolution
			
			gridCellSize = MENU_CELL_SMALL;
			referenceGridCellSize = MENU_CELL_SMALL;

		} else if (max <= 1024) { // medium resolution
		
			referenceW = 800;
			referenceH = 480;
			gridCellSize = MENU_CELL_MEDIUM;
			referenceGridCellSize = MENU_CELL_MEDIUM;



		} else if (max <= 1800) { // large resolution, reference depends on density
			
			// Above 240 dpi the large cell is kept, but the margins and ratios are based on the
			// 800x480 reference with a medium reference cell.
			boolean isSLdevice = false;
			
			float screenDP = getResources().getDisplayMetrics().densityDpi;
			if (screenDP > 240) {
				referenceW = 800;
				referenceH = 480;
				isSLdevice = true;
			} else {
				referenceW = 1024;
				referenceH = 768;
			}

			gridCellSize = MENU_CELL_LARGE;
			referenceGridCellSize = isSLdevice ? MENU_CELL_MEDIUM : MENU_CELL_LARGE;



		} else {
			// Above 1800 px the cell grows to 256 while the ratios still compare against the 164
			// px large reference cell.
			referenceW = 1024; // extra large resolution
			referenceH = 768;
			gridCellSize = MENU_CELL_XLARGE;
			referenceGridCellSize = MENU_CELL_LARGE;
		}

		float sw_ratio, sh_ratio;

		// The ratios compare the space left after 5 cells on the long side and 3 on the short side
		// with the same leftover on the reference. availableSpace is an int but the reference is a
		// float, so the division is in floating point. Example: 1280x800 at 160 dpi gives cell
		// 164, sw_ratio = (1280-820)/(1024-820) ≈ 2.25 and sh_ratio = (800-492)/(768-492) ≈ 1.12.
		// The left margin then becomes (int)(50*2.25) = 112.
		if (Utils.isOrientationLandscape(orientation)) {

			availableSpace = max - (gridCellSize * 5);
			sw_ratio = availableSpace / (referenceW - (referenceGridCellSize * 5));
			sh_ratio = (min - (gridCellSize * 3)) / (referenceH - (referenceGridCellSize * 3));
			
			
			// The constant set is chosen by referenceW, so a high-density large screen uses the
			// 800 (normal) constants.
			if (referenceW == 480) {

				margin_left = (int) (MENU_MARGIN_LEFT_LANDSCAPE_SMALL * sw_ratio);
				margin_right = (int) (MENU_MARGIN_RIGHT_LANDSCAPE_SMALL * sw_ratio);
				margin_top = (int) (MENU_MARGIN_TOP_LANDSCAPE_SMALL * sh_ratio);
				spacer = (int) (SPACER_LANDSCAPE_SMALL * sw_ratio);

				topBottomMask_pos_margin = MASK_VMARGIN_TOP_NORMAL;

				bottomMask_pos_margin = MASK_VMARGIN_BOTTOM_NORMAL;
				
				leftRightMask_pos_margin = MASK_HMARGIN_NORMAL;
				frameInfoBottomMargin = FRAME_INFO_BOTTOM_MARGIN_SMALL;
				channelInfoTopMargin = CHANNEL_INFO_TOP_MARGIN_SMALL;
				

			} else if (referenceW == 800) {

				margin_left = (int) (MENU_MARGIN_LEFT_LANDSCAPE_NORMAL * sw_ratio);
				margin_right = (int) (MENU_MARGIN_RIGHT_LANDSCAPE_NORMAL * sw_ratio);
				margin_top = (int) (MENU_MARGIN_TOP_LANDSCAPE_NORMAL * sh_ratio);
				spacer = (int) (SPACER_LANDSCAPE_NORMAL * sw_ratio);

				topBottomMask_pos_margin = MASK_VMARGIN_TOP_NORMAL;
				bottomMask_pos_margin = MASK_VMARGIN_BOTTOM_NORMAL;
				leftRightMask_pos_margin = MASK_HMARGIN_NORMAL;
				frameInfoBottomMargin = FRAME_INFO_BOTTOM_MARGIN_NORMAL;
				channelInfoTopMargin = CHANNEL_INFO_TOP_MARGIN_NORMAL;

			} else {

				margin_left = (int) (MENU_MARGIN_LEFT_LANDSCAPE_LARGE * sw_ratio);
				margin_right = (int) (MENU_MARGIN_RIGHT_LANDSCAPE_LARGE * sw_ratio);
				margin_top = (int) (MENU_MARGIN_TOP_LANDSCAPE_LARGE * sh_ratio);
				spacer = (int) (SPACER_LANDSCAPE_LARGE * sw_ratio);

				topBottomMask_pos_margin = MASK_VMARGIN_TOP_LARGE;
				bottomMask_pos_margin = MASK_VMARGIN_BOTTOM_LARGE;
				leftRightMask_pos_margin = MASK_HMARGIN_LARGE;
				// Only the large reference scales these two offsets, by the vertical ratio.
				frameInfoBottomMargin = (int) (FRAME_INFO_BOTTOM_MARGIN_LARGE * sh_ratio);
				channelInfoTopMargin = (int) (CHANNEL_INFO_TOP_MARGIN_LARGE * sh_ratio);
			}

		} else {
				
			// Portrait swaps the axes: the short side holds 3 cells and is compared with the
			// reference height, and the long side holds 5. sw_ratio therefore still scales the
			// horizontal values.
			availableSpace = min - (gridCellSize * 3);
			sw_ratio = availableSpace / (referenceH - (referenceGridCellSize * 3));
			sh_ratio = (max - (gridCellSize * 5)) / (referenceW - (referenceGridCellSize * 5));

			if (referenceW == 480) {

				margin_left = (int) (MENU_MARGIN_LEFT_PORTRAIT_SMALL * sw_ratio);
				margin_right = (int) (MENU_MARGIN_RIGHT_PORTRAIT_SMALL * sw_ratio);
				margin_top = (int) (MENU_MARGIN_TOP_PORTRAIT_SMALL * sh_ratio);
				spacer = (int) (SPACER_PORTRAIT_SMALL * sw_ratio);

				topBottomMask_pos_margin = MASK_VMARGIN_TOP_NORMAL;

				bottomMask_pos_margin = MASK_VMARGIN_BOTTOM_NORMAL;
				leftRightMask_pos_margin = MASK_HMARGIN_NORMAL;
				frameInfoBottomMargin = FRAME_INFO_BOTTOM_MARGIN_SMALL;
				channelInfoTopMargin = CHANNEL_INFO_TOP_MARGIN_SMALL;

			} else if (referenceW == 800) {

				margin_left = (int) (MENU_MARGIN_LEFT_PORTRAIT_NORMAL * sw_ratio);
				margin_right = (int) (MENU_MARGIN_RIGHT_PORTRAIT_NORMAL * sw_ratio);
				margin_top = (int) (MENU_MARGIN_TOP_PORTRAIT_NORMAL * sh_ratio);
				spacer = (int) (SPACER_PORTRAIT_NORMAL * sw_ratio);

				topBottomMask_pos_margin = MASK_VMARGIN_TOP_NORMAL;
				bottomMask_pos_margin = MASK_VMARGIN_BOTTOM_NORMAL;
				leftRightMask_pos_margin = MASK_HMARGIN_NORMAL;
				frameInfoBottomMargin = FRAME_INFO_BOTTOM_MARGIN_NORMAL;
				channelInfoTopMargin = CHANNEL_INFO_TOP_MARGIN_NORMAL;

			} else {

				margin_left = (int) (MENU_MARGIN_LEFT_PORTRAIT_LARGE * sw_ratio);
				margin_right = (int) (MENU_MARGIN_RIGHT_PORTRAIT_LARGE * sw_ratio);
				margin_top = (int) (MENU_MARGIN_TOP_PORTRAIT_LARGE * sh_ratio);
				spacer = (int) (SPACER_PORTRAIT_LARGE * sw_ratio);

				topBottomMask_pos_margin = MASK_VMARGIN_TOP_LARGE;
				bottomMask_pos_margin = MASK_VMARGIN_BOTTOM_LARGE;
				leftRightMask_pos_margin = MASK_HMARGIN_LARGE;
				frameInfoBottomMargin = (int) (FRAME_INFO_BOTTOM_MARGIN_LARGE * sh_ratio);
				channelInfoTopMargin = (int) (CHANNEL_INFO_TOP_MARGIN_LARGE * sh_ratio);
				

			}

		}
		
		
		// The content view's top margin is half the top mask offset, and its bottom margin matches
		// the bottom mask.
		RelativeLayout.LayoutParams s = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		s.bottomMargin = bottomMask_pos_margin;
		s.topMargin = topBottomMask_pos_margin/2;
		menuContentView.setLayoutParams(s);
		
		 // The timeline button sits at the top, right-aligned with the bottom mask; the top mask
		 // and the channel info margin are then placed around it.
		 s = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			s.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			s.addRule(RelativeLayout.ALIGN_RIGHT, menumaskBottom.getId());
			s.topMargin = topBottomMask_pos_margin;
			btnTimeline.setLayoutParams(s);
		
		
		
		// The top mask spans the button's full height and stops at its left edge.
		s = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		s.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		s.addRule(RelativeLayout.ALIGN_BOTTOM, btnTimeline.getId());
		s.addRule(RelativeLayout.ALIGN_TOP, btnTimeline.getId());  
		s.addRule(RelativeLayout.LEFT_OF, btnTimeline.getId());  
		s.leftMargin = leftRightMask_pos_margin;
		menumaskTop.setLayoutParams(s);

		// The bottom mask fills from below the top mask to the parent's bottom, inset by the same
		// side margin on both sides.
		s = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		s.addRule(RelativeLayout.BELOW, menumaskTop.getId());
		s.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		s.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		s.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		s.bottomMargin = bottomMask_pos_margin;
		s.leftMargin = leftRightMask_pos_margin;
		s.rightMargin = leftRightMask_pos_margin;
		menumaskBottom.setLayoutParams(s);
	

		 // The menu grid sits below the channel info, offset by the scaled margins.
		 s = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		 s.leftMargin = margin_left;
		 s.rightMargin = margin_right;
		 s.topMargin = margin_top;
		 s.addRule(RelativeLayout.BELOW, channelInfoLayoutContainer.getId());
		 menuLayoutContainer.setLayoutParams(s);

		 s = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		 s.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		 s.addRule(RelativeLayout.ALIGN_LEFT, menuLayoutContainer.getId());
		 s.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		 // The extra 30 px leaves a gap beyond the timeline button's width, so the channel info
		 // does not run under it.
		 s.rightMargin = channelInfoMargin + 30;
		 s.topMargin = channelInfoTopMargin;
		 channelInfoLayoutContainer.setLayoutParams(s);
		 
		 // The frame info takes its horizontal edges from the menu grid and is pinned to the
		 // parent's bottom.
		 s = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		 s.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		 s.addRule(RelativeLayout.ALIGN_LEFT, menuLayoutContainer.getId());
		 s.addRule(RelativeLayout.ALIGN_RIGHT, menuLayoutContainer.getId());
		 s.addRule(RelativeLayout.BELOW, channelInfoLayoutContainer.getId());
		 s.bottomMargin = frameInfoBottomMargin;
		 frameInfoLayoutContainer.setLayoutParams(s);
		 

		// Each child is assumed to be a LinearLayout whose first child is an ImageButtonEx; the
		// casts throw otherwise.
		for (int i = 0; i < menuFromRight.getChildCount(); i++) {

			LinearLayout bContainer = (LinearLayout) menuFromRight.getChildAt(i);
			ImageButtonEx b = (ImageButtonEx) bContainer.getChildAt(0);

			LinearLayout.LayoutParams bL = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams imgLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			int tempWidth = gridCellSize;

			// odd free space: widen the middle item by one pixel
			if (availableSpace % 2 != 0) {
				// The integer division runs before ceil, so with 5 children the item at index 2
				// gets the extra pixel.
				if (i == (Math.ceil(menuFromRight.getChildCount()/2)) ) {
					tempWidth++;
				}
			}
			
			imgLayout.width = tempWidth; 
			imgLayout.height = gridCellSize;

			// Only gaps between items get the spacer, so the first item stays flush with the row
			// start.
			if (i > 0)
				bL.leftMargin = spacer;


			b.setScaleType(ImageView.ScaleType.FIT_XY);
			b.setLayoutParams(imgLayout);
			bContainer.setLayoutParams(bL);
			
			invalidate();
			
		}

		// Same sizing as the loop above, except that every item here also gets the spacer as a top
		// margin.
		for (int i = 0; i < menuFromLeft.getChildCount(); i++) {

			LinearLayout bContainer = (LinearLayout) menuFromLeft.getChildAt(i);
			ImageButtonEx b = (ImageButtonEx) bContainer.getChildAt(0);

			LinearLayout.LayoutParams bL = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams imgLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			int tempWidth = gridCellSize;

			if (availableSpace % 2 != 0) {
				if (i == (Math.ceil(menuFromRight.getChildCount()/2)) ) {
					tempWidth++;
				}
			}
			
			imgLayout.width = tempWidth;
			imgLayout.height = gridCellSize;

			bL.topMargin = spacer;
			if (i > 0)
				bL.leftMargin = spacer;

			b.setScaleType(ImageView.ScaleType.FIT_XY);
			b.setLayoutParams(imgLayout);
			bContainer.setLayoutParams(bL);
			
			invalidate();
			
		}

	}
	
	/**
	 * Returns the cell size from the last init call, or 0 before init has run.
	 */
	public int getGridCellSize() {
		return gridCellSize;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		Logger.debug("TEMP", "in onSizeChanged() oldw=" + oldw + " oldh=" + oldh + " w=" + w + " h=" + h + " class: "+ this);
		// These are stored before the rotation check so that the menu update triggered below works
		// with the new size.
		sw = w;
		sh = h;
		
		// The work is done only when a rotation has been flagged and the width really changed;
		// clearing the flag stops it from running again on the next size change.
		if (isRotating && oldWidth != w) {
			Logger.debug("TEMP", "Rotating");
			FramesActivity.getInstance().updateMenuOnOrientationChange(getResources().getConfiguration().orientation);
			isRotating = false;
			// Posting defers requestLayout until the current layout pass has finished.
			post(new Runnable() {

				@Override
				public void run() {
					requestLayout();

				}
			});

		
		}
		
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	/**
	 * Only logs the bounds before the default layout.
	 */
	@Override
	 protected void onLayout (boolean changed, int l, int t, int r, int b){
		 Logger.debug("TEMP", "Setting layout changed? " + changed + " l=" + l +" t="+ t +" r="+ r + " b=" + b);
		 
		super.onLayout(changed, l, t, r, b);

	 }
	
	/**
	 * Only logs the measure specs before the default measurement.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Logger.debug("TEMP", "Measuring view widthMeasureSpec=" + widthMeasureSpec + " heightMeasureSpec=" + heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

}
