/*
 * A mutable bean that the server calls fill field by field through its setters; it holds no logic
 * of its own beyond destroy. The string fields keep exactly what they are given, including null,
 * and the counts default to 0 until set. destroy is the one place the object reaches outside
 * itself: it hands its username and picture url to the shared image cache so the cached picture
 * for this user can be let go.
 */
package com.evdario.model;

import com.utils.ImageCache;

/**
 * One user of the service as the relations, search and profile calls read it.
 */
public class X2TVUser {
	private String username;
	private String displayName;
	private String pictureUrl;
	private String mood;
	private String status;
	private String relation;
	private int points;
	private String isWatching;
	private String lastWatched;
	private long lastTimeLogin;
	private int followers;
	private int followings;
	private int friends;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public String getMood() {
		return mood;
	}

	public void setMood(String mood) {
		this.mood = mood;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public String getIsWatching() {
		return isWatching;
	}

	public void setIsWatching(String isWatching) {
		this.isWatching = isWatching;
	}

	public String getLastWatched() {
		return lastWatched;
	}

	public void setLastWatched(String lastWatched) {
		this.lastWatched = lastWatched;
	}

	public long getLastTimeLogin() {
		return lastTimeLogin;
	}

	public void setLastTimeLogin(long lastTimeLogin) {
		this.lastTimeLogin = lastTimeLogin;
	}

	public void setFollowers(int followers) {
		this.followers = followers;
	}

	public void setFollowings(int followings) {
		this.followings = followings;
	}

	public void setFriends(int friends) {
		this.friends = friends;
	}

	/**
	 * Releases the cached picture, keyed by username and picture url.
	 */
	public void destroy() {
		// The cache is reached with argument 1 and an empty third argument; since the release goes
		// by username and pictureUrl, changing either after the picture was cached would release
		// under a different pair.
		ImageCache.getInstance(1).release(this.username, this.pictureUrl, "");
	}
}
