/*
 * Tests ConnectionStateManager and the ConnectionHandler it connects through. The handler's items
 * registry links UpdateListeners to items and gets them subscribed once a session is open.
 * Connection status changes go to the status queue. Each Recorder keeps its own queue of formatted
 * updates, read with LSClientTest.next. Listeners are added and removed only between startTran and
 * endTran while holding the items lock, which the add and remove helpers do. The tests cover item
 * sharing, constraints changed while connecting, resubscription after a reconnect, bandwidth
 * measurement, and errors for unknown items and for new fields on RAW items.
 */
package com.soldanor.ls_proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soldanor.ls_client.ConnectionConstraints;
import com.soldanor.ls_client.ConnectionInfo;
import com.soldanor.ls_client.LSClientTest;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.push.PushServer;

public class ProxyTest {

	private PushServer server;
	/**
	 * One handler serves every test in the class, and its items and bwMonitor are used directly by
	 * the tests.
	 */
	private final ConnectionHandler handler = new ConnectionHandler(200);
	private final LinkedBlockingQueue<String> status = new LinkedBlockingQueue<>();
	private final ConnectionStateManager connections = new ConnectionStateManager(handler, new PushStatusListener() {
		public void onConnecting() {
			status.add("connecting");
		}
		public void onStreaming() {
			status.add("streaming");
		}
		public void onPolling() {
			status.add("polling");
		}
		public void onDisconnected() {
			status.add("disconnected");
		}
	});
	/**
	 * These tests need no reaction when a new connection is made.
	 */
	private final ConnectionStateManager.ConnectionListener newConnection = new ConnectionStateManager.ConnectionListener() {
		public void onNewConnection() {
		}
	};

	/** Records what an item listener gets, with the values of its own fields. */
	static class Recorder implements UpdateListener {
		/**
		 * Each recorder has its own queue, so listeners that share an item can be checked
		 * separately.
		 */
		final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
		final String[] fields;

		Recorder(String... fields) {
			this.fields = fields;
		}
		public void update(UpdateEvent event) {
			StringBuilder values = new StringBuilder("update");
			for (String field : fields) {
				// Field values are printed in the order given at construction, and a field not
				// received yet prints as null. For example, fields name and value can give "update
				// name=null value=3".
				values.append(' ').append(field).append('=').append(event.getValue(field));
			}
			events.add(values.toString());
		}
		public void onSnapshotEnd(Item item) {
			events.add("eos");
		}
		public void onException(Item item, PushException e) {
			events.add("exception " + e.getMessage());
		}
		public void onLostUpdates(Item item, int lostUpdates) {
			events.add("lost " + lostUpdates);
		}

		String next(String prefix) throws InterruptedException {
			return LSClientTest.next(events, prefix);
		}
	}

	@Before
	public void startServer() throws Exception {
		server = new PushServer(50);
	}

	@After
	public void stopServer() {
		connections.disconnect();
		server.stop();
	}

	private ConnectionInfo info() {
		ConnectionInfo info = new ConnectionInfo();
		info.pushServerUrl = server.getUrl();
		return info;
	}

	private void add(Recorder listener, Item item) {
		// Every change to items goes through startTran, the change and endTran, in that order,
		// while holding the items lock.
		synchronized (handler.items) {
			handler.items.startTran();
			handler.items.addListener(listener, item, listener.fields);
			handler.items.endTran();
		}
	}

	private void remove(Recorder listener, Item item) {
		synchronized (handler.items) {
			handler.items.startTran();
			handler.items.removeListener(listener, item, listener.fields);
			handler.items.endTran();
		}
	}

	@Test
	public void listenersShareAnItem() throws Exception {
		assertTrue(connections.connect(info(), newConnection));
		// connect has returned true, so both status lines are already queued and poll does not
		// need to wait.
		assertEquals(Arrays.asList("connecting", "streaming"), Arrays.asList(status.poll(), status.poll()));
		Item item = new Item("item1", Item.MERGE);
		Recorder value = new Recorder("value"), both = new Recorder("name", "value");
		add(value, item);
		value.next("update value=");
		// the second listener gets the state held at once, then its name once the item is
		// subscribed again with both fields
		add(both, new Item("item1", Item.MERGE));
		assertTrue(both.next("update").startsWith("update name=null value="));
		both.next("update name=Item 1 value=");
		value.next("update value=");
		// Both listeners are removed with the first Item object, although both was added with a
		// second, equal one, so the registry matches items by value.
		remove(value, item);
		remove(both, item);
		// The pause lets the unsubscription take effect; after clearing, 300 ms of silence shows
		// that no update reaches a removed listener.
		Thread.sleep(300);
		both.events.clear();
		assertNull(both.events.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void constraintsChangedWhileConnectingAreApplied() throws Exception {
		server.setHoldingStreams(true);
		final ConnectionInfo info = info();
		// Because the server holds streams, connect stays in its connecting phase for up to 1000
		// ms, so it runs on its own thread while the constraints change mid-connect.
		info.streamingTimeoutMillis = 1000;
		new Thread() {
			public void run() {
				try {
					connections.connect(info, newConnection);
				} catch (ConnectException e) {
					status.add("failed " + e.getMessage());
				}
			}
		}.start();
		assertEquals("connecting", status.poll(10, TimeUnit.SECONDS));
		// The constraints change 300 ms into the 1000 ms window, before polling is reported.
		Thread.sleep(300);
		ConnectionConstraints constraints = new ConnectionConstraints();
		constraints.maxBandwidth = new Double(12.5);
		connections.changeConnectionConstraints(constraints);
		assertEquals("polling", status.poll(10, TimeUnit.SECONDS));
		Recorder sessions = new Recorder("key", "command", "bandwidth");
		add(sessions, new Item("sessions", Item.COMMAND));
		// the constraints reach the server before or after the subscription: as its ADD or an UPDATE
		while (!sessions.next("update key=S2").endsWith("bandwidth=12.5")) {
		}
	}

	@Test
	public void reconnectionSubscribesTheItemsAgain() throws Exception {
		connections.connect(info(), newConnection);
		Recorder value = new Recorder("value");
		add(value, new Item("item2", Item.MERGE));
		value.next("update");
		connections.disconnect();
		// disconnect has already reported disconnected by the time it returns, because contains
		// does not wait.
		assertTrue(status.contains("disconnected"));
		connections.connect(info(), newConnection);
		// Updates queued before the reconnect are dropped, so the next one shows that item2 was
		// subscribed again without another add.
		value.events.clear();
		value.next("update value=");
	}

	@Test
	public void bandwidthIsMeasured() throws Exception {
		connections.connect(info(), newConnection);
		final LinkedBlockingQueue<BandwidthEvent> measures = new LinkedBlockingQueue<>();
		handler.bwMonitor.addListener(new BandwidthListener() {
			public void bwUpdate(BandwidthEvent event) {
				measures.add(event);
			}
		});
		add(new Recorder("name", "value", "time"), new Item("item3", Item.MERGE));
		for (;;) {
			BandwidthEvent event = measures.poll(10, TimeUnit.SECONDS);
			// Every measurement must report a connection, and the loop skips zero readings until
			// item3's traffic gives a positive bandwidth; ten seconds without an event ends the
			// test with an exception on the null event.
			assertTrue(event.isConnected());
			if (event.getBandwidth() > 0) {
				break;
			}
		}
	}

	@Test
	public void subscriptionErrorReachesTheListeners() throws Exception {
		connections.connect(info(), newConnection);
		Recorder listener = new Recorder("value");
		add(listener, new Item("nessuno", Item.MERGE));
		// The server's refusal of the unknown item reaches the listener through onException.
		assertEquals("exception Unknown item nessuno", listener.next("exception"));
	}

	@Test
	public void rawItemTakesNoNewFields() throws Exception {
		connections.connect(info(), newConnection);
		Recorder value = new Recorder("value"), name = new Recorder("name");
		add(value, new Item("item1", Item.RAW));
		add(name, new Item("item1", Item.RAW));
		// A RAW item already subscribed with value refuses a second listener that asks for name,
		// with RequestException code 2's message, and the first listener keeps receiving updates.
		assertEquals("exception " + new RequestException(2).getMessage(), name.next("exception"));
		value.next("update value=");
	}
}
