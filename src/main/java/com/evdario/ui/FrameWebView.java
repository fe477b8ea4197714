/*
 * A WebView that, once flagged as an advertisement through setIsAdv, also forwards each touch
 * event to the FramesGallery four parent levels up. Swipes over an ad can then move the gallery,
 * while the WebView still handles the event itself.
 */
package com.evdario.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class FrameWebView extends WebView {

   private boolean isAdv = false;

   public FrameWebView(Context context) {
      super(context);

   }

   public FrameWebView(Context context, AttributeSet attrs) {
      super(context, attrs);

   }

   public FrameWebView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);

   }

   public void setIsAdv(boolean value){
      isAdv = value;
   }
   
   @Override
   public boolean onTouchEvent(MotionEvent ev) {
      boolean ret = super.onTouchEvent(ev);
      // advertisement frames also pass the touch on to the enclosing gallery
      if(isAdv) {
         try{
            // If an ancestor is missing or is not a FramesGallery, the exception is swallowed and
            // the event simply isn't forwarded.
            FramesGallery gal = ((FramesGallery)getParent().getParent().getParent().getParent());
            gal.onTouchEvent(ev);
         }
         catch(Exception e){}   
      }
      // The WebView's own result is returned; the gallery's answer is ignored.
      return ret;
   }
}
