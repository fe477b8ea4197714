/*
 * Draws a row of filled circles, one per page, with the circle at the current page index in its
 * own color. Sizes are given in dp and turned into pixels once at construction. onMeasure sizes
 * the row from the page count, onLayout places it inside the padding by gravity, and onDraw paints
 * it from those cached values. setTotalPages and setGravity request a new layout because the size
 * or position changes, while setCurrentPage only redraws.
 */
package it.audi.connectionbox.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

public class Dots extends View {
    
    /**
     * Gap between dots and dot radius in dp; init multiplies both by screen density, so mSpacing
     * and mDotRadius hold pixels once construction is done.
     */
    private static final int DEFAULT_DOT_SPACING = 12;
    private static final int DEFAULT_DOT_RADIUS = 3;
    
    /**
     * Attribute names read by init: gravity is looked up in NS, and the two colors in BWB_NS.
     */
    private static final String ATTR_DOT_COLOR = "dotColor";
    private static final String ATTR_SEL_DOT_COLOR = "selectedDotColor";
    private static final String ATTR_GRAVITY = "gravity";
    private static final String NS = "http://schemas.android.com/apk/res/android";
    private static final String BWB_NS = "http://www.lorvozo.com";
   
    private int mSpacing = DEFAULT_DOT_SPACING;
    private int mTotalPages = 0;
    private int mCurrentPage = 0;
    private int mDotRadius = DEFAULT_DOT_RADIUS;
    private int mDotColor = Color.GRAY;
    private int mDotColorSelected = Color.BLACK;
    private int mGravity = Gravity.TOP | Gravity.LEFT;
    
    private Paint mPaint = null;
    
    /**
     * Row size and top-left offset in pixels. onMeasure sets the size and onLayout derives the
     * offset from it, so onDraw depends on both having run first.
     */
    private int _contentW;
    private int _contentH;
    private int _startX;
    private int _startY;
    
    public Dots(Context context) {
        super(context);
        init(null);
    }
    public Dots(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }
    public Dots(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }
    
    private void init(AttributeSet attrs) {
    	if(attrs != null) {
            mGravity = attrs.getAttributeIntValue( NS, ATTR_GRAVITY, Gravity.TOP | Gravity.LEFT);
            mDotColor = attrs.getAttributeIntValue( BWB_NS, ATTR_DOT_COLOR, Color.GRAY);
            mDotColorSelected = attrs.getAttributeIntValue( BWB_NS, ATTR_SEL_DOT_COLOR, Color.BLACK);
    	}
		// Converts dp to pixels by truncating, e.g. at density 1.5 the spacing of 12 becomes 18
		// and the radius of 3 becomes 4 (4.5 cut down). Each constructor calls init once, so the
		// scaling is never applied twice.
		mSpacing = (int) (mSpacing * getContext().getResources().getDisplayMetrics().density);
		mDotRadius = (int) (mDotRadius * getContext().getResources().getDisplayMetrics().density);
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);
    }
    
    public void setTotalPages(int totalPages) {
    	this.mTotalPages = totalPages;
    	// The page count changes the measured width, so a full layout pass is needed, not just a
    	// redraw.
    	requestLayout();
    }
    public void setCurrentPage(int currentPage) {
    	this.mCurrentPage = currentPage;
    	// Only the highlighted color moves and the size stays the same, so a redraw is enough. An
    	// index outside 0..totalPages-1 leaves every dot in the normal color.
    	invalidate();
    }
    public void setGravity(int gravity) {
    	this.mGravity = gravity;
		requestLayout();
    }
    
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
    	int specModeW = MeasureSpec.getMode(widthMeasureSpec);
		int specSizeW = MeasureSpec.getSize(widthMeasureSpec);
		int specModeH = MeasureSpec.getMode(heightMeasureSpec);
		int specSizeH = MeasureSpec.getSize(heightMeasureSpec);
		
		// Width of n dots plus n-1 gaps, e.g. at density 2 (radius 6, spacing 24) five pages give
		// 5*12 + 4*24 = 156 px.
		_contentW = (mTotalPages * mDotRadius * 2) + ((mTotalPages - 1) * mSpacing);
		_contentH = mDotRadius * 2;
		
		int width;
		int height;
		
		// EXACTLY takes the parent's size. Otherwise the size is content plus padding, capped by
		// the parent's size under AT_MOST and used as is when UNSPECIFIED.
		if (specModeW == MeasureSpec.EXACTLY) {
			width = specSizeW;
		} else {
			width = _contentW + getPaddingLeft()+getPaddingRight();
			
			if (specModeW == MeasureSpec.AT_MOST) {
				width = Math.min(width, specSizeW);
			}
		}
		
		if (specModeH == MeasureSpec.EXACTLY) {
			height = specSizeH;
		} else {
			height = _contentH + getPaddingTop()+getPaddingBottom();
			if (specModeH == MeasureSpec.AT_MOST) {
				height = Math.min(height, specSizeH);
			}
		}
		
		setMeasuredDimension(width, height);
	}
    
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		
		// 0x07 and 0x70 match Gravity's horizontal and vertical masks, so START and END reduce to
		// LEFT and RIGHT, and CENTER splits into both center cases. A value that matches no case
		// leaves the previous offset in place.
		int gravityH = mGravity & 0x07;
		int gravityV = mGravity & 0x70;
		
		switch(gravityH) {
		case Gravity.CENTER_HORIZONTAL:
			_startX = getPaddingLeft() + (getWidth() - _contentW - getPaddingLeft() - getPaddingRight()) / 2;
			break;
		case Gravity.LEFT:
			_startX = getPaddingLeft();
			break;
		case Gravity.RIGHT:
			_startX = getWidth() - _contentW - getPaddingRight();
			break;
		}
		
		switch (gravityV) {
		case Gravity.CENTER_VERTICAL:
			_startY = getPaddingTop() + (getHeight() - _contentH - getPaddingTop() - getPaddingBottom()) / 2;
			break;
		case Gravity.TOP:
			_startY = getPaddingTop();
			break;
		case Gravity.BOTTOM:
			_startY = getHeight() - _contentH - getPaddingBottom();
			break;
		}		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int incrX;
		
		// The translation makes dot coordinates relative to the row's corner; restore removes it
		// before anything else is drawn.
		canvas.save();
		canvas.translate(_startX, _startY);
		
		// Draw the dots
		int increment = mSpacing + (mDotRadius * 2);
		// Each center lies at radius + i*(spacing + 2*radius) from the row start, e.g. 6, 36 and
		// 66 px at radius 6 and spacing 24.
		incrX = 0;
		for (int i = 0; i < mTotalPages; i++) {
			mPaint.setColor(i == mCurrentPage ? mDotColorSelected : mDotColor);
			canvas.drawCircle(mDotRadius + incrX, mDotRadius, mDotRadius, mPaint);
			incrX += increment;
		}
		canvas.restore();
	}
}
