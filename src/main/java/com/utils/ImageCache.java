/*
 * Keeps bitmaps in memory under the key prefix + "_" + id, optionally mirrored as files in a
 * folder, and counts which user objects hold each entry. getInstance hands out one of two lazily
 * created instances with different size limits. Each instance starts a Timer that runs cleanCache
 * every cleanerDelay ms. cleanCache keeps the newest entries within maxMemorySize and destroys
 * older entries that have no users, then trims the folder if a file was saved. Callers must pair
 * every get, put or retain with release, or their entries are never evicted.
 */
package com.utils;

import android.graphics.Bitmap;
import android.os.Debug;

import com.evdario.C;
import com.evdario.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ImageCache {

	public final static int FRAME_INSTANCE = 0;
	public final static int OTHER_INSTANCE = 1;

	private static ImageCache frameInstance; // bigger
	private static ImageCache otherInstance; // smaller

	private long maxMemorySize = 10 * 1024 * 1024;
	private long maxFilesSize = 10 * 1024 * 1024;
	/**
	 * Caps the computed byte size of a single bitmap that put may write to disk; it does not
	 * affect the memory limit.
	 */
	private long maxFileSize = 512 * 1024;
	/**
	 * Read only when the constructor schedules the timer, so changing it later does not reschedule
	 * the running timer.
	 */
	private long cleanerDelay = 10 * 1000;
	/**
	 * Set to true by put on its first disk save; the shown code never sets it back to false, so
	 * from then on every cleaner run trims the folder.
	 */
	private boolean cleanFilesystem = false;
	private String filesFolder = C.CACHE_FOLDER;

	private Comparator<CachedData> dataComparator;
	private Comparator<File> fileComparator;

	private Map<String, CachedData> cache;

	/**
	 * FRAME_INSTANCE gets 2 MB of memory, 10 MB of files and 1 MB per file; any other type value
	 * gets the 512 KB instance, which keeps the 10 MB and 512 KB field defaults.
	 */
	public static ImageCache getInstance(int type) {
		switch (type) {
		case FRAME_INSTANCE:
			if (frameInstance == null)
				frameInstance = new ImageCache(2 * 1024 * 1024, 10 * 1024 * 1024, 1024 * 1024);
			return frameInstance;
		default:
			if (otherInstance == null)
				otherInstance = new ImageCache(512 * 1024, -1, -1);
			return otherInstance;

		}
	}

	/**
	 * A value of -1 leaves the matching field at its default.
	 */
	private ImageCache(long mems, long files, long fsize) {

		if (mems != -1)
			maxMemorySize = mems;
		if (files != -1)
			maxFilesSize = files;
		if (fsize != -1)
			maxFileSize = fsize;

		cache = new HashMap<String, CachedData>();

		// newest first
		dataComparator = new Comparator<CachedData>() {
			public int compare(CachedData o1, CachedData o2) {
				// Timestamps are set only when an entry is created, so this orders entries by
				// insertion age, not by last use.
				return Long.compare(o2.timestamp, o1.timestamp);
			}
		};

		// newest file first
		fileComparator = new Comparator<File>() {
			public int compare(File f1, File f2) {
				return Long.compare(f2.lastModified(), f1.lastModified());
			}
		};

		// cleaner

		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				cleanCache();
			}
		}, cleanerDelay, cleanerDelay);

	}

	/**
	 * Example with a 2 MB limit and entries newest first of 1.5, 1 (in use) and 0.8 MB: totals run
	 * 1.5, then 2.5, but the in-use entry stays; then 3.3, so the 0.8 MB entry is destroyed and
	 * the total drops back to 2.5. Kept entries still count toward the total.
	 */
	private void cleanCache() {
		Logger.debug("IMAGECACHE", "----------------------------cleanCache----------------------------"
				+ this + " - " + frameInstance + " - " + otherInstance + "cleanFilesystem="+cleanFilesystem);
		String msg;
		
		CachedData[] order;

		// snapshot the cached items under lock
		synchronized (cache) {
			// The snapshot lets sorting and logging run without holding the lock.
			order = new CachedData[cache.values().size()];
			cache.values().toArray(order);
		}

		Arrays.sort(order, dataComparator);

		long totMemSize = 0;

		for (int i = 0; i < order.length; i++) {
			
			CachedData data = order[i];
			msg = ">>>>>>>>>>>checking cacheddata " + data.name + " bytes " + data.bytes+" tot memsize="+totMemSize+" max memsize "+maxMemorySize;			
			Logger.debug("IMAGECACHE", msg);

			totMemSize += data.bytes;
			if (totMemSize > maxMemorySize) {
				
				msg = ">>>>>>>>>>>overflow memsize="+totMemSize+" max "+maxMemorySize+" name "+data.name+" bytes "+data.bytes;			
				Logger.debug("IMAGECACHE", msg);
				
				synchronized (cache) {
					// Users are rechecked under the lock, because another thread may have retained
					// the entry after the snapshot.
					if (data.getUsersCount() == 0) {
						cache.remove(data.name);
						// destroy() resets bytes, so subtract first
						totMemSize -= data.bytes;
						data.destroy();
					}
				}
			}
		}
		
		Logger.debug("IMAGECACHE", "in cache: " + cache.size() + " memSize:" + totMemSize + " unusedList null");
		debugMap();

		// clean filesystem cache removing older files

		if (cleanFilesystem) {

			Logger.debug("IMAGECACHE", "cleaning filesystem");

			File[] files = Utils.getOrderedFiles(filesFolder, fileComparator);
			if (files == null)
				return;

			long tot = 0;
			boolean doDelete = false;

			// Files are kept while the running total stays within maxFilesSize. The first file to
			// push it over is still kept, and every older file is deleted. With a 10 MB limit and
			// files of 4, 5, 3 and 2 MB, the totals reach 12 at the 3 MB file, so only the 2 MB
			// file is deleted.
			for (File f : files) {

				if (doDelete) {
					Logger.debug("IMAGECACHE", "deleting from filesystem cache " + f.getAbsolutePath());
					f.delete();
				} else {
					tot += f.length();
					if (tot > maxFilesSize)
						doDelete = true;
				}
			}
		}

	}
	
	public long getCleanerDelay() {
		return cleanerDelay;
	}

	public void setCleanerDelay(long cleanerDelay) {
		this.cleanerDelay = cleanerDelay;
	}

	public long getMaxMemorySize() {
		return maxMemorySize;
	}

	public void setMaxMemorySize(long maxMemorySize) {
		this.maxMemorySize = maxMemorySize;
	}

	public long getMaxFilesSize() {
		return maxFilesSize;
	}

	public void setMaxFilesSize(long maxFilesSize) {
		this.maxFilesSize = maxFilesSize;
	}

	public String getFilesFolder() {
		return filesFolder;
	}

	public void setFilesFolder(String filesFolder) {
		this.filesFolder = filesFolder;
	}

	/**
	 * Returns the cached bitmap and registers user as a reference to the CachedData.
	 * An item with users is not removed by the cleaner.
	 * Take care of releasing the item.
	 * @param user
	 * @param prefix
	 * @param id
	 * @param useFileSystem also look in the filesystem cache
	 * @return the bitmap, or null if not found
	 */
	public Bitmap get(Object user, String prefix, String id, boolean useFileSystem) {

		// get, put, retain and release all build this same key, so the prefix and id must match
		// across the calls.
		String key = prefix + "_" + id;
		CachedData data;
		Bitmap bmp = null;

		// is present?
		synchronized (cache) {
			data = cache.get(key);
			if (data != null) {
				Logger.debug("IMAGECACHE", "-get: found key=" + key + "bitmap:" + data.getBitmap() + " isRecycled "
						+ data.getBitmap().isRecycled());
				bmp = data.getBitmap();
				data.retain(user);
			}
		}

		// lookup filesystem cache
		if (data == null && useFileSystem) {

			Logger.debug("IMAGECACHE", "-get: looking on filesystem key=" + key);

			bmp = Utils.loadImage(filesFolder, key);
			if (bmp != null) {

				// create new and save in memory

				CachedData newData = new CachedData();
				newData.name = key;
				newData.timestamp = System.currentTimeMillis();
				newData.setBitmap( bmp);
				// Size is row bytes times height; a 100x50 ARGB_8888 bitmap gives 400 * 50 = 20000
				// bytes.
				newData.bytes = bmp.getRowBytes() * bmp.getHeight();

				synchronized (cache) {
					cache.put(key, newData);
					newData.retain(user);
				}
			}
		}

		return bmp;
	}
	/**
	 * Just put it in cache
	 * After calling the method "user" is responsible for releasing the object using the
	 * release() method
	 * @param user
	 * @param prefix
	 * @param id
	 * @param bmp
	 * @param useFileSystem also save in the filesystem cache
	 */
	public void put(Object user, String prefix, String id, Bitmap bmp, boolean useFileSystem) {

		// Logs native heap figures converted to megabytes.
		Logger
				.debug("MEMORY",
						" Heap alloc/total: " + (Debug.getNativeHeapAllocatedSize() / 1024 / 1024) + "/" + (Debug.getNativeHeapSize() / 1024 / 1024) + " " + Debug.getNativeHeapFreeSize() / 1024f / 1024f);

		String key = prefix + "_" + id;
		CachedData data = null;

		synchronized (cache) {
			data = cache.get(key);
			if (data != null) {
				// if for some reasons it's already in cache, lets
				// retain the cacheddata to avoid to destroy the item referenced
				// to the user
				data.retain(user);
				
			}
		}

		if (data == null) {
			CachedData newData = new CachedData();
			newData.name = key;
			newData.timestamp = System.currentTimeMillis();
			newData.setBitmap(bmp);
			newData.bytes = bmp.getRowBytes() * bmp.getHeight();
			synchronized (cache) {
				cache.put(key, newData);
				newData.retain(user);
			}

			if (useFileSystem) {

				// For the frame instance, a 640x480 ARGB_8888 bitmap is 2560 * 480 = 1228800
				// bytes, above the 1048576 limit, so it stays in memory only.
				if (newData.bytes > maxFileSize) {
					Logger.debug("IMAGECACHE", "XXXXXXXXXXXXXX -put: can't save on filesystem, image too big key="
							+ key);
				} else {
					
					cleanFilesystem = true;
					// at next cleanCache files are limited to maxFilesSize
					String path = Utils.saveImage(bmp, filesFolder, key);
					Logger.debug("IMAGECACHE", "-put: saved on path=" + path + " key=" + key);
				}
			}
			Logger.debug("IMAGECACHE", "-put: new cache data created " + newData);

		} else {
			Logger.debug("IMAGECACHE", "-put: already in cache key, not replaced=" + key);
		}
	}
	
	/**
	 * Does nothing if the key is not cached.
	 */
	public void retain(Object user, String prefix, String id) {

		String key = prefix + "_" + id;
		synchronized (cache) {
			CachedData data = cache.get(key);			
			if (data != null) {
				data.retain(user);
			}
		}
	}
	
	/**
	 * Releasing does not remove the entry; once it has no users, a later cleaner run may destroy
	 * it if it lies beyond the memory limit.
	 */
	public void release(Object user, String prefix, String id) {

		String key = prefix + "_" + id;
		synchronized (cache) {
			CachedData data = cache.get(key);
			if (data != null) {
				Logger.debug("IMAGECACHE", "user "+user+" releasing item "+key+" bitmap:"+data.getBitmap()+" isRecycled()?"+data.getBitmap().isRecycled() );
				data.release(user);
			}
		}
	}

	private class CachedData {
		String name;
		Bitmap bmp = null;
		long bytes;
		long timestamp;
		/**
		 * A set, so retaining twice with the same user counts once, and a single release removes
		 * that user.
		 */
		HashSet<Object> users = null;

		private void setBitmap(Bitmap bmp) {
			this.bmp = bmp;
		}

		private Bitmap getBitmap() {
			return bmp;
		}

		private int getUsersCount() {
			return users == null ? 0 : users.size();
		}

		private void retain(Object user) {
			if (users == null)
				users = new HashSet<Object>();
			users.add(user);
		}

		private void release(Object user) {
			if (users != null) {
				users.remove(user);
				if (users.size() == 0)
					users = null;
			}
		}

		private void destroy() {
			Utils.clearBitmap(bmp);
			Logger.debug("IMAGECACHE", "destroying bitmap:"+bmp+" isRecycled()?"+bmp.isRecycled());
			bmp = null;
			// Resetting bytes to 0 lets code that already holds the entry see that it no longer
			// takes memory.
			bytes=0;
		}

		@Override
		public String toString() {
			return "CachedData [name = " + name + 
			" bitmap = " + bmp +
			" isRecycled? "+bmp.isRecycled() +
			" bytes="+bytes+
			" time = " + timestamp+ " users = " + users + "]";
		}

	}
	public void debugMap() {
	}
}
