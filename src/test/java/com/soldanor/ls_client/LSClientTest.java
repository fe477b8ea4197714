/*
 * Tests LSClient against a fresh PushServer for every test. The tests cover streaming sessions,
 * subscriptions, bandwidth constraints, messages, request batching, fallback to polling, and the
 * errors for unknown items, double unsubscribes and server shutdown. One Recorder acts as both the
 * connection listener and the table listener and turns every callback into a line in the events
 * queue. Tests read that queue in order with next, which skips lines that do not match the wanted
 * prefix. The static next is also used by ProxyTest.
 */
package com.soldanor.ls_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.push.PushServer;

public class LSClientTest {

	private PushServer server;
	private final LSClient client = new LSClient();
	/**
	 * Callbacks fill this queue from the client's threads, and the test thread blocks on it until
	 * the event it wants arrives.
	 */
	private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

	/** Records the events of the connection and of its tables. */
	private final Recorder recorder = new Recorder();

	/**
	 * Every callback becomes one text line, so assertions compare plain strings. For example,
	 * onUpdate(1, [Item 1, 5]) gives "update 1 [Item 1, 5]". onNewBytes records nothing, so byte
	 * counts never appear in the queue.
	 */
	class Recorder implements ConnectionListener, SimpleTableListener {
		public void onSessionStarted(boolean isPolling) {
			events.add("started " + (isPolling ? "polling" : "streaming"));
		}
		public void onNewBytes(long bytes) {
		}
		public void onDataError(PushServerException e) {
			events.add("error " + e.getMessage());
		}
		public void onEnd(int cause) {
			events.add("end " + cause);
		}
		public void onFailure(Exception e) {
			events.add("failure " + e);
		}
		public void onClose() {
			events.add("close");
		}
		public void onUpdate(int itemPos, String[] values) {
			events.add("update " + itemPos + " " + Arrays.asList(values));
		}
		public void onSnapshotEnd(int itemPos) {
			events.add("eos " + itemPos);
		}
		public void onRawUpdatesLost(int itemPos, int lostUpdates) {
			events.add("lost " + itemPos);
		}
		public void onUnsubscr() {
			events.add("unsubscr");
		}
	}

	@Before
	public void startServer() throws Exception {
		server = new PushServer(50);
	}

	@After
	public void stopServer() {
		// The client is closed before the server stops, and this runs after every test, including
		// serverEndIsTold, where the server was already stopped.
		client.closeConnection();
		server.stop();
	}

	private ConnectionInfo info() {
		ConnectionInfo info = new ConnectionInfo();
		// Every test in this class connects with a trailing slash on the URL, unlike ProxyTest and
		// the example.
		info.pushServerUrl = server.getUrl() + "/";
		return info;
	}

	private String next(String prefix) throws InterruptedException {
		return next(events, prefix);
	}

	/** The next event that starts with prefix, skipping the others. */
	public static String next(BlockingQueue<String> events, String prefix) throws InterruptedException {
		for (;;) {
			// The ten-second limit applies to each poll, not to the whole search, so a run of
			// unmatched events keeps the search going; an empty poll fails with the wanted prefix
			// in the message.
			String event = events.poll(10, TimeUnit.SECONDS);
			if (event == null) {
				fail("no event " + prefix);
			}
			if (event.startsWith(prefix)) {
				return event;
			}
		}
	}

	@Test
	public void subscribesReceivesAcrossRebindsAndCloses() throws Exception {
		ConnectionInfo info = info();
		// contentLength is set only in this test, and the ten updates below must keep arriving
		// with the name still filled in.
		info.contentLength = 200;
		client.openConnection(info, recorder);
		assertEquals("started streaming", next("started"));
		// Items and fields are space-separated lists, and positions count from 1, so item1 reports
		// as update 1 and item2 as update 2.
		SubscribedTableKey key = client.subscribeTable(new SimpleTableInfo("item1 item2", "MERGE", "name value", true), recorder);
		// the name is sent once: later updates carry it as unchanged, filled in from the first
		for (int i = 0; i < 10; i++) {
			assertTrue(next("update 1").startsWith("update 1 [Item 1, "));
		}
		client.unsubscribeTable(key);
		next("unsubscr");
		client.closeConnection();
		next("close");
	}

	@Test
	public void changesTheBandwidth() throws Exception {
		client.openConnection(info(), recorder);
		client.subscribeTable(new SimpleTableInfo("sessions", "COMMAND", "key command user bandwidth", true), recorder);
		// This session first appears as an ADD row with key S1, a null user because info sets
		// none, and bandwidth unlimited.
		assertEquals("update 1 [S1, ADD, null, unlimited]", next("update"));
		ConnectionConstraints constraints = new ConnectionConstraints();
		constraints.maxBandwidth = new Double(12.5);
		client.changeConstraints(constraints);
		// The new limit comes back as an UPDATE of the same row, printed as sent, 12.5.
		assertEquals("update 1 [S1, UPDATE, null, 12.5]", next("update"));
	}

	@Test
	public void sendsAMessage() throws Exception {
		client.openConnection(info(), recorder);
		// The text mixes $, | and a non-ASCII letter, and it must reach the server unchanged.
		client.sendMessage("$1 | caffè");
		// The check follows sendMessage with no wait, so the test relies on the call returning
		// only after the server has stored the message.
		assertEquals(Arrays.asList("$1 | caffè"), server.getMessages());
		// Subscribing after the send still delivers that message as the first update of the
		// DISTINCT item, followed by its end of snapshot.
		client.subscribeTable(new SimpleTableInfo("messages", "DISTINCT", "message", true), recorder);
		assertEquals("update 1 [$1 | caffè]", next("update"));
		next("eos 1");
	}

	@Test
	public void batchedRequestsWaitForTheBatch() throws Exception {
		client.openConnection(info(), recorder);
		// With a batch size of 2, a subscription waits until a second request joins it, so the
		// first subscribe runs on its own thread.
		client.batchRequests(2);
		final LinkedBlockingQueue<Object> first = new LinkedBlockingQueue<>();
		new Thread() {
			public void run() {
				try {
					first.add(client.subscribeTable(new SimpleTableInfo("item1", "MERGE", "value", true), recorder));
				} catch (Exception e) {
					first.add(e);
				}
			}
		}.start();
		// 300 ms without a result shows that the first subscribe is still blocked; the second
		// subscribe completes the batch, and then both return keys.
		assertNull(first.poll(300, TimeUnit.MILLISECONDS));
		assertNotNull(client.subscribeTable(new SimpleTableInfo("item2", "MERGE", "value", true), recorder));
		assertTrue(first.poll(10, TimeUnit.SECONDS) instanceof SubscribedTableKey);
	}

	@Test
	public void streamSenseFallsBackToPollingAfterTheStreamingTimeout() throws Exception {
		server.setHoldingStreams(true);
		ConnectionInfo info = info();
		// The server holds streaming responses, so openConnection blocks until the 300 ms
		// streaming timeout passes and then opens a polling session; anything from 300 ms to just
		// under 3 s passes.
		info.streamingTimeoutMillis = 300;
		long start = System.currentTimeMillis();
		client.openConnection(info, recorder);
		long elapsed = System.currentTimeMillis() - start;
		assertTrue("" + elapsed, elapsed >= 300 && elapsed < 3000);
		assertEquals("started polling", next("started"));
		client.subscribeTable(new SimpleTableInfo("item3", "MERGE", "name", true), recorder);
		assertEquals("update 1 [Item 3]", next("update"));
	}

	@Test
	public void unknownItemIsRefused() throws Exception {
		client.openConnection(info(), recorder);
		try {
			client.subscribeTable(new SimpleTableInfo("item1 nessuno", "MERGE", "value", true), recorder);
			fail();
		} catch (PushUserException e) {
			// The whole subscription is refused with code 17, even though item1 on its own exists.
			assertEquals(17, e.getErrorCode());
		}
	}

	@Test
	public void secondUnsubscribeFindsNoTable() throws Exception {
		client.openConnection(info(), recorder);
		SubscribedTableKey key = client.subscribeTable(new SimpleTableInfo("item1", "MERGE", "value", true), recorder);
		client.unsubscribeTable(key);
		try {
			client.unsubscribeTable(key);
			fail();
		} catch (SubscrException e) {
			// The first unsubscribe uses up the key, and passing it again raises SubscrException
			// with the message Table not found.
			assertEquals("Table not found", e.getMessage());
		}
	}

	@Test
	public void serverEndIsTold() throws Exception {
		client.openConnection(info(), recorder);
		// Stopping the server under an open session is reported through onEnd with cause 1.
		server.stop();
		assertEquals("end 1", next("end"));
	}
}
