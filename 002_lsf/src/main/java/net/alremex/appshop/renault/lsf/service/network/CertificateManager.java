/*
 * On the first init call, takes the X509TrustManager from a default-algorithm TrustManagerFactory
 * and builds a TLS socket factory around it. init is synchronized and returns early once the
 * factory exists, so later calls keep the first result. Both getters return null until init has
 * run.
 */
package net.alremex.appshop.renault.lsf.service.network;

import com.google.inject.Singleton;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS settings of the HTTP clients: the JVM's trust store, built once by init.
 */
@Singleton
public class CertificateManager {

	private X509TrustManager customTrustManager;

	private SSLSocketFactory customSSLContext;

	public synchronized void init() throws GeneralSecurityException {
		if (customSSLContext != null) {
			return;
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the JVM's default trust material.
		tmf.init((KeyStore) null);
		// If several X509TrustManagers come back, the last one is kept.
		for (TrustManager trustManager : tmf.getTrustManagers()) {
			if (trustManager instanceof X509TrustManager) {
				customTrustManager = (X509TrustManager) trustManager;
			}
		}
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, new TrustManager[] { customTrustManager }, null);
		customSSLContext = sslContext.getSocketFactory();
	}

	public SSLSocketFactory getCustomSSLContext() {
		return customSSLContext;
	}

	public X509TrustManager getCustomTrustManager() {
		return customTrustManager;
	}
}
