/*
 * Process-wide ordered list of TimelineObject entries, created lazily by getInstance and backed by
 * a Vector. Callers append with addTimelineObject or setTimelineObjects and read entries by index
 * or count. clearCacheReferences destroys each entry's cached image, and clearFramesList empties
 * the list.
 */
package com.evdario.model;

import com.evdario.Logger;

import java.util.Vector;

// Singleton class holding all the timeline objects
public class TimelineObjects {
	
	private static TimelineObjects instance;
	private Vector<TimelineObject> timelineObjects;
	
	private TimelineObjects(){
		this.timelineObjects = new Vector<TimelineObject>();
	}
	
	public static TimelineObjects getInstance() {
		if (instance == null) {
			instance = new TimelineObjects();
		}

		return instance;
	} 
	
	/**
	 * Returns the live Vector itself, so changes a caller makes show up in this holder.
	 */
	public Vector<TimelineObject> getTimelineObjects(){
		return timelineObjects;
	}
	
	/**
	 * An out-of-range index is logged and null is returned instead of throwing.
	 */
	public TimelineObject getTimelineObjectAt(int index) {
		TimelineObject obj = null; 
		if(index >= 0 && index < timelineObjects.size()){
			obj = timelineObjects.get(index);
		}else{
			Logger.debug("", "getTimelineObjectAt out of bounds: " + index);
		}
		return obj;
	}
	

	public TimelineObject getLastTimelineObject() {
		// Requires a non-empty list; on an empty one Vector.get(-1) throws.
		return timelineObjects.get(timelineObjects.size()-1);
	}
	
	public void setTimelineObjects(Vector<TimelineObject> objects){
		// Appends rather than replaces, so to replace the contents call clearFramesList first.
		this.timelineObjects.addAll(objects);
	}
	
	public int getCount(){
		return this.timelineObjects.size();
	}
	
	public void addTimelineObject(TimelineObject framesListItem){
		this.timelineObjects.add(framesListItem);
	}

	public void clearFramesList() {
		this.timelineObjects.clear();
	}
	
	public void clearCacheReferences()
	{
		// Entries stay in the list after being destroyed.
		for (int i = 0; timelineObjects != null && i < timelineObjects.size(); ++i)
			timelineObjects.get(i).destroy(); 
	}
	
}
