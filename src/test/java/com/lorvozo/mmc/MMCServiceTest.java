/*
 * Tests MMCService against a ContentServer started fresh for every test. The listener is a dynamic
 * Proxy for MMCServiceListener that records each callback's method name and first argument in
 * heard. This captures every callback in one queue without implementing each method. heard(name)
 * pops the next record and checks that the expected callback produced it. Most tests use
 * assertSame to confirm that the object a service call returns is the one later delivered to its
 * callback. Setting the hold latch blocks the delivering thread, so a test can build up queued
 * requests and then cancel them.
 */
package com.lorvozo.mmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorvozo.mmc.net.MMCService;
import com.lorvozo.mmc.net.MMCServiceListener;
import com.lorvozo.mmc.net.data.Item;
import com.lorvozo.mmc.net.data.Items;
import com.lorvozo.mmc.net.data.NavigationRule;
import com.lorvozo.mmc.net.endpoint.ChangePinResponse;
import com.lorvozo.mmc.net.endpoint.DoPurchaseResponse;
import com.lorvozo.mmc.net.endpoint.GetImageResponse;
import com.lorvozo.mmc.net.endpoint.GetItemPageResponse;
import com.lorvozo.mmc.net.endpoint.GetItemURLResponse;
import com.lorvozo.mmc.net.endpoint.GetPurchaseOptionsResponse;
import com.lorvozo.mmc.net.endpoint.GetStatusResponse;
import com.lorvozo.mmc.net.endpoint.SearchResponse;
import com.lorvozo.mmc.net.endpoint.VerifyPinResponse;
import com.lorvozo.mmc.net.engine.MMCConstants;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.mmc.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class MMCServiceTest {

	/**
	 * The first four bytes every image answer must start with.
	 */
	private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

	/**
	 * Each entry is {callback method name, response}, taken in first-in, first-out order.
	 */
	private final BlockingQueue<Object[]> heard = new LinkedBlockingQueue<Object[]>();
	/** While set, each callback waits for it, holding the thread that delivered it. */
	private volatile CountDownLatch hold;
	private ContentServer server;
	private MMCService service;

	@Before
	public void start() throws Exception {
		server = new ContentServer();
		server.start();
		MMCServiceListener listener = (MMCServiceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {MMCServiceListener.class}, (proxy, method, args) -> {
					// The record is queued before any wait on hold, so heard sees a callback even
					// while its thread stays blocked.
					heard.add(new Object[] {method.getName(), args[0]});
					if (hold != null) {
						hold.await();
					}
					return null;
				});
		// Built after the server starts so that its host and port are known.
		service = new MMCService(RuntimeEnvironment.getApplication(), listener, "/bwb:catalog/mod", server.getHost(), server.getPort());
	}

	@After
	public void stop() {
		service.destroy();
		server.stop();
	}

	/** The response of the next callback, which must be the one named. */
	@SuppressWarnings("unchecked")
	private <T> T heard(String callback) throws InterruptedException {
		Object[] next = heard.poll(10, TimeUnit.SECONDS);
		// On a 10 s timeout the assertion reports "nothing" as the callback name, instead of
		// failing on a null record.
		assertEquals(callback, next == null ? "nothing" : next[0]);
		return (T) next[1];
	}

	private Items firstResult(SearchResponse search) throws InterruptedException {
		// The search response must be the very next callback and the same object the call
		// returned.
		assertSame(search, heard("searchPerformed"));
		return search.getResults().getResult(0);
	}

	@Test
	public void statusOpensASession() throws Exception {
		GetStatusResponse status = service.getStatus("1.0");
		assertSame(status, heard("getStatusPerformed"));
		assertTrue(status.isSuccessful());
		assertEquals("s1", status.getSessionInfo().getSessionID());
		assertTrue(status.getSessionInfo().getAdultInfo().isPinSet());
		// The session id, PIN flag and maxItems value all come from the server's fixed data.
		assertEquals("20", status.getClientConfigParam("maxItems"));
	}

	@Test
	public void catalogueSearchAndChildren() throws Exception {
		Items artists = firstResult(service.searchChildren(service.getRootItemAt(0)));
		// The first root item's children are the artists, in this order.
		assertEquals(Arrays.asList("I Neri", "Sole blu"), Arrays.asList(artists.getItem(0).getName(), artists.getItem(1).getName()));
		Items albums = firstResult(service.searchChildren(artists.getItem(1)));
		assertEquals("Onde", albums.getItem(0).getName());
		assertEquals(MMCConstants.TYPE_ALBUM, albums.getItem(0).getType());
		Items tracks = firstResult(service.search(3, "L%", MMCConstants.TYPE_TRACK, "itemName"));
		assertEquals("Luna piena", tracks.getItem(0).getName());
		service.search("/bwb:catalog/mod/element(*,bwb:item)", "0", 1, 1, null, "it");
		SearchResponse second = heard("searchPerformed");
		assertEquals("Sole blu", second.getResults().getResult(0).getItem(0).getName());
		// countItems answers through its own countItemsPerformed callback, even though it returns
		// a SearchResponse; the server holds four tracks.
		SearchResponse count = service.countItems(MMCConstants.TYPE_TRACK);
		assertSame(count, heard("countItemsPerformed"));
		assertEquals(4, count.getResults().getCount());
	}

	@Test
	public void navigationRuleListsValuesThenTaggedItems() throws Exception {
		NavigationRule rule = new NavigationRule();
		rule.setRootPath("//bwb:catalog/mod");
		rule.setNavigationMode(NavigationRule.NAVIGATE_BY_ID);
		// The rule navigates by id from the given root path and filters on genre at level 0.
		rule.addFilter("genre", 0);
		// The first level lists genre values as property-instance items, and item 1 is "pop".
		Items genres = firstResult(service.searchChildrenWithNavigationRule(service.getRootItem(rule)));
		assertEquals("pop", genres.getItem(1).getName());
		assertTrue(genres.getItem(1).isPropertyInstanceItem());
		// The children of a value item are the items tagged with it; for "pop" that is the single
		// artist a2.
		Items popArtists = firstResult(service.searchChildrenWithNavigationRule(genres.getItem(1)));
		assertEquals(1, popArtists.getItemCount());
		assertEquals("a2", popArtists.getItem(0).getId());
	}

	@Test
	public void searchSurroundJumpsFromTheItemWithoutALimit() throws Exception {
		Item sole = firstResult(service.searchChildren(service.getRootItemAt(0))).getItem(1);
		Item onde = firstResult(service.searchChildren(sole)).getItem(0);
		Items tracks = firstResult(service.searchChildren(onde));
		Item mare = tracks.getItem(0);
		Items after = firstResult(service.searchSurround(mare, 1, 0));
		// The result holds exactly one track, the one after the album's first track.
		assertEquals(1, after.getItemCount());
		assertEquals("Vento", after.getItem(0).getName());
	}

	@Test
	public void itemPage() throws Exception {
		GetItemPageResponse page = service.getItemPage("t2");
		assertSame(page, heard("getItemPagePerformed"));
		Item item = page.getItem();
		assertEquals("Luna piena", item.getName());
		assertEquals("/bwb:catalog/mod/neri/notte/luna", item.getXpath());
		assertEquals("0.99", item.getProperty("price").getValue());
		assertEquals("t2-cover", item.getImage("cover").getId());
		assertEquals("itemid=t2&itemtype=bwb:musicTrack", item.getAction("getPurchaseOptions").getQueryString());
		// An unknown id still answers through getItemPagePerformed, with isSuccessful false and an
		// error name, not through a failure callback.
		GetItemPageResponse missing = service.getItemPage("x9");
		assertSame(missing, heard("getItemPagePerformed"));
		assertFalse(missing.isSuccessful());
		assertEquals("unknownItem", missing.getErrorName());
	}

	@Test
	public void imageComesAsPngAndFromTheCacheOnceSaved() throws Exception {
		String cache = RuntimeEnvironment.getApplication().getCacheDir().getPath();
		// With a cache directory given, the image is saved there under its id, and "tag" is handed
		// back as the response's data object.
		GetImageResponse image = service.getImage("t1", "t1-cover", "cover", cache, "tag");
		assertSame(image, heard("getImagePerformed"));
		assertEquals("tag", image.getDataObject());
		assertArrayEquals(PNG, Arrays.copyOf(image.getData(), 4));
		assertTrue(new File(cache, "t1-cover").exists());
		// An image name the item lacks answers through getImageFailed with the returned response.
		assertSame(service.getImage("t1", "poster"), heard("getImageFailed"));
		// With the server stopped, the next answer can only come from the saved file, and its
		// bytes must equal the first download.
		server.stop();
		GetImageResponse cached = service.getImage("t1", "t1-cover", "cover", cache, null);
		assertSame(cached, heard("getImagePerformed"));
		assertArrayEquals(image.getData(), cached.getData());
	}

	@Test
	public void playbackUrlForFreeItemsAndOptionsForPaidOnes() throws Exception {
		GetItemURLResponse free = service.getItemURL("t1", MMCConstants.TYPE_TRACK);
		assertSame(free, heard("getItemURLPerformed"));
		// A free track gets a playback URL built from the server's host and port.
		assertEquals("http://" + server.getHost() + ":" + server.getPort() + "/mtv/media/t1", free.getUrl());
		// The query-string form reaches a paid track, which returns no URL and offers the purchase
		// option buy-t2 instead.
		GetItemURLResponse paying = service.getItemURL("itemid=t2&itemtype=bwb:musicTrack");
		assertSame(paying, heard("getItemURLPerformed"));
		assertNull(paying.getUrl());
		assertEquals("buy-t2", paying.getOption(0).getID());
		// An unknown session id in the request comes back as the error name unknownSession.
		GetItemURLResponse noSession = service.getItemURL("t1", null, "s7");
		assertSame(noSession, heard("getItemURLPerformed"));
		assertEquals("unknownSession", noSession.getErrorName());
	}

	@Test
	public void purchaseAnswersUnpaidUntilTheTestMarksItPaid() throws Exception {
		GetPurchaseOptionsResponse options = service.getPurchaseOptions("t2", MMCConstants.TYPE_TRACK);
		assertSame(options, heard("getPurchaseOptionsPerformed"));
		assertEquals(1, options.getOptionCount());
		assertEquals("0.99 EUR", options.getOption(0).getInfo());
		assertNull(options.getUrl());
		DoPurchaseResponse purchase = service.doPurchase(options.getOption(0).getID(), "t2");
		assertSame(purchase, heard("doPurchasePerformed"));
		// The server keeps the purchase unpaid until markPaid, so the first attempt fails with
		// "unpaid".
		assertFalse(purchase.isSuccessful());
		assertEquals("unpaid", purchase.getErrorName());

		server.markPaid("t2");
		purchase = service.doPurchase(options.getOption(0).getID(), "t2");
		assertSame(purchase, heard("doPurchasePerformed"));
		assertTrue(purchase.isSuccessful());
		assertTrue(purchase.getUrl().endsWith("/mtv/media/t2"));
		// Once paid, both the purchase and a fresh options request report isFCS.
		assertTrue(purchase.isFCS());
		options = service.getPurchaseOptions("t2", MMCConstants.TYPE_TRACK);
		assertSame(options, heard("getPurchaseOptionsPerformed"));
		assertTrue(options.isFCS());
	}

	@Test
	public void pinVerifyAndChange() throws Exception {
		VerifyPinResponse wrong = service.verifyPin("0000", null);
		assertSame(wrong, heard("verifyPinPerformed"));
		assertEquals("wrongPin", wrong.getErrorName());
		// A confirmation that differs from the new PIN makes the change fail and leaves 1234 in
		// place, which the next call still needs.
		ChangePinResponse mismatch = service.changePin("1234", "4321", null, "4322");
		assertSame(mismatch, heard("changePinPerformed"));
		assertFalse(mismatch.isSuccessful());
		ChangePinResponse change = service.changePin("1234", "4321", null, "4321");
		assertSame(change, heard("changePinPerformed"));
		assertTrue(change.isSuccessful());
		VerifyPinResponse changed = service.verifyPin("4321", null);
		assertSame(changed, heard("verifyPinPerformed"));
		assertTrue(changed.isSuccessful());
		// The server keeps the changed PIN for the rest of the test, so the old one is now
		// rejected.
		VerifyPinResponse old = service.verifyPin("1234", null);
		assertSame(old, heard("verifyPinPerformed"));
		assertFalse(old.isSuccessful());
	}

	@Test
	public void cancelDropsTheQueuedSearchesAndImages() throws Exception {
		// From here each callback blocks its delivering thread until countDown, so later requests
		// stay queued.
		hold = new CountDownLatch(1);
		service.getStatus("1.0");
		heard("getStatusPerformed");
		service.searchChildren(service.getRootItemAt(0));
		service.search("/bwb:catalog/mod/element(*,bwb:item)", 0, 0);
		GetItemPageResponse page = service.getItemPage("a1");
		for (int i = 0; i < 3; i++) {
			service.getImage("a1", "cover");
			heard("getImagePerformed");
		}
		service.getImage("a2", "cover");
		// Cancelling now drops the two searches and the a2 image, which are still queued.
		service.cancelSearchRequests();
		service.cancelGetImageRequests();
		GetImageResponse after = service.getImage("b1", "cover");
		// Only two callbacks may follow: the item page queued before the cancel and the image
		// requested after it. Their order is not fixed, so they are compared as a set, and a
		// further 1 s poll must find nothing.
		hold.countDown();
		Set<Object> next = new HashSet<Object>();
		for (int i = 0; i < 2; i++) {
			next.add(heard.poll(10, TimeUnit.SECONDS)[1]);
		}
		assertEquals(new HashSet<Object>(Arrays.asList(page, after)), next);
		assertNull(heard.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void updateItemsAndDownloadAreSent() throws Exception {
		// The change to year is checked through a fresh item page rather than the update's own
		// response.
		service.updateItems(null, "b2", "year", "2006");
		heard("updateItemsPerformed");
		GetItemPageResponse page = service.getItemPage("b2");
		assertSame(page, heard("getItemPagePerformed"));
		assertEquals("2006", page.getItem().getProperty("year").getValue());
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download/a1.png");
		// The server's image action is downloaded into a file under the cache's download
		// directory, and the file must start with the image bytes.
		service.downloadAndSave("http://" + server.getHost() + ":" + server.getPort() + "/mtv/actions/getImage?itemid=a1", file.getPath());
		heard("downloadAndSaveItemPerformed");
		assertArrayEquals(PNG, Arrays.copyOf(Files.readAllBytes(file.toPath()), 4));
	}
}
