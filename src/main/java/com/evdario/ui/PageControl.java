/*
 * Draws a row of page-indicator dots centered horizontally at the top, with the dot at currentPage
 * drawn "on". The fields are public and nothing here redraws when they change.
 */
package com.evdario.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.evdario.R;

public class PageControl extends View{
	
	private final int dot_spacing = 9;
	public boolean hidesForSinglePage;
	public int currentPage;
	public int numberOfPages;
	
    /**
     * The bitmaps are static, so they are decoded once and shared by every instance.
     */
    private static Bitmap dot_on, dot_off;
    private void init() {
    	if (dot_on == null) {
    		dot_on = BitmapFactory.decodeResource(getResources(), R.drawable.dot_on);
            dot_off = BitmapFactory.decodeResource(getResources(), R.drawable.dot_off);
    	}
    }
    public PageControl(Context context) {
    	super(context);
        init();
    }
    public PageControl(Context context, AttributeSet attrs) {
    	super(context, attrs);
        init();
    }
    public PageControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    

    @Override
    public void draw(Canvas canvas) {
    	super.draw(canvas);
    	if (numberOfPages == 1 && hidesForSinglePage)
    		return;
    	
    	// Example: with 12 px dots and 3 pages, the row is 3*12 + 2*9 = 54 px wide. With 0 pages
    	// nothing is drawn.
    	int total_width = dot_on.getWidth() * numberOfPages + (numberOfPages - 1)*dot_spacing;
        int posX = (getWidth() - total_width)/2;
        final float y = 0;
        int x = posX;
        
        for(int i = 0; i < numberOfPages; i++){
        	canvas.drawBitmap(i == currentPage ? dot_on : dot_off, x, y, null);
            x += dot_on.getWidth() + dot_spacing;
        }
    }
	
}
