/*
 * Stand-in for an HTTPS server whose certificate chains to the application's own BKS trust store, as
 * CustomSSLSocketFactory expects. makeCertificates makes, with the JDK's keytool, a CA, a server key with
 * its chain to that CA, a self-signed server key that chains to nothing, and the BKS trust store holding
 * the CA under the alias "ca" (BKS needs the BouncyCastle provider registered, as on Android). Server
 * certificates name 127.0.0.1 and localhost, the name HttpClient's socket factory adaptor checks for it.
 * The server answers like UpdateServer, from what is published on it.
 */
package standin.tls;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import standin.update.UpdateServer;

public class TlsServer extends UpdateServer {

	public static final String PASSWORD = "standin";

	/** Serves HTTPS on 127.0.0.1 with the key under the alias "server" in the given PKCS12 store. */
	public TlsServer(File keyStore) throws Exception {
		super(https(keyStore), "https");
	}

	private static HttpsServer https(File keyStore) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(keyStore);
		keys.load(in, PASSWORD.toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		return server;
	}

	/** Writes server.p12 (chained to the CA), self.p12 (self-signed) and trust.bks (the CA) into dir. */
	public static void makeCertificates(File dir) throws Exception {
		keytool(dir, "-genkeypair", "-keyalg", "EC", "-alias", "ca", "-dname", "CN=Stand-in CA", "-ext", "bc:c", "-keystore", "ca.p12");
		keytool(dir, "-genkeypair", "-keyalg", "EC", "-alias", "server", "-dname", "CN=127.0.0.1", "-keystore", "server.p12");
		keytool(dir, "-certreq", "-alias", "server", "-keystore", "server.p12", "-file", "server.csr");
		keytool(dir, "-gencert", "-alias", "ca", "-keystore", "ca.p12", "-infile", "server.csr", "-outfile", "server.crt",
				"-ext", "san=ip:127.0.0.1,dns:localhost");
		keytool(dir, "-exportcert", "-alias", "ca", "-keystore", "ca.p12", "-file", "ca.crt");
		keytool(dir, "-importcert", "-alias", "ca", "-keystore", "server.p12", "-file", "ca.crt", "-noprompt");
		keytool(dir, "-importcert", "-alias", "server", "-keystore", "server.p12", "-file", "server.crt");
		keytool(dir, "-genkeypair", "-keyalg", "EC", "-alias", "server", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost",
				"-keystore", "self.p12");

		KeyStore trust = KeyStore.getInstance("BKS");
		trust.load(null, null);
		FileInputStream in = new FileInputStream(new File(dir, "ca.crt"));
		trust.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
		in.close();
		FileOutputStream out = new FileOutputStream(new File(dir, "trust.bks"));
		trust.store(out, PASSWORD.toCharArray());
		out.close();
	}

	private static void keytool(File dir, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		command.addAll(Arrays.asList(args));
		command.addAll(Arrays.asList("-storetype", "PKCS12", "-storepass", PASSWORD));
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "keytool.log")).start();
		if (process.waitFor() != 0)
			throw new IllegalStateException("keytool " + args[0] + " failed, see " + new File(dir, "keytool.log"));
	}
}
