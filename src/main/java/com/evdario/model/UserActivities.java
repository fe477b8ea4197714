/*
 * Process-wide Vector of UserActivity entries, created lazily by getInstance. Entries are appended
 * and read by index. clearCacheReferences has each entry release its cached images, and
 * clearUserActivities removes the entries.
 */
package com.evdario.model;

import java.util.Vector;

// Singleton class holding all the user activity objects
public class UserActivities {

	private static UserActivities instance;
	Vector<UserActivity> userDetails;

	private UserActivities() {
		this.userDetails = new Vector<UserActivity>();
	}

	public static UserActivities getInstance() {
		if (instance == null) {
			instance = new UserActivities();
		}

		return instance;
	}

	public int getCount() {
		return this.userDetails.size();
	}

	public Vector<UserActivity> getUserActivities() {
		return this.userDetails;
	}

	public UserActivity getUserActivityAt(int index) {
		// An out-of-range index gives null rather than throwing.
		return (index >= 0 && index < userDetails.size()) ? userDetails.get(index) : null;
	}
	
	public UserActivity getLastUserActivity() {
		// Throws on an empty list, since index -1 is requested.
		return userDetails.get(userDetails.size()-1);
	}

	public void addUserActivity(UserActivity detail) {
		this.userDetails.add(detail);
	}
	
	public void setUserActivities(Vector<UserActivity> uDetails) {
		// Appends to the existing entries rather than replacing them.
		this.userDetails.addAll(uDetails);
	}

	public void clearUserActivities() {
		this.userDetails.clear();
	}

	public void clearCacheReferences()
	{
		for (int i = 0; userDetails != null && i < userDetails.size(); ++i)
			userDetails.get(i).destroy(); 
	}
	
}
