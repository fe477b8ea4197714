/*
 * Describes how to walk a tree of items. It holds a mode (by path, the default, or by id), a root
 * path, a fixed root, per-level lists of filter properties, and default values for named
 * properties. Both tables are created on first use, so their getters return null or 0 until
 * something is added.
 */
package com.lorvozo.mmc.net.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

public class NavigationRule implements Serializable {
	public static final int NAVIGATE_BY_PATH = 0;
	public static final int NAVIGATE_BY_ID = 1;
	
	private int navigationMode = NAVIGATE_BY_PATH;
	private String rootPath;
	private Hashtable<String, String> defaultPropertyValues;
	/**
	 * Maps a level number to the properties used as filters at that level, in the order they were
	 * added.
	 */
	private Hashtable<Integer, ArrayList<Property>> rowFilters;
	private String fixedRoot;
	
	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}
	
	//-- filtering

	public void addFilter(String propertyName, int level, boolean sortable) {
		
		if (rowFilters == null)
			rowFilters = new Hashtable<Integer, ArrayList<Property>>();

		ArrayList<Property> row;
		// The first filter at a level creates that level's row and later ones append to it. For
		// example, adding a and then b at level 2 gives row 2 = [a, b].
		Integer key = new Integer(level);
		
		if (rowFilters.containsKey(key))
			row = rowFilters.get(key);
		else 
		{
			row = new ArrayList<Property>();
			rowFilters.put(key, row);
		}
		
		row.add(new Property(propertyName, sortable));
	}

	/**
	 * Equivalent to the three-argument form with sortable set to false.
	 */
	public void addFilter(String propertyName, int level) {
		if (rowFilters == null)
			rowFilters = new Hashtable<Integer, ArrayList<Property>>();
		
		addFilter(propertyName, level, false);
	}
	
	/* Retrieves the filters at a given row */
	public ArrayList<Property> getFilterAt(int level) {
		// Returns the live row list, or null when no filter has ever been added or none exists at
		// this level.
		return rowFilters == null? null: rowFilters.get(new Integer(level));
	}
	
	public String getFixedRoot() {
		return fixedRoot;
	}

	public void setFixedRoot(String fixedRoot) {
		this.fixedRoot = fixedRoot;
	}
	
	//-- default property values
	
	public int getDefaultPropertyValuesCount() {
		return defaultPropertyValues != null?defaultPropertyValues.size():0;
	}

	public void addDefaultPropertyValue(String name, String value) {
		if (defaultPropertyValues == null)
			defaultPropertyValues = new Hashtable<String, String>();
		
		// Hashtable rejects null names and values, so both must be non-null. A repeated name
		// overwrites its earlier value.
		defaultPropertyValues.put(name, value);
	}
	
	public String getDefaultPropertyValue(String name) {
		// Returns null for a name that has no default.
		return defaultPropertyValues != null && defaultPropertyValues.containsKey(name)?
				defaultPropertyValues.get(name).toString():null;
	}
	
	public int getNavigationMode() {
		return navigationMode;
	}

	public void setNavigationMode(int navigationMode) {
		this.navigationMode = navigationMode;
	}
	
}
