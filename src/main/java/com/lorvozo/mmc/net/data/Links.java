/*
 * Groups LinkedItem entries under one type string in insertion order. Item indexes each Links by
 * that type.
 */
package com.lorvozo.mmc.net.data;

import java.io.Serializable;
import java.util.ArrayList;

public class Links implements Serializable {

	private String type;
	private ArrayList<LinkedItem> linkedItems;
	
	public Links() {
		linkedItems = new ArrayList<LinkedItem>();
	}
	
	public int getLinkedItemCount() {
		return linkedItems.size();
	}

	public LinkedItem getLinkedItem(int index) {
		// Outside 0..getLinkedItemCount()-1, both index access and removal throw
		// IndexOutOfBoundsException.
		return linkedItems.get(index);
	}

	public void addLinkedItem(LinkedItem item) {
		linkedItems.add(item);
	}
	
	public void removeLinkedItem(int index) {
		linkedItems.remove(index);
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public ArrayList<LinkedItem> getLinkedItems() {
		return linkedItems;
	}
}
