/*
 * Ordered collection of Item objects, also indexed by id for lookup. Iteration follows insertion
 * order.
 */
package com.lorvozo.mmc.net.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Items implements Serializable, Iterable<Item> {
	
	private String type;
	private ArrayList<Item> items; 
	private HashMap<String, Item> itemsById;
	
	public Items() {
		items = new ArrayList<Item>();
		itemsById = new HashMap<String, Item>();
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getItemCount() {
		return items.size();
	}
	
	public Item getItem(int index) {
		return items.get(index);
	}
	
	public Item getItem(String id) {
		return itemsById.get(id);
	}
	
	public void addItem(Item item) {
		items.add(item);
		// A later item with the same id replaces the earlier one in itemsById, while both stay in
		// the list.
		itemsById.put(item.getId(), item);
	}
	
	public void removeElement(int index)
	{
		items.remove(index);
	}
	
	public ArrayList<Item> getItems() {
		return items;
	}

	/**
	 * Empties both containers together, so index and id lookups stay in agreement.
	 */
	public void clear() {
		items.clear();
		itemsById.clear();
	}
	
	@Override
	public Iterator<Item> iterator() {
		return items.iterator();
	}
	
}
