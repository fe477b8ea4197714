/*
 * Collects what the server sends about a session: services kept in a list by position and in a
 * hashtable by ID, the session ID, locale, adult information and commands keyed by scope. The add
 * and remove methods update the service list and map together, so lookups by index and by ID
 * agree.
 */
package com.lorvozo.mmc.net.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SessionInfo implements Serializable {

	private ArrayList<Service> services;
	private Hashtable<String, Service> servicesById;
	private String sessionID;
	private String locale;
	private AdultInfo adultInfo;
	private Hashtable<String, Cmd> cmds;
	
	public SessionInfo() {
		services = new ArrayList<Service>();
		servicesById = new Hashtable<String,Service>();
		cmds = new Hashtable<String, Cmd>();
	}

	public int getServiceCount() {
		return services.size();
	}

	/**
	 * Hashtable rejects null keys, so this expects a service with an ID; addServices instead keeps
	 * services without an ID in the list only.
	 */
	public void addService(Service service) {
		services.add(service);
		servicesById.put(service.getID(), service);
	}
	
	public void addServices(ArrayList<Service> services2){
		Service temp;
		for (int i = 0; i < services2.size(); i++) {
			temp = services2.get(i);
			services.add(temp);
			if(temp.getID() != null){
				servicesById.put(temp.getID(), temp);	
			}
		}
	}

	public Service getService(int index) {
		return services.get(index);
	}
	
	public Service getService(String ID) {
		if (servicesById.containsKey(ID)) {
			return servicesById.get(ID);
		}
		return null;
	}

	/**
	 * The map entry is dropped first, using the ID read from the service while it is still in the
	 * list.
	 */
	public void removeService(int index) {
		final Service deleted = services.get(index);
		if (deleted != null && deleted.getID() != null) {
			if(servicesById.containsKey(deleted.getID()) ) {
				servicesById.remove(deleted.getID());
			}
		}
		services.remove(index);
	}
	
	/**
	 * Removes the map entry, then the first list entry whose ID equals the given one, found by a
	 * linear scan.
	 */
	public void removeService(String ID){
		if(servicesById.containsKey(ID)) {
			servicesById.remove(ID);
		}
		int index = getServicePosition(ID);
		if(index != -1){
			services.remove(index);
		}
	}
	
	private int getServicePosition(String ID){
		if(services == null){
			return -1;
		}
		Service temp;
		for(int i=0; i< services.size(); i++){
			temp = services.get(i);
			if(ID.equals(temp.getID())){
				return i;
			}
		}
		return -1;
	}
	
	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public AdultInfo getAdultInfo() {
		return adultInfo;
	}

	public void setAdultInfo(AdultInfo adultInfo) {
		this.adultInfo = adultInfo;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}
	
	public ArrayList<Service> getServices(){
		return services;
	}
	
	public Cmd getCmd(String name){
		if (cmds.containsKey(name)) {
			return cmds.get(name);
		}
		return null;
	}
	
	/**
	 * Returns a new list, so adding to or removing from it leaves the stored commands untouched.
	 */
	public List<Cmd> getAllCmds() {
		return new ArrayList<Cmd>(cmds.values());
	}

	/**
	 * Commands without a scope are ignored, and a later command with the same scope replaces the
	 * earlier one.
	 */
	public void addCmd(Cmd cmd) {
		if (cmd == null || cmd.getScope() == null) {
			return;
		}
		cmds.put(cmd.getScope(), cmd);
	}
}
