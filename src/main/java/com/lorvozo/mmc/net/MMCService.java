/*
 * Builds requests for a remote catalogue service and queues them to run in the background. Each
 * public endpoint method checks its arguments and puts the endpoint name and query parameters into
 * a Request, together with a new response object. It hands that Request to a task on one of two
 * thread pools and returns the response object at once, before the task has run. Ordinary requests
 * and file work share one high-priority thread, so they run one at a time in submission order,
 * while image downloads use a separate pool of three low-priority threads. The futures of
 * search-type requests and of image downloads are kept in two lists, so the ones still queued can
 * be cancelled as a group.
 */
package com.lorvozo.mmc.net;

import android.content.Context;

import com.lorvozo.android.net.engine.FileStoredManager;
import com.lorvozo.android.util.Logger;
import com.lorvozo.android.util.text.TextUtils;
import com.lorvozo.mmc.net.data.Filter;
import com.lorvozo.mmc.net.data.Item;
import com.lorvozo.mmc.net.data.NavigationRule;
import com.lorvozo.mmc.net.data.Path;
import com.lorvozo.mmc.net.data.Property;
import com.lorvozo.mmc.net.endpoint.ChangePinResponse;
import com.lorvozo.mmc.net.endpoint.DoPurchaseResponse;
import com.lorvozo.mmc.net.endpoint.DownloadFileResponse;
import com.lorvozo.mmc.net.endpoint.GetImageResponse;
import com.lorvozo.mmc.net.endpoint.GetItemPageResponse;
import com.lorvozo.mmc.net.endpoint.GetItemURLResponse;
import com.lorvozo.mmc.net.endpoint.GetPurchaseOptionsResponse;
import com.lorvozo.mmc.net.endpoint.GetStatusResponse;
import com.lorvozo.mmc.net.endpoint.SearchResponse;
import com.lorvozo.mmc.net.endpoint.UpdateItemsResponse;
import com.lorvozo.mmc.net.endpoint.VerifyPinResponse;
import com.lorvozo.mmc.net.engine.FileDownloadTask;
import com.lorvozo.mmc.net.engine.MMCConstants;
import com.lorvozo.mmc.net.engine.MMCHttpTask;
import com.lorvozo.mmc.net.engine.MMCImageDownloadTask;
import com.lorvozo.mmc.net.engine.MMCServiceConnector;
import com.lorvozo.mmc.net.engine.Request;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Lifecycle: construct, call endpoint methods, optionally cancel queued searches or images, then
 * end with close or destroy. destroy sets both executors and the context to null, so any later
 * endpoint call or checkStoredFiles throws NullPointerException.
 */
public class MMCService {
	
	public static final String SCHEME="http";
	/**
	 * Static and overwritten by every constructor call, so all instances see the host and port of
	 * the most recently created one.
	 */
	public static String HOST;
	public static int PORT;	
	/**
	 * Computed once, when the class loads, from the two constants.
	 */
	public static String BASE_URL = MMCConstants.BASE_HOST_NAME+ MMCConstants.BASE_URL_APP;
	
	/**
	 * Only the fact that this is non-null matters. enqueueRequest tracks a future whenever the
	 * task id is non-null, so any task id a caller passes lands in the same searchTasks list as
	 * this one.
	 */
	private static String SEARCH_ID = "search";
	
	public static final int DEPTH_SORROUNDINGS=0;
	public static final int DEPTH_CHILD_TREE=1;
	public static final int DEPTH_ALL_TREE=-1;
	
	public static final int TYPE_SERVICE_CODE=0;
	public static final int TYPE_PACKAGE=1;
	
	/**
	 * Base path for getRootItemAt, the level-based search and getRootItem(int, String). Changing
	 * it affects only requests built afterwards.
	 */
	private String cmsRoot;
	private Context mContext;
	
	private final MMCServiceConnector connector;
	
	/**
	 * One-thread pool shared by every non-image request, by checkStoredFiles and by file
	 * downloads; destroy sets it to null.
	 */
	private ExecutorService executor;
	
	private ExecutorService imageExecutor;

	/**
	 * Futures of requests queued with a task id. keep prunes finished ones, and
	 * cancelSearchRequests cancels and clears them.
	 */
	private final Vector<Future<?>> searchTasks = new Vector<Future<?>>();
	/**
	 * Futures of image downloads, cancelled as a group by cancelGetImageRequests.
	 */
	private final Vector<Future<?>> imageTasks = new Vector<Future<?>>();
	
	/**
	 * @param cmsRoot the root path for operating search commands
	 */
	public MMCService(Context context, MMCServiceListener listener, String cmsRoot, String host, int port) {
		mContext = context;
		// HOST and PORT are class-wide, so this overwrites the values set by any earlier instance.
		HOST = host;
		PORT = port;
		
		// A fixed pool of one thread runs tasks strictly in submission order, so a slow request
		// delays every request queued after it. The thread runs at maximum priority.
		executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
			
			public Thread newThread(Runnable r) {
				Thread toRet = new Thread(r);
				toRet.setPriority(Thread.MAX_PRIORITY);
				return toRet;
		}});
		
		// Up to three images download at once, at minimum priority, so they yield to the request
		// thread.
		imageExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
			
			public Thread newThread(Runnable r) {
				Thread toRet = new Thread(r);
				toRet.setPriority(Thread.MIN_PRIORITY);
				return toRet;
		}});
		
		setCmsRoot(cmsRoot);
		// Created last, after the executors and the CMS root are in place, and given this instance
		// and the listener.
		connector = new MMCServiceConnector(this, listener);
		
		
	}
	
	public Context getmContext() {
		return mContext;
	}
	
	public void destroy(){
		// shutdownNow interrupts the running task and discards the queued ones, unlike close,
		// which lets queued work finish.
		executor.shutdownNow();
		executor = null;
		imageExecutor.shutdownNow();
		imageExecutor = null;
		mContext = null;
	}

	
	public MMCServiceConnector getConnector() {
		return connector;
	}

	
	/**
	 * Runs the cache directory file manager in the background.
	 * @param maxSize
	 * @param targetSize
	 */
	public void checkStoredFiles(long maxSize, long targetSize){
		// Runs on the single request thread, so the cleanup waits behind queued requests and holds
		// up the ones queued after it. It is not tracked, so cancelSearchRequests leaves it alone.
		executor.execute(new FileStoredManager(mContext.getCacheDir(), maxSize, targetSize));
	}
	
	public GetStatusResponse getStatus(String appVersion){
		log.i(this, "Calling getStatus()");

		GetStatusResponse expectedResponse = new GetStatusResponse();

		Request request = new Request("getStatus", expectedResponse);
		request.params.put("ver", appVersion);
		// Executed without keeping a future, so cancelSearchRequests cannot stop it. The returned
		// object is the same one the Request carries to the task.
		executor.execute(new MMCHttpTask(request, this));

		return expectedResponse;
	}

	
	/**
	 * Differs from getStatus in four ways: it rejects a null version, names the parameter
	 * "appversion", adds a fixed appId and does not log.
	 */
	public GetStatusResponse getStatusDEBUG(String appVersion){
		if(appVersion == null){
			throw new IllegalArgumentException("appVersion can't be null for getStatus() endpoint.");
		}

		GetStatusResponse expectedResponse = new GetStatusResponse();

		Request request = new Request("getStatus", expectedResponse);
		request.params.put("appversion", appVersion);
		request.params.put("appId", "2");
		executor.execute(new MMCHttpTask(request, this));

		return expectedResponse;
	}
	

	
	/**
	 * Sends the given xpath as is. The SearchResponse is created inline and not returned, so the
	 * caller gets no handle on the result from this method.
	 */
	public void search(String xpath, String adultValue, int offset, int max, String bannerId,
			String lang){
		if(xpath == null){
			throw new IllegalArgumentException("PATH can't be null for search() endpoint.");
		}

		if(adultValue == null){
			throw new IllegalArgumentException("ADULTVALUE can't be null for search() endpoint.");
		}
		Request request = new Request("search", new SearchResponse());
		request.params.put("xpath", xpath);
		request.params.put("adult", adultValue);
		// A zero max or offset is left out of the parameters, so a zero can never be sent
		// explicitly.
		if(max != 0){request.params.put("max", Integer.toString(max));}
		if(offset != 0){request.params.put("offset", Integer.toString(offset));}
		if(bannerId != null){request.params.put("bannerId", bannerId);}
		if(lang != null){request.params.put("lang", lang);}

		// Tracked under SEARCH_ID, so cancelSearchRequests can drop it while it is still queued.
		enqueueSearchRequest(request);
	}

	public GetImageResponse getImage(String itemid, String name){
		return getImage(itemid, null, name);
	}
	
	public GetImageResponse getImage(String itemid,String imageId, String name){
		return getImage(itemid,imageId,name,null,null);
	}
	
	/**
	 * imageId is not sent to the endpoint; it is set as the id of the returned
	 * {@link GetImageResponse} object.
	 * 
	 * @param itemid : required; the item we want to get the image from
	 * @param imageId : optional, set as the id of the response object.
	 * @param name : optional; the image name
	 * @param savePathFile : optional, passed to the download task.
	 * @param dataObject : optional, attached to the response object.
	 */
	public GetImageResponse getImage(String itemid,String imageId, String name, String savePathFile, Object dataObject){

		if(itemid == null){
			throw new IllegalArgumentException("ID can't be null for getImage() endpoint.");
		}

		GetImageResponse expectedResponse = new GetImageResponse();
		expectedResponse.setId(imageId);
		// Marked as not to be parsed. The id and the data object ride on the response rather than
		// in the query.
		expectedResponse.setToBeParsed(false);
		expectedResponse.setDataObject(dataObject);
		Request request = new Request("getImage", expectedResponse);
		if(name != null){request.params.put("name", name);}
		request.params.put("itemid", itemid);

		// Goes to the image pool, not to the request thread. keep first drops image futures that
		// are already done, so finished downloads do not pile up in the list.
		keep(imageTasks, imageExecutor.submit(new MMCImageDownloadTask(request, this, savePathFile,imageId)));
		return expectedResponse;
	}

	/**
	 * Requires both optionId and typeId. The response is built from itemid and typeId.
	 */
	public DoPurchaseResponse doPurchase(String optionId, String typeId, String itemid){

		if(optionId == null || typeId == null){
			throw new IllegalArgumentException("Neither optionId nor typeId can be null for doPurchase() endpoint.");
		}

		DoPurchaseResponse expectedResponse = new DoPurchaseResponse(itemid, typeId);

		Request request = new Request("doPurchase", expectedResponse);
		request.params.put("id", optionId);
		request.params.put("type", typeId);
		if(itemid != null){request.params.put("itemid", itemid);}

		// Queued as a search request, so unlike the other doPurchase overloads it can be cancelled
		// by cancelSearchRequests while it is waiting.
		enqueueSearchRequest(request);
		return expectedResponse;
	}
	
	/**
	 * Only optionId is required here. typeId, itemid and itemType are sent only when non-null, and
	 * the response is built from itemType and typeId.
	 */
	public DoPurchaseResponse doPurchase(String optionId, String typeId, String itemid, String itemType){

		if(optionId == null){
			throw new IllegalArgumentException("Neither optionId nor typeId nor can be null for doPurchase() endpoint.");
		}

		DoPurchaseResponse expectedResponse = new DoPurchaseResponse(itemType, typeId);

		Request request = new Request("doPurchase", expectedResponse);
		request.params.put("id", optionId);
		if(typeId != null){request.params.put("type", typeId);}
		if(itemid != null){request.params.put("itemid", itemid);}
		if(itemType != null){request.params.put("itemtype", itemType);}

		// Untracked, so cancelSearchRequests does not reach it.
		enqueueRequest(request);
		return expectedResponse;
	}

	public DoPurchaseResponse doPurchase(String id, String itemid) {
		// Delegates with activate set to false, so no "activate" parameter is sent.
		return doPurchase(id, itemid, false);
	}

	/**
	 * Requires both optionId and itemid.
	 */
	public DoPurchaseResponse doPurchase(String optionId, String itemid, boolean activate){

		if(optionId == null || itemid == null){
			throw new IllegalArgumentException("Neither ID nor ITEMID can be null for doPurchase() endpoint.");
		}

		DoPurchaseResponse expectedResponse = new DoPurchaseResponse();

		Request request = new Request("doPurchase", expectedResponse);
		request.params.put("id", optionId);
		request.params.put("itemid", itemid);
		// Sent as "1" only when true; false leaves the parameter out entirely.
		if(activate){ request.params.put("activate", "1");}

		enqueueRequest(request);
		return expectedResponse;
	}


	public GetPurchaseOptionsResponse getPurchaseOptions(String itemid, String type) {
		return getPurchaseOptions(itemid, type, false);
	}

	public GetPurchaseOptionsResponse getPurchaseOptions(String itemid, String type, boolean playing){

		if(itemid == null){
			throw new IllegalArgumentException("ID can't be null for getPurchaseOptions() endpoint.");
		}

		GetPurchaseOptionsResponse expectedResponse = new GetPurchaseOptionsResponse(itemid, type);

		Request request = new Request("getPurchaseOptions", expectedResponse);
		request.params.put("itemid", itemid);
		if(type != null){request.params.put("itemtype", type);}
		// The status parameter is always sent: "p" when playing is true, otherwise "s".
		request.params.put("status", (playing?"p":"s"));
		
		// Tracked as a search, so cancelSearchRequests can cancel it while it is queued.
		enqueueSearchRequest(request);

		return expectedResponse;
	}

	public UpdateItemsResponse updateItems(String what, String itemid, String name, String value){

		// Exactly one of what and itemid must be given, so both null and both non-null are
		// rejected. name and value are always required.
		if(itemid == null && what == null){
			throw new IllegalArgumentException("ID and WHAT can't be simultaneously null for updateItems() endpoint.");
		}

		if(itemid != null && what != null){
			throw new IllegalArgumentException("ID and WHAT can't be simultaneously not null for updateItems() endpoint.");
		}

		if(name == null){
			throw new IllegalArgumentException("NAME can't be null for updateItems() endpoint.");
		}

		if(value == null){
			throw new IllegalArgumentException("VALUE can't be null for updateItems() endpoint.");
		}

		UpdateItemsResponse expectedResponse = new UpdateItemsResponse();

		Request request = new Request("updateItems", expectedResponse);
		if(what != null){ request.params.put("what", what);}
		if(itemid != null){ request.params.put("itemid", itemid);}
		request.params.put("name", name);
		request.params.put("value", value);

		enqueueRequest(request);
		return expectedResponse;
	}

	public GetItemURLResponse getItemURL(String query) {

		GetItemURLResponse expectedResponse = new GetItemURLResponse();

		Request request = new Request("getItemURL", expectedResponse);
		// The query goes to concatQueryString as given instead of through params, and it is not
		// checked for null.
		request.concatQueryString(query);
		// Every getItemURL form is executed directly without keeping a future, so none of them can
		// be cancelled.
		executor.execute(new MMCHttpTask(request, this));

		return expectedResponse;
	}

	public GetItemURLResponse getItemURL(String query, boolean playing) {

		GetItemURLResponse expectedResponse = new GetItemURLResponse();

		Request request = new Request("getItemURL", expectedResponse);
		// Adds the status pair by string concatenation: query "itemid=7" with playing true becomes
		// "itemid=7&status=p".
		request.concatQueryString(query+"&status="+(playing?"p":"s"));
		executor.execute(new MMCHttpTask(request, this));
		
		return expectedResponse;
	}

	/**
	 * Unlike the query-string forms, itemId is required here and goes through params.
	 */
	public GetItemURLResponse getItemURL(String itemId, String itemType) {

		if(itemId == null){
			throw new IllegalArgumentException("itemId can't be null for getItemURL() endpoint.");
		}

		GetItemURLResponse expectedResponse = new GetItemURLResponse();

		Request request = new Request("getItemURL", expectedResponse);
		request.params.put("itemid", itemId);
		if(itemType != null){request.params.put("itemtype", itemType);}
		executor.execute(new MMCHttpTask(request, this));

		return expectedResponse;
	}

	public GetItemURLResponse getItemURL(String itemId, String itemType, boolean playing) {

		if(itemId == null){
			throw new IllegalArgumentException("itemId can't be null for getItemURL() endpoint.");
		}

		GetItemURLResponse expectedResponse = new GetItemURLResponse();

		Request request = new Request("getItemURL", expectedResponse);
		request.params.put("itemid", itemId);
		// status is always sent here, before the optional item type.
		request.params.put("status", (playing?"p":"s"));
		if(itemType != null){request.params.put("itemtype", itemType);}
		executor.execute(new MMCHttpTask(request, this));

		return expectedResponse;
	}
	

	/**
	 * The three-string form: itemid is required, while content and sessionId are added only when
	 * non-null.
	 */
	public GetItemURLResponse getItemURL(String itemid, String content, String sessionId){

		if(itemid == null){
			throw new IllegalArgumentException("ID can't be null for getItemURL() endpoint.");
		}

		GetItemURLResponse expectedResponse = new GetItemURLResponse();

		Request request = new Request("getItemURL", expectedResponse);
		request.params.put("itemid", itemid);
		if(content != null){request.params.put("content", content);}
		if(sessionId != null){request.params.put("sessionId", sessionId);}
		executor.execute(new MMCHttpTask(request, this));

		return expectedResponse;
	}

	public VerifyPinResponse verifyPin(String pin, String id){

		// The pin is required; the id is optional.
		if(pin == null){
			throw new IllegalArgumentException("PIN can't be null for verifyPin() endpoint.");
		}

		VerifyPinResponse expectedResponse = new VerifyPinResponse();

		Request request = new Request("verifyPin", expectedResponse);
		request.params.put("pin", pin);
		if(id != null){request.params.put("id", id);}

		// Untracked, like the other account operations, so it cannot be cancelled as a group.
		enqueueRequest(request);
		return expectedResponse;
	}

	public ChangePinResponse changePin(String pin, String newPin, String id){
		return changePin(pin, newPin, id, null);
	}

	/**
	 * pin and newPin are required. The three-argument form passes confirmPin as null, so
	 * "confirmpin" is then left out.
	 */
	public ChangePinResponse changePin(String pin, String newPin, String id, String confirmPin){

		if(pin == null){
			throw new IllegalArgumentException("\"pin\" can't be null for changePin() endpoint.");
		}

		if(newPin == null){
			throw new IllegalArgumentException("\"newPin\" can't be null for changePin() endpoint.");
		}

		ChangePinResponse expectedResponse = new ChangePinResponse();

		Request request = new Request("changePin", expectedResponse);
		request.params.put("pin", pin);
		request.params.put("newpin", newPin);
		if(id != null){request.params.put("id", id);}
		if(confirmPin != null){request.params.put("confirmpin", confirmPin);}

		enqueueRequest(request);
		return expectedResponse;
	}

	public void downloadAndSaveItem(Item item, String fileName) {

		if(item == null){
			throw new IllegalArgumentException("ITEM can't be null for downloadAndSaveItem()");
		}

		GetItemURLResponse response = new GetItemURLResponse();
		// The response is flagged for an inner loop. The item and file name travel in the
		// request's bag rather than as parameters, and no query parameters are set at all.
		response.setInnerLoop(true);

		Request request = new Request("getItemURL", response);
		request.bag.put("item", item);
		request.bag.put("fileName", fileName);

		enqueueRequest(request);

	}

	/**
	 * @param url
	 * @param fileName
	 */
	public DownloadFileResponse downloadAndSave(String url, String fileName) {

		DownloadFileResponse expectedResponse = new DownloadFileResponse();

		// The URL itself takes the place of the endpoint name, and the response is attached after
		// construction rather than through the constructor.
		Request request = new Request(url, null);
		request.expectedResponse = expectedResponse;	
		request.bag.put("fileName", fileName);
		// Runs on the request thread, queued behind pending requests, and is not tracked for
		// cancellation.
		executor.execute(new FileDownloadTask(request, this));
		
		return expectedResponse;

	}

	/**
	 * Level 0 gives the CMS root itself, 1 adds one wildcard level and 2 adds two. Any other level
	 * leaves the xpath unset.
	 */
	public Item getRootItemAt(int level) {

		Item item = new Item();
		Path path = new Path(cmsRoot);

		switch (level) {
		case 0:
			item.setXpath(path.toString());
			break;
		case 1:
			item.setXpath(path.starNextLevel().toString());
			break;
		case 2:
			item.setXpath(path.starNextLevel().starNextLevel().toString());
			break;
		default:
			break;
		}

		// The search path starts equal to the xpath, which is still unset for an unhandled level.
		item.setSearchPath(item.getXpath());

		return item;
	}
	
	public SearchResponse search(int level, String pattern, String type, String orderBy){
		return search(level, pattern, type, orderBy, 0, 0);
	}
	
	/**
	 * 
	 * @param parentItem : its search path is the base of the query
	 * @param type : required
	 * @param max : the limit for search
	 * @param offset
	 * @param orderBy
	 * @return the stored object which keeps the assembled query, and the status of operacion, filled later
	 */
	public SearchResponse search(Item parentItem, String pattern, String type, String orderBy, int offset, int max){

		if(type == null) throw new IllegalArgumentException("type can't be null");

		// parentItem must be non-null. Its search path, not its xpath, is the base of the query.
		Path path = new Path(parentItem.getSearchPath());
		StringBuffer pathBuffer = new StringBuffer(path.toString());
		if(type != null){pathBuffer.append(" element(*, ").append(type).append(")");}
		// A percent wildcard follows the pattern, so pattern "Ab" becomes [jcr:like(@itemName,
		// 'Ab%')] and matches names that start with "Ab".
		if(pattern != null){pathBuffer.append(" [jcr:like(@itemName, \'").append(pattern ).append("%\')]");}
		if(orderBy != null){pathBuffer.append(" order by @").append(orderBy);}

		SearchResponse expectedResponse = new SearchResponse();
		// The response records the full query, including type, pattern and ordering.
		expectedResponse.setSearchPath(pathBuffer.toString());

		Request request = new Request("search", expectedResponse);
		request.params.put("xpath", pathBuffer.toString());
		if(max != 0){request.params.put("max", Integer.toString(max));}
		if(offset != 0){request.params.put("offset", Integer.toString(offset));}

		// Untracked, unlike most search helpers, so cancelSearchRequests does not reach it.
		enqueueRequest(request);

		return expectedResponse;
	}
	
	
	/**
	 * 
	 * @param level : number of levels below the cms root, must not be negative
	 * @param orderBy
	 * @param type : required
	 * @param pattern 
	 * @return the stored object which keeps the assembled query, and the status of operacion, filled later
	 */
	public SearchResponse search(int level, String pattern, String type, String orderBy, int offset, int max){

		if(level < 0) throw new IllegalArgumentException("\"level\" can't be < 0");

		if(type == null) throw new IllegalArgumentException("type can't be null");

		Path path = new Path(cmsRoot);
		// Because of the pre-decrement, level n adds n-1 wildcard levels for n of 1 or more. Level
		// 3 runs the body twice, at 2 and at 1, while levels 0 and 1 leave the CMS root as it is.
		while(--level > 0){
			path.starNextLevel();
		}

		StringBuffer pathBuffer = new StringBuffer(path.toString());
		if(type != null){pathBuffer.append(" element(*, "+type+")");}
		// No wildcard is added here, so the pattern must carry its own, for example "Ab%".
		if(pattern != null){pathBuffer.append(" [jcr:like(@itemName, \'"+pattern+"\')]");}
		if(orderBy != null){pathBuffer.append(" order by @"+orderBy);}

		SearchResponse expectedResponse = new SearchResponse();
		expectedResponse.setSearchPath(pathBuffer.toString());

		Request request = new Request("search", expectedResponse);
		request.params.put("xpath", pathBuffer.toString());
		if(max != 0){request.params.put("max", Integer.toString(max));}
		if(offset != 0){request.params.put("offset", Integer.toString(offset));}

		// Also untracked.
		enqueueRequest(request);

		return expectedResponse;
	}
	
	public SearchResponse getRootItem(int level, String property){
		// The query asks for the values of the named attribute under the CMS root.
		String path = new Path(cmsRoot).getAttributeValues(property).toString();
		SearchResponse expectedResponse = new SearchResponse();
		expectedResponse.setSearchPath(path);
		expectedResponse.setAction(1);

		Request request = new Request("search", expectedResponse);
		request.params.put("xpath", path);
		enqueueRequest(request);
		return expectedResponse;
	}
	
	/**
	 * Creates the root item from the rule's root path, to be used as parameter for the API endpoints.
	 */
	public Item getRootItem(NavigationRule rule){
		Item item = new Item();
		item.setNavigationRule(rule);
		item.setXpath(rule.getRootPath());
		item.setSearchPath(rule.getRootPath());
		return item;
	}
	
	public SearchResponse searchChildren(Item currentItem) {
		// A zero offset and max mean that neither is sent.
		return searchChildren(currentItem, 0, 0);
	}
	
	public SearchResponse searchChildrenWithNavigationRule(Item currentItem){
		return searchChildrenWithNavigationRule(currentItem, null, null, 0, 0, null);
	}
	
	public SearchResponse searchChildrenWithNavigationRule(Item currentItem, int offset, int max){
		return searchChildrenWithNavigationRule(currentItem, null, null, offset, max, null);
	}
	
	public SearchResponse searchChildrenWithNavigationRule(Item currentItem, String match, String orderBy, int offset, int max){
		return searchChildrenWithNavigationRule(currentItem, match, orderBy, offset, max, (String) null);
	}
	
	public SearchResponse searchChildrenWithNavigationRule(Item currentItem, String match, String orderBy, int offset, int max, String taskID){
		// Each shorter overload ends here with itemType null and an empty, non-null Filter array.
		// So when neither a pending navigation property nor a match applies, filterByProperty is
		// still called, with no filters.
		return searchChildrenWithNavigationRule(currentItem, null, match, new Filter[0], orderBy, offset, max, taskID);
	}


	public SearchResponse searchChildrenWithNavigationRule(Item currentItem,
			String itemType, String match, String orderBy, int offset, int max) {
		return searchChildrenWithNavigationRule(currentItem, itemType, match, new Filter[0], orderBy, offset, max, null);
	}
	
	public SearchResponse searchChildrenWithNavigationRule(Item currentItem, String itemType){
		// Defaults to the first 20 results.
		return searchChildrenWithNavigationRule(currentItem, itemType, null, null, 0, 20);
	}
	
	public SearchResponse searchChildrenWithNavigationRule(
			Item currentItem, String itemType, String match, String orderBy, int offset, int max, String taskID){
		return searchChildrenWithNavigationRule(currentItem, itemType, match, new Filter[0], orderBy, offset, max, taskID);
	}

	public SearchResponse searchChildrenWithNavigationRule(Item currentItem, String itemType, String match, Filter filter, String orderBy, int offset, int max, String taskID) {
		// A single filter is wrapped in a one-element array, so a null filter becomes an array
		// that holds null.
		return searchChildrenWithNavigationRule(currentItem, itemType, match, new Filter[]{filter}, orderBy, offset, max, taskID);
	}

	/**
	 * Builds a child-listing query from the item and its navigation rule, then narrows it by the
	 * navigation properties for the current depth, or else by a match or filters. It then adds
	 * ordering and queues the query under the given task id or as a search; either way it lands in
	 * searchTasks.
	 */
	public SearchResponse searchChildrenWithNavigationRule(Item currentItem,
			String itemType, String match, Filter[] filter, String orderBy, int offset, int max, String taskID) {

		String searchString =null;
		SearchResponse expectedResponse = new SearchResponse();
		expectedResponse.setNavigationRule(currentItem.getNavigationRule());

		Path searchPath = null;

		// With no rule or in mode 0, the query starts from the item's xpath; in mode 1 it starts
		// from the item's search path. The mode must be 0 or 1, because any other value leaves
		// searchPath null and its first use throws NullPointerException.
		if(currentItem.getNavigationRule() == null || currentItem.getNavigationRule().getNavigationMode() == 0){
			searchPath = Path.parse(currentItem.getXpath());
		}
		else if(currentItem.getNavigationRule() != null && currentItem.getNavigationRule().getNavigationMode() == 1 ){
			if(currentItem.getId() != null && currentItem.getType() != null){
				// In mode 1, with both id and type present, the base keeps the search path up to
				// and including the first "//" and selects the item by uuid. For example, search
				// path "/root//x" with type "t" and id "42" gives
				// "/root//element(*,t)[@jcr:uuid='42']". With no "//" in the path, indexOf returns
				// -1 and only the first character is kept.
				String root = currentItem.getSearchPath().substring(0, currentItem.getSearchPath().indexOf("//")+2)+
				"element(*,"+currentItem.getType()+")[@jcr:uuid=\'"+currentItem.getId()+"\']";
						searchPath = Path.parse(root);
			}
			else{
				searchPath = Path.parse(currentItem.getSearchPath());
			}
		}
		int depth = TextUtils.countOccurrences(currentItem.getSearchPath(), '*');
		ArrayList<Property> propertiesAtDepth = currentItem.getNavigationRule() == null ? null : currentItem.getNavigationRule().getFilterAt(depth);
		expectedResponse.setNavigationProperties(currentItem.getNavigationProperties());
		// Recorded before listChildren and the predicates are applied, so the response keeps the
		// base path rather than the final query sent.
		expectedResponse.setSearchPath(searchPath.toString());


		if(itemType != null){
			searchPath.listChildren(itemType);
		}
		else{
			searchPath.listChildren();
		}

		//First fill the container for properties to be passed as predicates for search
		Property propertyToSet = null;
		if(propertiesAtDepth != null){
		// Walks the properties in order while the item has a value for each one. Sortable
		// properties become a prefix match on "value:", and if no order was requested, the first
		// of them becomes the ordering; the others become tag filters. The first property without
		// a value stops the walk and stays in propertyToSet.
		for (int i = 0; i < propertiesAtDepth.size(); i++) {
			propertyToSet = propertiesAtDepth.get(i);
			if(currentItem.getNavigationProperty(propertyToSet.getName()) != null){
				if(propertyToSet.isSortable()){
					// A value of "Rock" gives the pattern "Rock:%".
					searchPath.match(propertyToSet.getName(), currentItem.getNavigationProperty(propertyToSet.getName()).getValue()+":%");
					if(orderBy ==null){
						orderBy = propertyToSet.getName();
					}
				}
				else{
					searchPath.filterTag(propertyToSet.getName(), currentItem.getNavigationProperty(propertyToSet.getName()).getValue());
				}
				// Cleared so that, once every property has a value, nothing is left pending and
				// the match or filter branch below can run.
				propertyToSet = null;
			}
			else{
				break;
			}
		}
		}

		// A pending property takes precedence over match and filter. For example, with properties
		// genre and year and an item that has only genre, genre becomes a tag filter and year is
		// the one handled here. With a fixed root, the query string is built directly and bypasses
		// searchPath; otherwise listValues is applied.
		if(propertyToSet != null){
			if(currentItem.getNavigationRule().getFixedRoot() != null){
				searchString = currentItem.getNavigationRule().getFixedRoot()+"/element(*, bwb:item)/@"+propertyToSet.getName();
			}
			else{
				searchPath.listValues(propertyToSet.getName());
			}
		}
		else if(match != null){
			searchPath.match("itemName", match);
		}
		else if(filter != null){
			searchPath.filterByProperty(filter);
		}

		// Applies the requested order, or else the first sortable property's name. It has no
		// effect on a fixed-root query, because that query bypasses searchPath.
		if(orderBy != null){
			searchPath.orderBy(orderBy);
		}

		if(searchString == null)
			searchString = searchPath.toString();

		Request request = new Request("search", expectedResponse);
		request.params.put("xpath", searchString);

		if(max != 0){request.params.put("max", Integer.toString(max));}
		if(offset != 0){request.params.put("offset", Integer.toString(offset));}

		// Any non-null task id is tracked the same way as SEARCH_ID, so both branches can be
		// cancelled through cancelSearchRequests.
		if(taskID != null){
			enqueueRequest(request, taskID);
		}
		else{
			enqueueSearchRequest(request);
		}		

		return expectedResponse;
	}
	
	/**
	 * Follows the same steps as searchChildrenWithNavigationRule with three differences: the uuid
	 * base ends with an extra "/", a single filter is taken and skipped when null, and the final
	 * query is logged.
	 */
	public SearchResponse searchChildrenWithNavigationRuleAtAnyDepth(Item currentItem,
			String itemType, String match, Filter filter, String orderBy, int offset, int max, String taskID) {

		String searchString =null;
		SearchResponse expectedResponse = new SearchResponse();
		expectedResponse.setNavigationRule(currentItem.getNavigationRule());

		Path searchPath = null;

		if(currentItem.getNavigationRule() == null || currentItem.getNavigationRule().getNavigationMode() == 0){
			searchPath = Path.parse(currentItem.getXpath());
		}
		else if(currentItem.getNavigationRule() != null && currentItem.getNavigationRule().getNavigationMode() == 1 ){
			if(currentItem.getId() != null && currentItem.getType() != null){
				// The trailing slash after the uuid predicate is the difference from the
				// fixed-depth version.
				String root = currentItem.getSearchPath().substring(0, currentItem.getSearchPath().indexOf("//")+2)+
				"element(*,"+currentItem.getType()+")[@jcr:uuid=\'"+currentItem.getId()+"\']/";
						searchPath = Path.parse(root);
			}
			else{
				searchPath = Path.parse(currentItem.getSearchPath());
			}
		}
		int depth = TextUtils.countOccurrences(currentItem.getSearchPath(), '*');
		ArrayList<Property> propertiesAtDepth = currentItem.getNavigationRule() == null ? null : currentItem.getNavigationRule().getFilterAt(depth);
		expectedResponse.setNavigationProperties(currentItem.getNavigationProperties());
		expectedResponse.setSearchPath(searchPath.toString());


		if(itemType != null){
			searchPath.listChildren(itemType);
		}
		else{
			searchPath.listChildren();
		}

		//First fill the container for properties to be passed as predicates for search
		Property propertyToSet = null;
		if(propertiesAtDepth != null){
		for (int i = 0; i < propertiesAtDepth.size(); i++) {
			propertyToSet = propertiesAtDepth.get(i);
			if(currentItem.getNavigationProperty(propertyToSet.getName()) != null){
				if(propertyToSet.isSortable()){
					searchPath.match(propertyToSet.getName(), currentItem.getNavigationProperty(propertyToSet.getName()).getValue()+":%");
					if(orderBy ==null){
						orderBy = propertyToSet.getName();
					}
				}
				else{
					searchPath.filterTag(propertyToSet.getName(), currentItem.getNavigationProperty(propertyToSet.getName()).getValue());
				}
				propertyToSet = null;
			}
			else{
				break;
			}
		}
		}

		if(propertyToSet != null){
			if(currentItem.getNavigationRule().getFixedRoot() != null){
				searchString = currentItem.getNavigationRule().getFixedRoot()+"/element(*, bwb:item)/@"+propertyToSet.getName();
			}
			else{
				searchPath.listValues(propertyToSet.getName());
			}
		}
		else if(match != null){
			searchPath.match("itemName", match);
		}
		else if(filter != null){
			// A null filter is skipped here, whereas the array form always calls filterByProperty.
			searchPath.filterByProperty(filter);
		}

		if(orderBy != null){
			searchPath.orderBy(orderBy);
		}

		if(searchString == null)
			searchString = searchPath.toString();

		Request request = new Request("search", expectedResponse);
		request.params.put("xpath", searchString);
		log.i(this, "Search string: "+searchString);
		if(max != 0){request.params.put("max", Integer.toString(max));}
		if(offset != 0){request.params.put("offset", Integer.toString(offset));}

		if(taskID != null){
			enqueueRequest(request, taskID);
		}
		else{
			enqueueSearchRequest(request);
		}		

		return expectedResponse;
	}
	

	/**
	 * Lists the item's children by xpath, ordered by itemName, and records action 0 on the
	 * response.
	 */
	public SearchResponse searchChildren(Item currentItem, int offset, int max) {
		String path = Path.parse(currentItem.getXpath()).listChildren().toString();
		path +=" order by @itemName";

		SearchResponse expectedResponse = new SearchResponse();
		expectedResponse.setAction(0);
		expectedResponse.setSearchPath(path);

		Request request = new Request("search", expectedResponse);
		request.params.put("xpath", expectedResponse.getSearchPath());
		if(max != 0){request.params.put("max", Integer.toString(max));}
		// The enqueue call sits after the closing brace of the offset check on the same line, so
		// it runs whether or not offset is zero.
		if(offset != 0){request.params.put("offset", Integer.toString(offset));}	enqueueSearchRequest(request);

		return expectedResponse;
	}

	/**
	 * Searches for children which contain property as value of property tags
	 * @param currentItem
	 * @param property
	 * @param offset
	 * @param max
	 */
	public SearchResponse searchChildren(Item currentItem, String property, int offset, int max){

		// Keeps only children whose "tags" contain the value, orders them by itemName and reuses
		// the generic helper with action 0.
		Path path = Path.parse(currentItem.getXpath()).listChildren().filterTag("tags", property).orderBy("itemName");
		return assembleGenericSearchRequest(path.toString(), 0, offset, max);
	}

	public SearchResponse searchSurround(Item currentItem, int offset, int max){

		// Uses the item's search path as it is, rather than listing its children.
		String path = Path.parse(currentItem.getSearchPath()).toString();
		SearchResponse expectedResponse = new SearchResponse();
		expectedResponse.setSearchPath(path);

		Request request = new Request("search", expectedResponse);
		request.params.put("xpath", path);
		if(max != 0){request.params.put("max", Integer.toString(max));}//this is the limit
		// The offset sent is relative to the item's own offset: an item offset of 40 with offset
		// 10 sends "50". An offset of 0 sends nothing, even when the item's offset is 40.
		if(offset != 0){request.params.put("offset", Integer.toString(currentItem.getOffset()+offset));}//this is to jump to some item
		enqueueSearchRequest(request);

		return expectedResponse;
	}

	public SearchResponse searchSurround(Item parentItem, String childItemName, int offset, int max){
		return searchSurround(parentItem, childItemName, offset, max, null);
	}
	
	public SearchResponse searchSurround(Item parentItem, String childItemName, int offset, int max, String taskId){

		// Lists the parent's children by xpath, ordered by itemName.
		String path = Path.parse(parentItem.getXpath()).listChildren().toString();
		path +=" order by @itemName";

		SearchResponse expectedResponse = new SearchResponse();
		expectedResponse.setSearchPath(path);

		Request request = new Request("search", expectedResponse);
		request.params.put("xpath", path);

		// The child's name goes as its own parameter, not into the query.
		if(childItemName != null){request.params.put("itemName", childItemName);}
		if(max != 0){request.params.put("max", Integer.toString(max));}
		if(offset != 0){request.params.put("offset", Integer.toString(offset));}
		if(taskId != null){enqueueRequest(request, taskId);}
		else {enqueueSearchRequest(request);}

		return expectedResponse;
	}

	/**
	 * 
	 * @param xpath : the query sent as it is
	 * @param max
	 * @param offset
	 */
	public SearchResponse search(String xpath, int offset, int max){

		// The xpath is not checked, so a null is put straight into params.
		SearchResponse expectedResponse = new SearchResponse();

		Request request = new Request("search", expectedResponse);
		request.params.put("xpath", xpath);
		if(max != 0){request.params.put("max", Integer.toString(max));}
		if(offset != 0){request.params.put("offset", Integer.toString(offset));}

		enqueueSearchRequest(request);
		return expectedResponse;
	}

	public SearchResponse searchCampaign(String placeHolder){
		Path path = new Path("/bwb:campaigns/");
		// Lists the children of the campaigns node whose placeHolder attribute equals the given
		// value, which is placed between single quotes.
		path.listChildren().concat(" [@placeHolder = \'"+placeHolder+"\']");
		return assembleGenericSearchRequest(path.toString(), 2);
	}
	
	public SearchResponse countItems(String type){
		Path path = new Path("/bwb:catalog/mod/");
		path.concat("/ element(*, "+type+")");
		// Wraps the path in count(), so the query asks for a number rather than for nodes.
		String query ="count("+path.toString()+")";
		return assembleGenericSearchRequest(query, 3);
	}
	
	public SearchResponse getPropertyValues(int levelCount, String property){
		// Adds levelCount wildcard levels under the catalogue path, then asks for the values of
		// the named attribute.
		Path path = new Path("/bwb:catalog/mod/").starLevels(levelCount).getAttributeValues(property);
		
		return assembleGenericSearchRequest(path.toString(), 4);
	}
	
	/**
	 * With no paging, neither offset nor max is sent.
	 */
	private SearchResponse assembleGenericSearchRequest(String xpath, int action){
		return assembleGenericSearchRequest(xpath, action, 0, 0);
	}

	/**
	 * A zero offset or max is left out of the request.
	 */
	private SearchResponse assembleGenericSearchRequest(String xpath, int action, int offset, int max){
		
		// Each generic search records its action value and query on the response, and is tracked
		// as a search.
		SearchResponse expectedResponse = new SearchResponse();
		expectedResponse.setAction(action);
		expectedResponse.setSearchPath(xpath);

		Request request = new Request("search", expectedResponse);
		request.params.put("xpath", expectedResponse.getSearchPath());
		if(max != 0){request.params.put("max", Integer.toString(max));}
		if(offset != 0){request.params.put("offset", Integer.toString(offset));}
		enqueueSearchRequest(request);
		return expectedResponse;
	}
	
	/**
	 * Lists the children tagged with the given chart, ordered by chart
	 * @param currentItem
	 */
	public SearchResponse getChart(Item currentItem, String chartName){
		// Children tagged with the chart, ordered by the charts property, with no paging.
		Path path = Path.parse(currentItem.getXpath()).listChildren().filterTag("charts", chartName).orderBy("charts");
		return assembleGenericSearchRequest(path.toString(), 0);
	}
	
	/**
	 * itemid is not checked for null, and the request is not tracked.
	 */
	public GetItemPageResponse getItemPage(String itemid){
		GetItemPageResponse expectedResponse = new GetItemPageResponse();
		Request request = new Request("getItemPage", expectedResponse);
		request.params.put("itemid", itemid);
		enqueueRequest(request);
		return expectedResponse;
	}


	public String getCmsRoot() {
		return cmsRoot;
	}

	/**
	 * Affects only requests built after the change.
	 */
	public void setCmsRoot(String cmsRoot) {
		this.cmsRoot = cmsRoot;
	}



	private void enqueueRequest(Request request){
		enqueueRequest(request,null);
	}

	/**
	 * Each request goes to the single request thread through submit, so a Future exists, but only
	 * requests with a task id have it kept.
	 */
	private void enqueueRequest(Request request, String taskId){
		MMCHttpTask task = new MMCHttpTask(request, this);		
		Future<?> future = executor.submit(task);
		// Requests queued with a task id are the searches, which cancelSearchRequests cancels.
		if(taskId != null){
			keep(searchTasks, future);
		}
	}

	/**
	 * Keeps the queued tasks of one kind, dropping those already done.
	 */
	private static void keep(Vector<Future<?>> tasks, Future<?> future){
		// Locking the vector makes the prune and the add one step with respect to cancel, which
		// takes the same lock. Iterating a Vector without its lock can fail with
		// ConcurrentModificationException if another thread adds to it at the same time.
		synchronized (tasks) {
			for (Iterator<Future<?>> it = tasks.iterator(); it.hasNext();) {
				if(it.next().isDone()){
					it.remove();
				}
			}
			tasks.add(future);
		}
	}

	/**
	 * Tasks still in the queue never run; a running one finishes.
	 */
	private static void cancel(Vector<Future<?>> tasks){
		synchronized (tasks) {
			for (Future<?> future : tasks) {
				future.cancel(false);
			}
			// Emptied, so a later cancel only touches requests queued after this call.
			tasks.clear();
		}
	}
	
	/**
	 * Every tracked search helper goes through here.
	 */
	private void enqueueSearchRequest(Request request){
		enqueueRequest(request,SEARCH_ID);
	}

	// Static Properties-----------------------------------
	public static Logger log = Logger.getLogger("MMC");
	public static int cacheCounter = 0;
	public static FileOutputStream fileStream; 
	public static Properties properties = new Properties();
	// -----------------------------------------------------

	public void close() {
		try {
			// shutdown lets queued and running tasks finish but accepts no new ones, so a later
			// endpoint call has its task rejected. After destroy, the executors are null, and
			// catching Throwable makes this call do nothing instead of failing.
			executor.shutdown();
			imageExecutor.shutdown();
		} catch (Throwable e) {
		}		
	}

	public void cancelGetImageRequests() {
		// Reaches only the image downloads started by getImage, since those are the only futures
		// kept in imageTasks.
		cancel(imageTasks);
	}

	public void cancelSearchRequests() {
		// Reaches only requests queued with a task id. Directly executed calls such as getStatus,
		// getItemURL and the file downloads are not affected.
		cancel(searchTasks);
	}


}
