package com.lorvozo.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image cache uses filesystem folder to store images locally. By default the max cache path size is set to 1MB. After
 * each insert image logic is in charge of keeping the overall cache size below a set threshold (DEFAULT_MAX_CACHE_SIZE
 * unless another size is given).
 * Thumbnail cache keeps inserted image size without doing any resize.
 * A typical usage must ensure that the first argument of the constructor is the Context of
 * the application or one of it's component (activity, ecc...).
 * on the other end the second argument is the desired cache folder, where the image cache will write data.
 * remember to give read/write permission of that folder before passing it to the constructor.
 */
public class ImageCache {

	/**
	 * default max cache size;
	 */
	public static final int DEFAULT_MAX_CACHE_SIZE=1048576; // 1Mb
	
	private File mTargetDir=null;
	private Logger log = Logger.getLogger("MAT3");

	/**
	 * This limit is in bytes and is compared against the folder total in trimToSize. For example,
	 * 1048576 is 1 MiB.
	 */
	private int maxSize=DEFAULT_MAX_CACHE_SIZE;
	
	/**
	 * Constructor of the ImageCache. Takes the ctx of the application (you
	 * should simple call getApplicationContext() on any of the activities
	 * extending Activity) and the targetDir which is the place when all cached
	 * images will be streamed.
	 * 
	 * @param ctx
	 *            the application context
	 * @param targetDir
	 *            the folder containing cached images
	 * 
	 * @see ImageCache#ImageCache(Context, String)
	 */
	public ImageCache(final Context ctx, File targetDir) {
		// Unlike the String constructor, this one neither checks nor creates the folder.
		mTargetDir=targetDir;
	}

	/**
	 * An alternate constructor which takes the target folder as a String,
	 * instead of a File. The folder is created if it does not exist.
	 * 
	 * @param ctx
	 *            the application context
	 * @param targetDirName
	 *            the path of the folder containing cached images
	 * @see ImageCache#ImageCache(Context, File)
	 */
	public ImageCache(final Context ctx, String targetDirName) {
		mTargetDir = new File(targetDirName);
		if(mTargetDir.exists()) {
			if(!mTargetDir.isDirectory()) {
				throw new IllegalArgumentException("Home dir must be...a dir!");
			}
		}else {
			// mkdirs also creates missing parent folders. If it fails, construction aborts with a
			// RuntimeException.
			if(!mTargetDir.mkdirs()) {
				throw new RuntimeException("Unable to create dir " + mTargetDir);
			}
		}
		log.i(this,"Image Cache created in folder["+targetDirName+"]");
	}

	/**
	 * override of the basic constructor {@link ImageCache#ImageCache(Context, String)}
	 * in order to set a cache size
	 *
	 * @param ctx
	 *        the application context
	 * @param targetDirName
	 *        the path of the folder containing cached images
	 * @param maxSize
	 *        the desired size of the cache
	 * @see ImageCache#ImageCache(Context, File)
	 */
	public ImageCache(final Context ctx, String targetDirName, int maxSize) {
		this(ctx, targetDirName);
		this.maxSize=maxSize;
	}

	/**
	 * override of the basic constructor {@link ImageCache#ImageCache(Context, File)}
	 * in order to set a cache size
	 *
	 * @param ctx
	 *        the application context
	 * @param targetDir
	 *        a file object telling which folder contains cached images
	 * @param maxSize
	 *        the desired size of the cache
	 * @see ImageCache#ImageCache(Context, File)
	 */
	public ImageCache(final Context ctx, File targetDir, int maxSize) {
		this(ctx, targetDir);
		this.maxSize=maxSize;
	}
	/**
	 * This public method saves a thumbnail/image to the image cache and returns
	 * it. Null is returned if the image cannot be saved or written.
	 * 
	 * @param id
	 *            the image id. For example the canonical server addressing of
	 *            the image.
	 * @param data
	 *            the data of the image in a stream of bytes.
	 * @return the image object (bitmap).
	 */
	public Bitmap saveImage(String id, byte[] data) {
		// The same id always maps to the same file, so saving an id again replaces the earlier
		// image.
		File toSave = cacheFile(id);
		if(toSave.exists()) {
			// The old file is removed so that createNewFile can succeed. If the delete fails,
			// createNewFile returns false, and the exception below is logged and null is returned.
			toSave.delete();
		}
		try {
			if(toSave.createNewFile()) {
				FileOutputStream fos = new FileOutputStream(toSave);
				fos.write(data);
				fos.close();
				// Trimming runs after the write, so the new file counts toward the total. As the
				// newest file it is deleted last. If it alone exceeds maxSize (for example 2 MB of
				// data against 1048576), it is deleted too and getImage returns null.
				trimToSize();
				return getImage(id);
			}else {
				// This is caught by the generic catch below, so it never leaves the method.
				throw new RuntimeException("Unable to create new file with name: "+id);
			}
		} catch (FileNotFoundException e) {
			log.e(this,"file not found: "+id,e);
		} catch (IOException e) {
			log.e(this,"unable to write on file: "+id,e);
		} catch (Exception e) {
			log.e(this,"exception: "+id,e);
		}
		// Reached only after a failure. A partly written file may remain and still counts toward
		// the size.
		trimToSize();
		return null;
	}
	
	/**
	 * Returns a thumbnail <i>id</i> if it's inside the cache, otherwise null is
	 * returned.
	 * 
	 * @param id
	 *            the thumbnail id. For example the canonical server addressing
	 *            of the image.
	 * @return the thumbnail with the specified id or null if it's not present
	 *         in the cache.
	 */
	public Bitmap getImage(String id) {
		Bitmap bitmap = null;
		File cached = cacheFile(id);
		if(!cached.exists()) {
			log.i(this,"image with id "+id+" is not present in cache");
		}else {
			try {
				FileInputStream fis = new FileInputStream(cached);
				try {
					// BitmapFactory.decodeStream returns null when the bytes are not a decodable
					// image.
					bitmap = BitmapFactory.decodeStream(fis);
				} finally {
					fis.close();
				}
			} catch (FileNotFoundException e) {
				log.e(this,"file not found: "+id,e);
			} catch (IOException e) {
				log.e(this,"unable to close file: "+id,e);
			}
		}
		return bitmap;
	}

	/**
	 * Maps an image id to a single file directly inside the cache folder.
	 */
	private File cacheFile(String id) {
		return new File(mTargetDir, id.replace("%", "%25").replace("/", "%2F"));
	}

	/**
	 * Keeps cache size in limited bounds. Old images that exceed the set cache
	 * size are deleted. Oldest files are deleted before newer ones. In case all
	 * the files are deleted and the size is still above the limit the
	 * process stops.
	 */
	public void trimToSize() {
		long sizeOfCache=FileUtils.sizeOfDirectory(mTargetDir);
		log.v(this,"trimming cache size, current size is: "+sizeOfCache);
		
		// The loop ends once the folder total is at or below maxSize, or when the folder has no
		// files left.
		while (sizeOfCache > maxSize) {
			
			File[] fs = mTargetDir.listFiles();
			if(fs.length == 0) {
				break;
			}
			// Picks the file with the smallest lastModified. On a tie, the one listed first wins,
			// because the comparison is strict.
			File oldest=fs[0];
			for(File f : fs) {
				if(f.lastModified() < oldest.lastModified()) {
					oldest=f;
				}
			}
			log.v(this,"deleting oldest file: "+oldest.getName());
			oldest.delete();
			// The size is recomputed from disk after every deletion rather than subtracted.
			sizeOfCache=FileUtils.sizeOfDirectory(mTargetDir);
		}
		log.v(this,"cache trimmed, final size is: "+sizeOfCache);
	}
	
}
