/*
 * Static configuration for the network layer: the request path prefix, endpoint names, catalog
 * type and XPath strings, the client-info key, cache and asset names, and compile-time switches.
 * Of these, MMCHttpTask reads BASE_URL_APP, and MMCServiceConnector reads HEADER_CLIENTINFO.
 */
package com.lorvozo.mmc.net.engine;

public final class MMCConstants {
	
	/**
	 * Not final, so any code can reassign it at runtime. The shown request code takes its host
	 * from MMCService.HOST and not from this field.
	 */
	public static String BASE_HOST_NAME = "172.20.136.86";  
	/**
	 * setupConnection builds the request path by appending an endpoint name to this value, so it
	 * must keep its leading and trailing slashes. For example, ENDPOINT_SEARCH gives the path
	 * /mtv/actions/search.
	 */
	public static String BASE_URL_APP = "/mtv/actions/";
	
	public static final String ENDPOINT_GET_ITEM_PAGE = "getItemPage";
	public static final String ENDPOINT_SEARCH = "search";
	public static final String ENDPOINT_GET_STATUS = "getStatus";
	public static final String ENDPOINT_GET_IMAGE = "getImage";
	public static final String ENDPOINT_GET_ITEM_URL = "getItemURL";
	public static final String ENDPOINT_UPDATE_ITEMS = "updateItems";
	public static final String ENDPOINT_VERIFY_PIN = "verifyPin";
	public static final String ENDPOINT_CHANGE_PIN = "changePin";
	public static final String ENDPOINT_DO_PURCHASE = "doPurchase";
	public static final String ENDPOINT_GET_PURCHASE_OPTIONS = "getPurchaseOptions";
	
	public static final String TYPE_TRACK = "bwb:musicTrack";
	public static final String TYPE_ALBUM = "bwb:album";
	public static final String TYPE_ARTIST = "bwb:artist";
	
	
	/**
	 * MMCServiceConnector uses this one key in two ways: as a header name when the client-info
	 * type is 0, and as a query-parameter name otherwise.
	 */
	public static final String HEADER_CLIENTINFO = "BWB-ClientInfo";
	
	public static final String XPATH_CATALOG_ROOT = "/bwb:catalog/mod/";
	public static final String XPATH_CAMPAIGNS_ROOT = "/bwb:campaigns/";
	public static final String CACHE_FILE = "Cache";
	
		
	public static final String OFFLINE_PROPERTIES = "offlineproperties";
	public static final String OFFLINE_PROPERTIES_ASSET_DIR = "properties";
	
	public static final String IMAGES_DIRECTORY_NAME = "Images";
	public static final String OFFLINE_IMAGES_ASSET_DIR = "properties/images"; 
	
	/**
	 * Set to true to save images on the sd card.
	 */
	public static final boolean SAVEIMAGES_ON_SDCARD = false;
	
	/**
	 * Set to true to load resources from the local file system instead of the server.
	 */
	public static final boolean WORK_LOCALLY = false;
	
	public static final boolean TRACE_RESPONSE = false;
	
}
