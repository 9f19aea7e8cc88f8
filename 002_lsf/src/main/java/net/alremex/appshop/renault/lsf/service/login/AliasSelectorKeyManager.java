/*
 * Wraps another X509KeyManager and changes only client alias selection. chooseClientAlias returns
 * the fixed alias whatever key types or issuers the server asks for. Every other lookup is
 * delegated to the wrapped manager, including the chain and private key for that alias.
 */
package net.alremex.appshop.renault.lsf.service.login;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Key manager that always presents the selected alias as the TLS client certificate.
 */
public class AliasSelectorKeyManager implements X509KeyManager {

	private final X509KeyManager sourceKeyManager;

	private final String alias;

	public AliasSelectorKeyManager(X509KeyManager keyManager, String alias) {
		this.sourceKeyManager = keyManager;
		this.alias = alias;
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		// No check against keyType, issuers or the wrapped store's aliases is made here.
		return alias;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return sourceKeyManager.chooseServerAlias(keyType, issuers, socket);
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		return sourceKeyManager.getCertificateChain(alias);
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return sourceKeyManager.getClientAliases(keyType, issuers);
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return sourceKeyManager.getServerAliases(keyType, issuers);
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return sourceKeyManager.getPrivateKey(alias);
	}
}
