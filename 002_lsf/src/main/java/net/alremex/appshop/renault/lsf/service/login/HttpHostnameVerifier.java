/*
 * A hostname verifier whose verify returns true for every hostname and session.
 */
package net.alremex.appshop.renault.lsf.service.login;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class HttpHostnameVerifier implements HostnameVerifier {

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
