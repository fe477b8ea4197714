/*
 * Process-wide Vector of usernames returned by a user search, created lazily by getInstance.
 * Results are appended, read as the live Vector and cleared. clearCacheReferences destroys the
 * matching X2TVUsers entries.
 */
package com.evdario.model;

import java.util.Vector;

// Singleton class holding the usernames found by a userbase search
public class UserbaseSearchResults {

	private static UserbaseSearchResults instance;
	Vector<String> userbase;

	private UserbaseSearchResults() {
		this.userbase = new Vector<String>();
	}

	public static UserbaseSearchResults getInstance() {
		if (instance == null) {
			instance = new UserbaseSearchResults();
		}

		return instance;
	}

	/**
	 * The relation argument is ignored, and the total result count is returned.
	 */
	public int getCount(String relation) {
		return  userbase.size();
	}

	public void addUser (String friend){
		userbase.add(friend);
	}
	
	public Vector<String> getUserbaseSearchResults (){
		return userbase;
	}

	public void setUserbaseSearchResults (Vector<String> users){
		// Appends, so earlier results remain until clearResults is called.
		this.userbase.addAll(users);
	}

	public void clearResults(){
		userbase.clear();
	}

	public void clearCacheReferences()
	{
		// Each username must exist in X2TVUsers, because the looked-up user is destroyed directly.
		for (int i = 0; userbase != null && i < userbase.size(); ++i)
			X2TVUsers.getInstance().getX2TVUser(userbase.get(i)).destroy(); 
	}

}
