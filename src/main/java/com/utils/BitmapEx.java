/*
 * Owns one ARGB_8888 bitmap and its canvas behind a single lock, so create, clear and recycle
 * never interleave. create recycles any earlier bitmap first, and recycle leaves the object ready
 * for another create.
 */
package com.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

public class BitmapEx { 
  private Bitmap bitmap = null;
  private Canvas canvas = null;
  private Object synch = new Object();
  
  public void create(int w,int h){
    synchronized(synch) {
      if(bitmap != null){
        bitmap.recycle();
        bitmap = null;
      }
      try{
        bitmap = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
      }catch(Throwable e){
        bitmap = null;
        canvas = null;
      }
    }
  }
  
  public void clear(){
    synchronized (synch) {    
      if(bitmap!=null) canvas.drawColor(android.R.color.transparent, PorterDuff.Mode.CLEAR);
    }
  }
  
  public void recycle(){
    synchronized (synch) {    
      if(bitmap != null) bitmap.recycle();
      bitmap = null;
      canvas = null;
    }
  }
}
