/*
 * Lighter counterpart of Item for an entry inside a Links collection. It carries a type, a leaf
 * flag and a property table keyed by property name.
 */
package com.lorvozo.mmc.net.data;

import java.io.Serializable;
import java.util.Hashtable;

public class LinkedItem extends NamedData implements Serializable {

	private String type;
	private Hashtable<String, Property> properties;
	private boolean leaf;
	
	public LinkedItem() {
		// Created eagerly, so a new instance returns an empty table from getProperties rather than
		// null.
		properties = new Hashtable<String, Property>();
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getPropertyCount() {
		return properties != null?properties.size():0;
	}
	
	public Property getProperty(String name) {
		return properties != null && properties.containsKey(name)?properties.get(name):null;
	}
	
	public void addProperty(Property property) {
		if (properties == null) 
			properties = new Hashtable<String, Property>();

		// The property name must be non-null. A property with the same name replaces the earlier
		// one.
		properties.put(property.getName(), property);
	}

	public Hashtable<String, Property> getProperties() {
		return properties;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}
}
