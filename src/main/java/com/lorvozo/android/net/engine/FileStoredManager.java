/*
 * Trims a directory of regular files by size. run adds up the file lengths and builds a list
 * ordered from oldest to newest last-modified time. If the total exceeds maxSize, it deletes files
 * from the oldest end until the total drops below targetSize; all sizes are in bytes.
 */
package com.lorvozo.android.net.engine;

import java.io.File;
import java.util.ArrayList;

public class FileStoredManager implements Runnable {
	private File cacheDir;
	private  long maxSize=0;
	private  long targetSize=0;
	private  long totalsize=0;
	//it's in bytes
	public FileStoredManager(File cacheDir,long maxSize,long targetSize) {
		this.cacheDir=cacheDir;
		this.maxSize=maxSize;
		this.targetSize=targetSize;
	}
	
	
	public void run() {
		File files[] = cacheDir.listFiles();
		// listFiles returns null when cacheDir is not a readable directory.
		if(files == null){
			return;
		}
		ArrayList<File> orderedList = new ArrayList<File>();
		
		for (File file : files) {
			if(file.isFile()){
				this.totalsize+=file.length();
				boolean added=false;
				for(int i=0;i< orderedList.size();i++){
					File fileOrd = orderedList.get(i);
					// Each file is inserted before the first newer one, so files with equal times
					// keep their listing order; times 5, 3, 4 give [5], then [3,5], then [3,4,5].
					if(file.lastModified()-fileOrd.lastModified()<0){
						orderedList.add(i, file);
						added=true;
						break;
					}
				}
				if(!added){
					orderedList.add(file);
				}
			}
		}
		
		// Example: maxSize 100, targetSize 60, files of 40 (oldest), 30 and 50 bytes totalling
		// 120: deleting the 40 leaves 80, deleting the 30 leaves 50, which is below 60, so the
		// loop stops.
		if(this.totalsize>this.maxSize){
			long freeSize=0;
			for(int i=0;i< orderedList.size();i++){
				File fileOrd = orderedList.get(i);
				freeSize+=(fileOrd.length());
				this.totalsize-=(fileOrd.length());
				fileOrd.delete();
				if(this.totalsize<this.targetSize){
					break;
				}
			}
		}
		
	}

}
