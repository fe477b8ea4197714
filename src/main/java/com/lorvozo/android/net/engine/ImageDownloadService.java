/*
 * Entry point for image fetches. Each getImage wraps the uri in a default Request and submits a
 * task to the inherited executor. When cache is false it uses an ItemImageDownloadTask, which
 * replies with a decoded bitmap. When cache is true it uses an ImageDownloadTask, which serves
 * from and saves to cacheDir. The shorter overloads default cache to false.
 */
package com.lorvozo.android.net.engine;

import android.os.Handler;

public class ImageDownloadService extends AbstractNetworkService{
	
	private String cacheDir ="";
	
	public ImageDownloadService(String cacheDir) {
		this.cacheDir=cacheDir;
	}

	public void getImage(String uri, String tab, String id,Handler handler){
		getImage(uri, tab, id, handler,false);
	}
	
	public void getImage(String uri, String id,Handler handler){
		getImage(uri, id, handler,false);
	}

	public void getImage(String uri, String tab, String id,Handler handler,boolean cache){
		getImage(uri, tab, id, handler,cache,"");
	}
	
	public void getImage(String uri, String id,Handler handler,boolean cache){
		getImage(uri, id, handler,cache,"");
	}
	
	public void getImage(String uri, String tab, String id,Handler handler,boolean cache,String imagePrefix){
		Request r = getRequest(uri);
		if(!cache){
			executor.execute(new ItemImageDownloadTask(r, tab,id,handler));
		}else{
			// In this overload tab fills the image-id slot, which is the file name under cacheDir,
			// and id becomes the data item returned in Message.obj.
			executor.execute(new ImageDownloadTask(r, cacheDir, tab,id,handler));
		}
	}
	
	public void getImage(String uri, String id,Handler handler,boolean cache,String imagePrefix){
		Request r = getRequest(uri);
		if(!cache){
			executor.execute(new ItemImageDownloadTask(r, id,handler));
		}else{
			// Here id is the file name and no data item is given, so Message.obj is null in the
			// replies.
			executor.execute(new ImageDownloadTask(r, cacheDir,id,null,handler));
		}
	}
	/**
	 * The Request keeps its defaults, GET over http.
	 */
	private Request getRequest(String uri){
		Request r = new Request();
		r.setUri(uri);
		return r;
	}
}
