/*
 * Models one entry made up of scalar fields (type, text, search path, offset, xpath, leaf flag)
 * and lazily created collections of properties, navigation properties, images, actions and
 * linked-item collections. Images, actions and link collections are each kept twice, once in an
 * insertion-ordered list for index access and once in a Hashtable keyed by name or type for
 * lookup, and each add method updates both. Counts and lookups return 0 or null while a collection
 * has never been filled, and clearData returns most collections to that state.
 */
package com.lorvozo.mmc.net.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class Item extends NamedData implements Serializable {

	private String type; 
	private String text;
	private String searchPath;
	/**
	 * Keyed by property name. A later property with the same name replaces the earlier one.
	 */
	private Hashtable<String, Property> properties;
	private Hashtable<String, Property> navigationProperties;
	private ArrayList<ItemImage> images;
	/**
	 * When two images share a name, the later one replaces the earlier in this map while both stay
	 * in images.
	 */
	private Hashtable<String, ItemImage> imagesByName;
	private ArrayList<Action> actions;
	private Hashtable<String, Action> actionsByType;
	private ArrayList<Links> linkedItemsCollections;
	private Hashtable<String, Links> linksByType;
	private int offset;
	private String xpath;
	private boolean propertyInstanceItem;
	private int parentalControlLevel;
	
	private boolean leaf;
	private AdultInfo adultInfo;
	
	private NavigationRule navigationRule; 
	
	public int getPropertyCount() {
		return properties != null?properties.size():0;
	}
	
	public Property getProperty(String name) {
		return properties != null?properties.get(name):null;
	}
	
	/**
	 * The property and its name must be non-null, because Hashtable rejects null keys. A property
	 * named "itemName" also copies its value into the inherited name, so getName follows the most
	 * recently added itemName property.
	 */
	public void addProperty(Property property) {
		if (properties == null) 
			properties = new Hashtable<String, Property>();

		properties.put(property.getName(), property);

		if (property.getName().equals("itemName"))
			setName(property.getValue());
	}
	
	public int getLinkedItemsCollectionCount() {
		return linkedItemsCollections != null?linkedItemsCollections.size():0;
	}
	
	/**
	 * When the list exists, index must lie within 0..count-1 or ArrayList.get throws. Null is
	 * returned only if no collection has ever been added.
	 */
	public Links getLinkedItemsCollection(int index) {
		return linkedItemsCollections != null?linkedItemsCollections.get(index):null;
	}

	public Links getLinkedItemsCollection(String type) {
		return linksByType != null?linksByType.get(type):null;
	}
	
	/**
	 * The list and the type map are created together on the first add, which lets the lookup
	 * methods test just one of them. A second Links with the same type replaces the first in
	 * linksByType, but both remain in the list.
	 */
	public void addLinkedItemsCollection(Links links) {
		if (linkedItemsCollections == null) {
			linkedItemsCollections = new ArrayList<Links>();
			linksByType = new Hashtable<String, Links>();
		}
		
		linkedItemsCollections.add(links);
		linksByType.put(links.getType(), links);
	}

	public void removeLinkedItemsCollection(int index) {
		if (linkedItemsCollections != null) {
			// The Links is read before the list entry is dropped so that its type is still known
			// when removing it from linksByType.
			Links links = getLinkedItemsCollection(index);
			linksByType.remove(links.getType());
			linkedItemsCollections.remove(index);
		}
		
	}
	
	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public String getXpath() {
		return xpath;
	}

	public void setXpath(String xpath) {
		this.xpath = xpath;
	}

	public int getImageCount() {
		return images == null?0:images.size();
	}
		
	public void addItemImage(ItemImage image) {
		if (images == null) {
			images = new ArrayList<ItemImage>();
			imagesByName = new Hashtable<String, ItemImage>();
		}
		
		images.add(image);
		imagesByName.put(image.getName(), image);
	}
	
	public ItemImage getImage(int index) {
		return images != null?images.get(index):null;
	}

	public ItemImage getImage(String name) {
		// Returns null both when no image was ever added and when no image has this name.
		return imagesByName != null && imagesByName.containsKey(name)?imagesByName.get(name):null;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public void addAction(Action action) {
		if (actions == null) {
			actions = new ArrayList<Action>();
			actionsByType = new Hashtable<String, Action>();
		}
		
		actions.add(action);
		actionsByType.put(action.getType(), action);
	}
	
	public Action getAction(int index) {
		return actions == null? null:actions.get(index);
	}

	public Action getAction(String type) {
		// Actions are keyed by getType(). Two actions of the same type both stay in actions, while
		// only the later one is reachable by type.
		return actionsByType != null && actionsByType.containsKey(type)? actionsByType.get(type) : null; 
	}

	public int getActionCount() {
		return actions == null?0:actions.size();
	}
	
	public ArrayList<Action> getActions() {
		return actions;
	}

	public Hashtable<String, Action> getActionsByType() {
		return actionsByType;
	}
	
	public Enumeration<String> getActionTypes() {
		// Returns null rather than an empty Enumeration when no action was ever added.
		return actionsByType != null?actionsByType.keys():null;
	}

	public AdultInfo getAdultInfo() {
		return adultInfo;
	}

	public void setAdultInfo(AdultInfo adultInfo) {
		this.adultInfo = adultInfo;
	}

	public String getSearchPath() {
		return this.searchPath;
	}

	public void setSearchPath(String searchPath) {
		this.searchPath = searchPath;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public ArrayList<ItemImage> getImages() {
		return images;
	}

	public ArrayList<Links> getLinkedItemsCollections() {
		return linkedItemsCollections;
	}

	public Hashtable<String, Property> getProperties() {
		return properties;
	}

	public NavigationRule getNavigationRule() {
		return navigationRule;
	}

	public void setNavigationRule(NavigationRule navigationRule) {
		this.navigationRule = navigationRule;
	}

	public boolean isPropertyInstanceItem() {
		return propertyInstanceItem;
	}

	public void setPropertyInstanceItem(boolean propertyInstanceItem) {
		this.propertyInstanceItem = propertyInstanceItem;
	}

	public void addNavigationProperty(Property property) {
		if (navigationProperties == null)
			navigationProperties = new Hashtable<String, Property>();
		
		navigationProperties.put(property.getName(), property);
	}
	
	public int getNavigationPropertyCount() {
		return navigationProperties != null ? navigationProperties.size() :0;
	}

	public Property getNavigationProperty(String name) {
		return navigationProperties != null && navigationProperties.containsKey(name)?navigationProperties.get(name):null;
	}

	public Hashtable<String, Property> getNavigationProperties() {
		return navigationProperties;
	}

	public void setNavigationProperties(Hashtable<String, Property> navigationProperties) {
		this.navigationProperties = navigationProperties;
	}

	/**
	 * Collections go back to their never-filled state, so counts return 0. Scalar fields,
	 * navigationProperties and navigationRule are kept.
	 */
	public void clearData() {
		images = null;
		imagesByName = null;
		linkedItemsCollections = null;
		linksByType = null;
		actions = null;
		actionsByType = null;
		properties = null;
		adultInfo = null;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Derived from the avsType property's value. Returns an empty string when that property is
	 * absent, including when properties was never created or has been cleared.
	 */
	public String getParentalControlLevel() {
		if (getProperty("avsType") != null)
			return getProperty("avsType").getValue();
		else
			return "";
	}
	
	/**
	 * Summarises counts only. An unfilled collection shows 0, and a missing adultInfo prints as
	 * "null".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("-----------------------\n");
		
		sb.append("Item, id[" + getId() + "]\n");
		sb.append(getPropertyCount() + " properties\n");
		sb.append(getImageCount() + " images\n");
		sb.append(getActionCount() + " actions\n");
		sb.append(getLinkedItemsCollectionCount() + " LinkedItems\n");
		sb.append("isLeaf? " + isLeaf() + "\n");
		sb.append("parentalControlLevel " + getParentalControlLevel() + "\n");
		sb.append("adultInfo " + adultInfo + "\n");
		
		sb.append("-----------------------\n");
		
		return sb.toString();
	}
}
