/*
 * Walks LSClient through a whole session against a PushServer: open a connection, subscribe two
 * MERGE items and two tables, wait for updates, lower the bandwidth, send a message, then
 * unsubscribe and close. Each phase has its own CountDownLatch, counted down from listener
 * callbacks on the client's threads. The test thread awaits each latch for at most ten seconds, so
 * the phases run strictly in order. One HandyTableListener serves both the sessions and messages
 * tables and tells them apart by item name. The server is stopped in finally even when an
 * assertion fails.
 */
package com.soldanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soldanor.ls_client.ConnectionConstraints;
import com.soldanor.ls_client.ConnectionInfo;
import com.soldanor.ls_client.ConnectionListener;
import com.soldanor.ls_client.ExtendedTableInfo;
import com.soldanor.ls_client.ExtendedTableListener;
import com.soldanor.ls_client.HandyTableListener;
import com.soldanor.ls_client.LSClient;
import com.soldanor.ls_client.PushServerException;
import com.soldanor.ls_client.SubscribedTableKey;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import standin.push.PushServer;

/**
 * The push client against the stand-in push server: connect, subscribe items, some updates,
 * change the bandwidth, send a message, unsubscribe, close.
 */
public class PushClientExample {

	@Test
	public void example() throws Exception {
		PushServer server = new PushServer(200);
		try {
			ConnectionInfo info = new ConnectionInfo();
			info.pushServerUrl = server.getUrl();
			info.user = "esempio";
			// There is one latch per phase, and updates needs six item updates in any mix from
			// item1 and item2 before the constraints are touched.
			final CountDownLatch updates = new CountDownLatch(6), bandwidth = new CountDownLatch(1),
					message = new CountDownLatch(1), closed = new CountDownLatch(1);

			LSClient client = new LSClient();
			client.openConnection(info, new ConnectionListener() {
				public void onSessionStarted(boolean isPolling) {
					System.out.println("connected, " + (isPolling ? "polling" : "streaming"));
				}
				public void onNewBytes(long bytes) {
				}
				public void onDataError(PushServerException e) {
					System.out.println("data error: " + e.getMessage());
				}
				public void onEnd(int cause) {
					System.out.println("ended by the server: " + cause);
				}
				public void onFailure(Exception e) {
					System.out.println("failure: " + e);
				}
				public void onClose() {
					System.out.println("closed");
					// This is the only place closed is released, so the last await shows that
					// closeConnection reached onClose.
					closed.countDown();
				}
			});

			// The returned keys are kept only to unsubscribe these two items at the end.
			SubscribedTableKey[] items = client.subscribeItems(new ExtendedTableInfo(new String[] { "item1", "item2" },
					"MERGE", new String[] { "name", "value", "time" }, true), new ExtendedTableListener() {
				public void onUpdate(int itemPos, String itemName, HashMap values) {
					System.out.println("update of " + itemName + ": " + values);
					updates.countDown();
				}
				public void onSnapshotEnd(int itemPos, String itemName) {
				}
				public void onRawUpdatesLost(int itemPos, String itemName, int lostUpdates) {
				}
				public void onUnsubscr(int itemPos, String itemName) {
					System.out.println("unsubscribed " + itemName);
				}
			});
			// One listener is shared by both tables below, so it branches on the item name instead
			// of the position.
			HandyTableListener rows = new HandyTableListener() {
				public void onUpdate(int itemPos, String itemName, String[] oldValues, String[] values) {
					if (itemName.equals("messages")) {
						System.out.println("message on the server: " + values[0] + " from " + values[1]);
						message.countDown();
					} else if (oldValues != null && !values[3].equals(oldValues[3])) {
						System.out.println("session " + values[0] + " now limited to " + values[3] + " kbit/s");
						bandwidth.countDown();
					}
				}
				public void onSnapshotEnd(int itemPos, String itemName) {
				}
				public void onRawUpdatesLost(int itemPos, String itemName, int lostUpdates) {
				}
				public void onUnsubscr(int itemPos, String itemName) {
				}
			};
			// The COMMAND sessions table has one row per session with its current bandwidth, which
			// is how the constraint change becomes visible to the client.
			client.subscribeTable(new ExtendedTableInfo(new String[] { "sessions" }, "COMMAND",
					new String[] { "key", "command", "user", "bandwidth" }, true), rows, true);
			// The DISTINCT messages table reports each message the server receives, together with
			// its user.
			client.subscribeTable(new ExtendedTableInfo(new String[] { "messages" }, "DISTINCT",
					new String[] { "message", "user" }, false), rows, false);
			assertTrue(updates.await(10, TimeUnit.SECONDS));

			ConnectionConstraints constraints = new ConnectionConstraints();
			// The bandwidth latch fires only once the sessions row shows a value different from
			// its previous one.
			constraints.maxBandwidth = new Double(20);
			client.changeConstraints(constraints);
			assertTrue(bandwidth.await(10, TimeUnit.SECONDS));

			client.sendMessage("Ciao a tutti");
			assertTrue(message.await(10, TimeUnit.SECONDS));
			// getMessages holds what the server received, and the first entry must be the text
			// just sent, so this server instance must have had no earlier message.
			assertEquals("Ciao a tutti", server.getMessages().get(0));

			// Only the two item subscriptions are released here; the sessions and messages tables
			// stay subscribed until closeConnection ends the session.
			client.unsubscribeTables(items);
			client.closeConnection();
			assertTrue(closed.await(10, TimeUnit.SECONDS));
		} finally {
			server.stop();
		}
	}
}
