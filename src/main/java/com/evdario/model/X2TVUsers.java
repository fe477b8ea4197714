/*
 * Process-wide registry of X2TVUser objects keyed by username, created lazily by getInstance. It
 * is wrapped in Collections.synchronizedMap, so each single get, put or clear call is
 * synchronized. UserRelations and UserbaseSearchResults resolve their stored usernames through
 * getX2TVUser. The per-field getters look up a user and return null, or -1 for the login time,
 * when the username is absent, so callers can read one field without a null check.
 */
package com.evdario.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Singleton x2tv class holding the information for the users of x2tv
public class X2TVUsers {

	private static X2TVUsers instance;
	private Map<String, X2TVUser> map;

	private X2TVUsers() {
		this.map = Collections.synchronizedMap(new HashMap<String, X2TVUser>());
	}

	public static X2TVUsers getInstance() {
		if (instance == null) {
			instance = new X2TVUsers();
		}

		return instance;
	}

	public int getCount() {
		return map.size();
	}
	
	public String[] getKeysArray() {
		// Snapshots the keys into an array; the HashMap gives no particular order.
		return map.keySet().toArray(new String[map.size()]);
	}

	public void addX2TVUser(X2TVUser user) {
		// Keyed by the user's own username, so adding a user with an existing username replaces
		// the earlier object. The key is fixed at insertion even if the username later changes.
		this.map.put(user.getUsername(), user);
	}

	public X2TVUser getX2TVUser(String username) {
		return this.map.get(username);
	}
	
	// GETTERS for rapid access to fields

	public String getUsername(String username) {
		X2TVUser x2tvUser = map.get(username);
		return x2tvUser == null ? null : x2tvUser.getUsername();
	}
	
	public String getDisplayName(String username) {
		X2TVUser x2tvUser = map.get(username);
		return x2tvUser == null ? null : x2tvUser.getDisplayName();
	}

	public String getPictureUrl(String username) {
		X2TVUser x2tvUser = map.get(username);
		return x2tvUser == null ? null : x2tvUser.getPictureUrl();
	}
	
	public String getMood(String username) {
		X2TVUser x2tvUser = map.get(username);
		return x2tvUser == null ? null : x2tvUser.getMood();
	}

	public String getStatus(String username) {
		X2TVUser x2tvUser = map.get(username);
		return x2tvUser == null ? null : x2tvUser.getStatus();
	}

	public String getLastChannelViewd(String username) {
		X2TVUser x2tvUser = map.get(username);
		// Returns the user's getIsWatching value.
		return x2tvUser == null ? null : x2tvUser.getIsWatching();
	}

	public long getLastTimeLogin(String username) {
		X2TVUser x2tvUser = map.get(username);
		return x2tvUser == null ? -1 : x2tvUser.getLastTimeLogin();
	}

	public String getRelation(String username) {
		X2TVUser x2tvUser = map.get(username);
		return x2tvUser == null ? null : x2tvUser.getRelation();
	}
	
	public void clearUsers() {
		map.clear();
	}
	
}
