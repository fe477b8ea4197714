/*
 * Puts a bitmap into an ImageView: one already at hand is set at once, and otherwise one is
 * downloaded on a background thread and handed back through a Handler, which shows it only if the
 * view still carries the same user tag.
 */
package com.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

public class BitmapManager {

  public static void fetchDrawableOnThread(final Object user,final String urlString, final ImageView imageView) {
    // The Handler binds to the calling thread's Looper, so the view is touched on that thread,
    // normally the UI thread, and never on the download thread.
    final Handler handler = new Handler() {
      @Override
      public void handleMessage(Message message) {
        Bitmap bmp = (Bitmap) message.obj;
        if (bmp != null) {
        	Object tag = imageView.getTag();
        	if ( imageView.isShown() && user.equals(tag)){
                ImageCache.getInstance(1).put(user,urlString,"",bmp,false);
      	    	imageView.setImageBitmap(bmp);		        	
       		}else{
       			// the view no longer shows this user
       			bmp.recycle();
        	}
        }
      }
    };

    Thread thread = new Thread() {
      @Override
      public void run() {
        Bitmap bitmap = Utils.downloadImage(urlString);
        Message message = handler.obtainMessage(1, bitmap);
        handler.sendMessage(message);
      }
    };
    thread.start();
  }
    
  public static void loadBitmapFromCacheOrFetch(Bitmap b,ImageView v,Object user,String id,boolean isScrolling){
	  if(b==null){
		  // While scrolling no download starts, so the view keeps its current image until a later
		  // call.
		  if(!isScrolling){
			  BitmapManager.fetchDrawableOnThread(user,id, v);
	      }
	  }else{
  	      v.setImageBitmap(b);
	  }
  }
}
