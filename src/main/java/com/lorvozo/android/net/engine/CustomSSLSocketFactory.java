/*
 * Builds an Apache HttpClient SSL socket factory whose TLS context uses one custom trust manager.
 * That manager first runs the platform trust check against the given key store. It then walks the
 * server chain from the leaf's issuer up to the top-most issuer it can find, and accepts only if
 * that issuer equals the issuer of the certificate stored under the given alias.
 * newSslSocketFactory loads a BKS store from a stream, builds the factory and sets the
 * browser-compatible hostname verifier; both createSocket methods draw sockets from the same
 * context.
 */
package com.lorvozo.android.net.engine;

import com.lorvozo.android.util.L;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class CustomSSLSocketFactory extends SSLSocketFactory {
	
	final KeyStore appKeyStore;
	final CertPathValidator validator;
	final CertificateFactory factory;
	final PKIXParameters params;
	/**
	 * Created during field initialisation, before the constructor body runs; it is not usable
	 * until the init call at the end of the constructor.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");
	Enumeration<String> enumeration;

	public CustomSSLSocketFactory(KeyStore truststore, final String alias) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException, CertificateException, InvalidAlgorithmParameterException {
		super(truststore);
		this.appKeyStore=truststore;

		validator = CertPathValidator.getInstance("PKIX");
		factory = CertificateFactory.getInstance("X509");
		params = new PKIXParameters(truststore);
		params.setRevocationEnabled(false);

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(truststore);
		X509TrustManager storeTrustManager = null;
		// Keeps the first X509TrustManager the factory returns for the store.
		for (TrustManager candidate : tmf.getTrustManagers()) {
			if (candidate instanceof X509TrustManager) {
				storeTrustManager = (X509TrustManager) candidate;
				break;
			}
		}
		if (storeTrustManager == null) {
			throw new KeyStoreException("No X509TrustManager available");
		}
		// Copied into a final local so the anonymous trust manager below can capture it.
		final X509TrustManager keyStoreTrustManager = storeTrustManager;

		TrustManager tm = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				try {
					// Any failure here, or anywhere below, reaches the catch and leaves as a bare
					// CertificateException.
					keyStoreTrustManager.checkServerTrusted(chain, authType);
					factory.generateCertPath(Arrays.asList(chain));

					// walk up the chain to the top-most issuer
					boolean issuerNotFound = false;
					X509Certificate c = chain[0];
					X500Principal issuerServer = c.getIssuerX500Principal();

					// Each pass looks for the certificate whose subject is the current issuer and
					// moves to that certificate's issuer. Example: leaf issued by I1, I1 issued by
					// R, R self-signed: I1 becomes R, then R matches itself and the walk stops at
					// R. Without R in the chain, no certificate matches on the second pass and the
					// walk also ends at R.
					while(!issuerNotFound){
						int j = 0;
						boolean issuerMatched = false;
						while(!issuerMatched && j < chain.length){
							X509Certificate c1 = chain[j];
							if(issuerServer.equals(c1.getSubjectX500Principal())){
								issuerServer = c1.getIssuerX500Principal();
								issuerMatched = true;
								// a self-signed certificate ends the chain
								if(issuerServer.equals(c1.getSubjectX500Principal())){
									issuerNotFound = true;
								}
							}
							else{
								j++;
							}
						}
						// j reaches chain.length only when no certificate in the chain matched in
						// this pass.
						if(j == chain.length){
							issuerNotFound = true;
							L.I(" ISSUER NOT FOND "+issuerServer);
						}
					}

					boolean valid = false;
					// KeyStore.getCertificate returns null for an unknown alias, so the next line
					// throws, and the catch turns that into a rejection.
					X509Certificate certT = (X509Certificate)appKeyStore.getCertificate(alias);
					X500Principal issuer = certT.getIssuerX500Principal();
					X500Principal subject = certT.getSubjectX500Principal();
					L.I(issuer.getName());
					L.I(subject.getName());

					// Example: if the alias holds a self-signed root R, its issuer is R, so only
					// chains whose walk ends at R pass.
					if(issuerServer.equals(issuer)){
						valid = true;
					}

					if(!valid){
						throw new CertificateException();
					}
				} catch (Throwable e) {
					L.I(" ERROR "+e.toString());
					throw new CertificateException();
				}
			}
		};
		// No key managers are given, so no client certificate is offered; null selects the default
		// random source.
		sslContext.init(null, new TrustManager[] { tm }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
		// Wraps an already connected socket and then checks the host name; the verifier throws
		// IOException on a mismatch.
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException {
		// Returns an unconnected socket; this method makes no host name check itself.
		return sslContext.getSocketFactory().createSocket();
	}	


	public static CustomSSLSocketFactory newSslSocketFactory(InputStream in, String alias, String password) {
		try {
			KeyStore trusted = KeyStore.getInstance("BKS");
			try {
				// The stream is closed even when loading fails, for example on a wrong password.
				trusted.load(in, password.toCharArray());
			} finally {
				in.close();
			}
			CustomSSLSocketFactory sf=new CustomSSLSocketFactory(trusted, alias);
			sf.setHostnameVerifier(BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			return sf;
		} catch (Throwable t) {
			// Every failure, including a null password, is rethrown as an AssertionError carrying
			// the cause.
			throw new AssertionError(t);
		}
	}
}
