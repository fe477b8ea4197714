/*
 * Serializable bean holding a name, one main value, a list of further values and a sortable flag.
 * Each constructor fills a different subset and leaves the rest as null, false or an empty list.
 */
package com.lorvozo.mmc.net.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named property: its main value, the further values of a multi-valued property, and whether
 * navigation matches it as a sortable prefix rather than as a tag.
 */
public class Property implements Serializable {

	private String name;
	private String value;
	private ArrayList<String> values = new ArrayList<String>();
	private boolean sortable;

	public Property() {
	}

	public Property(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public Property(String name, boolean sortable) {
		this.name = name;
		this.sortable = sortable;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void addValue(String value) {
		values.add(value);
	}

	public int getValueCount() {
		return values.size();
	}

	/**
	 * Indexes only the further values, not the main value; an index outside 0 to getValueCount() -
	 * 1 makes the ArrayList throw.
	 */
	public String getValue(int index) {
		return values.get(index);
	}

	public boolean isSortable() {
		return sortable;
	}
}
