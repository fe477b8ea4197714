/*
 * Starts a ContentServer on a local port and walks its catalogue through MMCService, printing each
 * answer. Each service call returns straight away, and its response arrives later on the listener,
 * which pushes it onto the answers queue. await takes the next response from that queue. Only one
 * request is in flight at a time, so each await belongs to the call just before it. The walk runs
 * status, three levels of children, item page, image, playback URL, purchase options, purchase and
 * PIN. Each step uses data from the previous answer.
 */
package com.lorvozo.mmc;

import com.lorvozo.mmc.net.MMCService;
import com.lorvozo.mmc.net.MMCServiceListenerAdapter;
import com.lorvozo.mmc.net.data.Item;
import com.lorvozo.mmc.net.data.Items;
import com.lorvozo.mmc.net.endpoint.DoPurchaseResponse;
import com.lorvozo.mmc.net.endpoint.GetImageResponse;
import com.lorvozo.mmc.net.endpoint.GetItemPageResponse;
import com.lorvozo.mmc.net.endpoint.GetItemURLResponse;
import com.lorvozo.mmc.net.endpoint.GetPurchaseOptionsResponse;
import com.lorvozo.mmc.net.endpoint.GetStatusResponse;
import com.lorvozo.mmc.net.endpoint.SearchResponse;
import com.lorvozo.mmc.net.endpoint.VerifyPinResponse;
import com.lorvozo.mmc.net.engine.AbstractResponse;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.mmc.ContentServer;

/** Browses the stand-in content server's catalogue as a caller of MMCService would, printing each answer. */
@RunWith(RobolectricTestRunner.class)
public class MMCExample {

	/**
	 * Unbounded and thread-safe, because the listener may add to it from a thread other than the
	 * test thread.
	 */
	private final BlockingQueue<AbstractResponse> answers = new LinkedBlockingQueue<AbstractResponse>();

	/**
	 * Only these eight callbacks queue their response, and they cover every request this example
	 * sends.
	 */
	private final MMCServiceListenerAdapter listener = new MMCServiceListenerAdapter() {
		public void getStatusPerformed(GetStatusResponse r) { answers.add(r); }
		public void searchPerformed(SearchResponse r) { answers.add(r); }
		public void getItemPagePerformed(GetItemPageResponse r) { answers.add(r); }
		public void getImagePerformed(GetImageResponse r) { answers.add(r); }
		public void getItemURLPerformed(GetItemURLResponse r) { answers.add(r); }
		public void getPurchaseOptionsPerformed(GetPurchaseOptionsResponse r) { answers.add(r); }
		public void doPurchasePerformed(DoPurchaseResponse r) { answers.add(r); }
		public void verifyPinPerformed(VerifyPinResponse r) { answers.add(r); }
	};

	@SuppressWarnings("unchecked")
	private <T extends AbstractResponse> T await() throws InterruptedException {
		// Waits up to 10 s and returns null on a timeout, so the next dereference fails. The
		// caller's type argument picks the type, and a mismatch fails with ClassCastException at
		// the assignment.
		return (T) answers.poll(10, TimeUnit.SECONDS);
	}

	private static String names(Items items) {
		StringBuilder sb = new StringBuilder();
		for (Item item : items) {
			// The separator depends on whether anything has been appended yet, giving "name
			// (type), name (type)", or an empty string when there are no items.
			sb.append(sb.length() == 0 ? "" : ", ").append(item.getName()).append(" (").append(item.getType()).append(')');
		}
		return sb.toString();
	}

	@Test
	public void browseAndBuy() throws Exception {
		ContentServer server = new ContentServer();
		server.start();
		// The root path and the server's host and port tell the service where its requests go.
		MMCService service = new MMCService(RuntimeEnvironment.getApplication(), listener, "/bwb:catalog/mod", server.getHost(), server.getPort());
		try {
			service.getStatus("1.0");
			GetStatusResponse status = await();
			System.out.println("status: session " + status.getSessionInfo().getSessionID() + ", maxItems " + status.getClientConfigParam("maxItems"));

			// The children of the first root item are taken as artists; the first artist's first
			// album then leads to its tracks.
			service.searchChildren(service.getRootItemAt(0));
			Items artists = this.<SearchResponse>await().getResults().getResult(0);
			System.out.println("artists: " + names(artists));
			service.searchChildren(artists.getItem(0));
			Item album = this.<SearchResponse>await().getResults().getResult(0).getItem(0);
			service.searchChildren(album);
			Items tracks = this.<SearchResponse>await().getResults().getResult(0);
			System.out.println(album.getName() + ": " + names(tracks));

			service.getItemPage(tracks.getItem(0).getId());
			Item track = this.<GetItemPageResponse>await().getItem();
			System.out.println("page: " + track.getName() + " " + track.getXpath() + ", price " + track.getProperty("price").getValue());
			service.getImage(track.getId(), track.getImage(0).getName());
			System.out.println("image: " + this.<GetImageResponse>await().getData().length + " bytes of PNG");

			// The playback URL is requested through the query string of the track's own getItemURL
			// action, not by id and type.
			service.getItemURL(track.getAction("getItemURL").getQueryString());
			GetItemURLResponse url = await();
			System.out.println("url: " + url.getUrl() + ", options " + url.getOptionCount());
			service.getPurchaseOptions(track.getId(), track.getType());
			GetPurchaseOptionsResponse options = await();
			System.out.println("option: " + options.getOption(0).getText() + ", " + options.getOption(0).getInfo());
			service.doPurchase(options.getOption(0).getID(), track.getId());
			DoPurchaseResponse purchase = await();
			System.out.println("purchase: successful " + purchase.isSuccessful() + ", " + purchase.getErrorName());

			service.verifyPin("1234", null);
			System.out.println("PIN 1234 verified: " + this.<VerifyPinResponse>await().isSuccessful());
		} finally {
			service.destroy();
			server.stop();
		}
	}
}
