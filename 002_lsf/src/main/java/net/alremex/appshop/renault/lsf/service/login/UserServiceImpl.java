/*
 * Runs the three RNETClient login steps in order and returns true only if all of them succeed. A
 * LoginException is rethrown, and any other exception is logged and yields false. The keystore is
 * reloaded afterwards in every case, and errors from that reload are only logged.
 */
package net.alremex.appshop.renault.lsf.service.login;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.exception.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserServiceImpl {

	private static final Logger LOG = LoggerFactory.getLogger(UserServiceImpl.class);

	@Inject
	RNETClient rnetClient;

	public boolean login() throws LoginException {

		boolean isLogged = false;

		try {
			rnetClient.windowsMyKeystoreInit();
			rnetClient.initSslContextForAlias();
			rnetClient.checkLogin();

			// OK si aucune exception.
			LOG.info("Authentication RNET OK");
			isLogged = true;

		} catch (LoginException le) {
			LOG.error("Authentication RNET KO : " + le.getMessage());
			throw le;
		} catch (Exception e) {
			// Errors other than LoginException, such as keystore or network failures, are
			// swallowed here, so the caller sees false instead of an exception.
			LOG.error("Authentication RNET KO : " + e.getMessage());
		} finally {
			try {
				// Runs on success and on failure, including after a LoginException is rethrown.
				rnetClient.windowsMyKeystoreReInit();
			} catch (Exception e) {
				LOG.error("Error when we tried to reinit keyStore", e);
			}
		}

		return isLogged;
	}
}
