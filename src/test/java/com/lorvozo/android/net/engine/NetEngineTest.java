/*
 * Exercises the network engine through the Service subclass, whose notification handler records
 * each executed Response and each failure's Throwable. The download test sends a
 * FileDownloadHttpTask through enqueueTask, then checks the written file and the progress messages
 * posted to a main-looper Handler. The HTTPS test runs BaseHttpTasks with a socket factory built
 * from a trust store. It expects one success from the server whose certificate chains to that
 * store and one SSLException from the self-signed one. Tests wait on the recorded lists with
 * Idle.until before asserting.
 */
package com.lorvozo.android.net.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorvozo.android.Idle;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.net.ssl.SSLException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.tls.TlsServer;
import standin.update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class NetEngineTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Collects outcomes in arrival order so that tests can assert on them afterwards: executed
	 * holds responses and failed holds throwables.
	 */
	static class Service extends AbstractNetworkService {
		final List<Response> executed = new ArrayList<Response>();
		final List<Throwable> failed = new ArrayList<Throwable>();

		Service() {
			setNotificationHandler(new AbstractServiceNotificationsHandler() {
				@Override
				protected void taskExecuted(Response r) {
					executed.add(r);
				}

				@Override
				protected void taskFailed(Response r, Throwable t) {
					failed.add(t);
				}
			});
		}
	}

	@Test
	public void downloadsAFileWithProgressMessages() throws Exception {
		UpdateServer server = new UpdateServer();
		byte[] video = new byte[30000];
		new Random(3).nextBytes(video);
		server.publish("/media/giro.mp4", video);
		// Each progress message is stored as {arg1, arg2}; the last one must be {30000, 30000},
		// matching the 30000-byte payload.
		final List<int[]> progress = new ArrayList<int[]>();
		Handler progressHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == FileDownloadHttpTask.FILE_DOWNLOAD_PROGRESS_UPDATE)
					progress.add(new int[] { msg.arg1, msg.arg2 });
			}
		};
		final Service service = new Service();
		Request request = new Request();
		request.setUri(server.url("/media/giro.mp4"));
		// The media subfolder does not yet exist under the temporary root, so the byte comparison
		// below also shows that the task creates it.
		File file = new File(folder.getRoot(), "media/giro.mp4");
		service.enqueueTask(new FileDownloadHttpTask(request, file.getPath(), new Response(service), progressHandler));
		// Waits for either outcome, so a failed download ends the wait instead of leaving the test
		// hanging.
		Idle.until(() -> !service.executed.isEmpty() || !service.failed.isEmpty());
		server.stop();

		// Comparing the string form puts any recorded throwable into the assertion message.
		assertEquals("[]", service.failed.toString());
		assertArrayEquals(video, Files.readAllBytes(file.toPath()));
		// More than one message means updates arrived during the transfer and not only at its end.
		assertTrue(progress.size() > 1);
		assertArrayEquals(new int[] { 30000, 30000 }, progress.get(progress.size() - 1));
	}

	@Test
	public void httpsGoesThroughOnlyToAServerChainedToTheTrustStore() throws Exception {
		File dir = folder.getRoot();
		// Writes server.p12, self.p12 and trust.bks into dir; the two servers load different
		// keystores, and only the chained one is meant to pass trust.bks.
		TlsServer.makeCertificates(dir);
		TlsServer chained = new TlsServer(new File(dir, "server.p12"));
		TlsServer selfSigned = new TlsServer(new File(dir, "self.p12"));
		chained.publish("/profilo", "Mario".getBytes("UTF-8"));
		selfSigned.publish("/profilo", "Mario".getBytes("UTF-8"));
		Service service = new Service();

		get(service, chained.url("/profilo"), new File(dir, "trust.bks"));
		get(service, selfSigned.url("/profilo"), new File(dir, "trust.bks"));
		chained.stop();
		selfSigned.stop();

		assertEquals(1, service.executed.size());
		assertEquals("Mario", new String(service.executed.get(0).getData(), "UTF-8"));
		// The self-signed server is the one rejected; the message argument of the next assertion
		// prints the throwable if it has another type.
		assertEquals(1, service.failed.size());
		assertTrue(String.valueOf(service.failed.get(0)), service.failed.get(0) instanceof SSLException);
	}

	/**
	 * Builds an https request and runs the task directly on the calling thread rather than through
	 * enqueueTask, so the two requests in the test happen one after the other.
	 */
	private static void get(Service service, String url, File trustStore) throws Exception {
		Request request = new Request();
		request.setScheme("https");
		request.setUri(url);
		BaseHttpTask task = new BaseHttpTask(request, new Response(service));
		// The trust store file is opened here and handed to newSslSocketFactory together with "ca"
		// and TlsServer.PASSWORD, which the task then uses for its connection.
		task.setSocketFactory(CustomSSLSocketFactory.newSslSocketFactory(new FileInputStream(trustStore), "ca", TlsServer.PASSWORD));
		task.run();
		Idle.until(() -> true);
	}
}
