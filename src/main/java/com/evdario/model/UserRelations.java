/*
 * Process-wide holder of three username lists: followings, followers and friends. Every method
 * maps "followings" and "followers" to their own lists and sends any other relation string,
 * including null, to the friends list. clearCacheReferences looks up each stored username in
 * X2TVUsers and destroys that user, walking each list from the end.
 */
package com.evdario.model;

import java.util.Vector;

// Singleton class holding the usernames for each user relation
public class UserRelations {

	public static final String FOLLOWERS = "followers";
	public static final String FOLLOWINGS = "followings";
	public static final String FRIENDS = "friends";

	/**
	 * No method in this class uses these singular constants; dispatch is done only with FOLLOWINGS
	 * and FOLLOWERS, with everything else falling to friends.
	 */
	public static final String FOLLOWER = "following";
	public static final String FOLLOWING = "followed";
	public static final String FRIEND = "friends";

	private static UserRelations instance;
	private Vector<String> friends;
	private Vector<String> followings;
	private Vector<String> followers;

	private UserRelations() {
		this.friends = new Vector<String>();
		this.followings = new Vector<String>();
		this.followers = new Vector<String>();
	}

	public static UserRelations getInstance() {
		if (instance == null) {
			instance = new UserRelations();
		}

		return instance;
	}

	public int getCount(String relation) {
		// An unrecognised relation returns the friends count, matching the fallback used by the
		// setters and getters.
		return  FOLLOWINGS.equals(relation) ? followings.size() : FOLLOWERS.equals(relation) ? followers.size() : friends.size();
	}
	
	/**
	 * The Vector is stored as given, not copied, so a later clearAll empties the caller's Vector
	 * too.
	 */
	public void setUsersForRelation (String relation, Vector<String> users){
		if (FOLLOWINGS.equals(relation))
			followings = users;
		else if (FOLLOWERS.equals(relation))
			followers = users;
		else
			friends = users;
	}

	public void addUserForRelation (String relation, String friend){
		if (FOLLOWINGS.equals(relation))
			followings.add(friend);
		else if (FOLLOWERS.equals(relation))
			followers.add(friend);
		else
			friends.add(friend);
	}
	
	public Vector<String> getAllUsersForRelation (String relation){
		return FOLLOWINGS.equals(relation) ? followings : FOLLOWERS.equals(relation) ? followers : friends;
	}


	public void clearAll(){
		friends.clear();
		followings.clear();
		followers.clear();
	}

	public void clearCacheReferences()
	{
		// getX2TVUser returns null for a username that is absent from X2TVUsers, so these lists
		// must hold only registered users when this runs.
		if (friends != null)
			for (int i = friends.size()-1; i>=0; --i)
			X2TVUsers.getInstance().getX2TVUser(friends.get(i)).destroy();

		if (followers != null)
			for (int i = followers.size()-1; i>=0; --i)
			X2TVUsers.getInstance().getX2TVUser(followers.get(i)).destroy();

		if (followings != null)
			for (int i = followings.size()-1; i>=0; --i)
			X2TVUsers.getInstance().getX2TVUser(followings.get(i)).destroy();

	}

}
