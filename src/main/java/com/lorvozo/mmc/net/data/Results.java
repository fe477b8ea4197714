/*
 * Holds one page of query output: the result items in insertion order plus named properties, kept
 * both in a list for index access and in a hashtable for lookup by name. Going through addProperty
 * and removeProperty keeps the two property collections in step. The ID, count and start/end flags
 * are plain values set by whoever fills the object and are not derived from the stored results.
 */
package com.lorvozo.mmc.net.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

public class Results implements Serializable {
	
	private ArrayList<Items> elements;
	private ArrayList<Property> properties;
	private Hashtable<String, Property> propertiesByName;
	private String ID;
	private int count;
	private boolean containsStart;
	private boolean containsEnd;
	
	public Results() {
		elements = new ArrayList<Items>();
		properties = new ArrayList<Property>();
		propertiesByName = new Hashtable<String, Property>();
	}

	public int getPropertyCount() {
		return properties.size();
	}

	/**
	 * A second property with the same name appears twice in the list but replaces the first one in
	 * the name map.
	 */
	public void addProperty(Property property) {
		properties.add(property);
		propertiesByName.put(property.getName(), property);
	}

	public Property getProperty(int index) {
		return properties.get(index);
	}
	
	public Property getProperty(String name) {
		if (propertiesByName.containsKey(name)) {
			return propertiesByName.get(name);
		}
		return null;
	}
	
	public void removeProperty(String name) {
		this.removeProperty(propertiesByName.get(name));
	}
	
	public void removeProperty(Property property) {
		properties.remove(property);
		propertiesByName.remove(property.getName());
	}

	public int getResultCount() {
		return elements.size();
	}

	public void addResult(Items items) {
		elements.add(items);
	}

	public Items getResult(int index) {
		return elements.get(index);
	}

	public void removeResult(int index) {
		elements.remove(index);
	}
	
	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	/**
	 * Set separately from the stored results, so it can differ from getResultCount(); toString
	 * reports this value.
	 */
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean containsStart() {
		return containsStart;
	}

	public void setContainsStart(boolean containsStart) {
		this.containsStart = containsStart;
	}

	public boolean containsEnd() {
		return containsEnd;
	}

	public void setContainsEnd(boolean containsEnd) {
		this.containsEnd = containsEnd;
	}

	public void normalize() {
	}
	
	/**
	 * These getters return the live collections, so editing them directly skips the syncing done
	 * by the add and remove methods.
	 */
	public ArrayList<Items> getElements() {
		return elements;
	}

	public ArrayList<Property> getProperties() {
		return properties;
	}

	public Hashtable<String, Property> getPropertiesByName() {
		return propertiesByName;
	}
	
	public String toString() {
		return "MMC Results: "+getCount()+" elements, "+this.getPropertyCount()+" properties";
	}
}
