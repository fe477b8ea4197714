/*
 * Process-wide holder, reached through getInstance, for two insertion-ordered maps of ChannelInfo
 * keyed by id, one for the mode "live" and one for "story". Callers swap whole maps in with
 * setChannelInfos and look channels up either by mode or by id across both maps.
 * clearCacheReferences destroys each channel's cached image but keeps the entries, while
 * clearChannelsInfo empties both maps.
 */
package com.evdario.model;

import java.util.LinkedHashMap;

// Singleton class holding the live and story channels
public class ChannelsInfo {

	public static final String MODE_LIVE = "live";
	public static final String MODE_STORY = "story";
	
	private static ChannelsInfo instance;

	private LinkedHashMap<String, ChannelInfo> liveChannels;
	private LinkedHashMap<String, ChannelInfo> storyChannels;

	private ChannelsInfo() {
		liveChannels = new LinkedHashMap<String, ChannelInfo>();
		storyChannels = new LinkedHashMap<String, ChannelInfo>();
	}

	public static ChannelsInfo getInstance() {
		if (instance == null) {
			instance = new ChannelsInfo();
		}

		return instance;
	}
	
	public String[] getKeysArray(String chMode)
	{
		LinkedHashMap<String, ChannelInfo> channels =  getAllChannelInfo(chMode);
		
		// Keys come back in map insertion order; an unknown mode gives null.
		return channels == null ? null : channels.keySet().toArray(new String[channels.size()]);
	}

	/**
	 * Stores the caller's map itself, so a later clearChannelsInfo empties that same map; an
	 * unrecognised mode is silently ignored.
	 */
	public void setChannelInfos(String chMode, LinkedHashMap<String, ChannelInfo> channels) {
		if (MODE_LIVE.equals(chMode))
			liveChannels = channels;
		else if (MODE_STORY.equals(chMode))
			storyChannels = channels;
	}

	public ChannelInfo getChannelInfo(String id) {
		// Live is searched first, so an id present in both maps resolves to the live channel; an
		// unknown id gives null.
		return liveChannels.containsKey(id) ? liveChannels.get(id) : storyChannels.containsKey(id) ? storyChannels.get(id) : null;
	}

	public LinkedHashMap<String, ChannelInfo> getAllChannelInfo(String chMode) {
		if (MODE_LIVE.equals(chMode)) {
			return liveChannels;
		} else if (MODE_STORY.equals(chMode)) {
			return storyChannels;
		}
		return null;
	}

	public void clearChannelsInfo() {
		liveChannels.clear();
		storyChannels.clear();
	}
	
	public void clearCacheReferences()
	{
		ChannelInfo ch;
		
		// Keys are snapshotted into an array and indexed up to the map's size, so the map must not
		// change while the loop runs.
		String [] keysArray = getKeysArray(MODE_LIVE); 
		for (int i = 0; i < liveChannels.size(); ++i)
		{
			ch = liveChannels.get(keysArray[i]);
			ch.destroy();
		}
		
		keysArray = getKeysArray(MODE_STORY); 
		for (int i = 0; i < storyChannels.size(); ++i)
		{
			ch = storyChannels.get(keysArray[i]);
			ch.destroy();
		}
	}
}
