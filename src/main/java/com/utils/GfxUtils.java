package com.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.evdario.Logger;

import java.io.FileOutputStream;

public class GfxUtils {
  
	/**
	 * Draws a drawable at its intrinsic size at the given position
	 * @param canvas target canvas
	 * @param d drawable to draw
	 * @param x left position
	 * @param y top position
	 */
	public static final void paintDrawable(Canvas canvas, Drawable d, int x, int y) {
		// Bounds use the intrinsic size, so the drawable is not scaled.
		d.setBounds(x, y, x + d.getIntrinsicWidth(), y + d.getIntrinsicHeight());
		d.draw(canvas);
	}

	/**
	 * Rounds a bitmap
	 * 
	 * @param source
	 * @return the rounded bitmap
	 */
	public static Bitmap getRoundedBitmap(Bitmap source,float rX) {	
		int w = source.getWidth();
		int h = source.getHeight();
		
	    // Opaque mask the size of the source; rX is used as both corner radii.
	    Bitmap rounder = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(rounder);		
		Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		xferPaint.setColor(Color.BLACK);
		
		// Draw an opaque rounded rectangle used as a mask
		canvas.drawRoundRect(new RectF(0.0f, 0.0f, w,h), rX, rX, xferPaint);
		// DST_IN keeps the destination only where the mask is opaque, so the corners outside the
		// rounded rectangle become transparent.
		xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		Bitmap rounded = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas dest = new Canvas(rounded);
		// Draw background image
		dest.drawBitmap(source, 0.0f, 0.0f, null);
		// Apply the mask
		dest.drawBitmap(rounder, 0.0f, 0.0f, xferPaint);
		// Only the mask is recycled; the source stays with the caller, and the caller owns the
		// returned bitmap.
		rounder.recycle();
		return rounded;
	}
	
	/**
	 * Resize a bitmap preserving the aspect ratio
	 * @param bitmap
	 * @param width
	 * @param height
	 * @return the resized bitmap
	 */
	public static Bitmap getResizedBitmap(Bitmap bitmap, int width, int height,boolean isFill) {
	    
		int bitmapWidth = bitmap.getWidth();
	    int bitmapHeight = bitmap.getHeight();
	    float scale= 0.f;
	    
	    // Scale factor for each dimension
	    float scaleX = (float)width / bitmapWidth;
	    float scaleY = (float)height / bitmapHeight;
	    
	    // Example: 200x100 into 100x100 gives scaleX 0.5 and scaleY 1. Fit uses 0.5, giving 100x50
	    // at top 25 with empty bands. Fill uses 1, giving 200x100 at left -50, cropped on both
	    // sides.
	    scale = isFill?Math.max(scaleX, scaleY):Math.min(scaleX, scaleY);
	    int scaledWidth = (int) (scale * bitmapWidth);
	    int scaledHeight = (int) (scale * bitmapHeight);
	    int left = (width - scaledWidth) / 2;
	    int top = (height - scaledHeight) / 2;
	    
	    Rect targetRect = new Rect(left, top, left + scaledWidth, top + scaledHeight);
	
	    // The output is always exactly width x height, whatever the scale.
	    Bitmap scaledBitmap =Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(scaledBitmap);
	    canvas.drawBitmap(bitmap, new Rect(0, 0, bitmapWidth, bitmapHeight), targetRect, null);
	    return scaledBitmap;
	}
	
	/**
	 * Save a bitmap to png
	 * 
	 * @param source
	 * @param filename
	 * @return the result
	 */
	public static boolean savePng(Bitmap source, String filename) {
		boolean res = true;
		try {
			FileOutputStream out = new FileOutputStream(filename);
			// PNG is lossless, so the quality value of 100 has no effect.
			source.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Throwable e) {
			Logger.debug(GfxUtils.class.getSimpleName(),"Error in savePng(): source=" + source
					+ " filename=" + filename, e);
			res = false;
		}
		return res;
	}
	
	
}
