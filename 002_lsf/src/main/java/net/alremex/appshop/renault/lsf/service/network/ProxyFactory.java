package net.alremex.appshop.renault.lsf.service.network;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.selector.fixed.FixedProxySelector;
import com.github.markusbernhardt.proxy.selector.fixed.FixedSocksSelector;
import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Singleton;

import java.net.ProxySelector;
import java.util.Optional;

import javax.annotation.Nonnull;

import net.alremex.appshop.renault.lsf.dto.ProxyDTO;
import net.alremex.appshop.renault.lsf.service.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns proxy preferences into a ProxyDTO that RetrofitService reads when building HTTP clients.
 */
@Singleton
public class ProxyFactory {

	private static final Logger LOG = LoggerFactory.getLogger(ProxyFactory.class);

	/**
	 * Return a ProxyDTO based on the given preferences values
	 *
	 * @param proxyType Not null, may be [PROXY_TYPE_HTTP, PROXY_TYPE_SOCKS]
	 * @param proxyMode Not null may be [PROXY_MODE_MANUAL, PROXY_MODE_SYSTEM, PROXY_MODE_DIRECT]
	 * @param proxyHost Nullable
	 * @param proxyPort Nullable
	 * @param proxyUser Nullable
	 * @param proxyPassword Nullable
	 *
	 * @return The matching ProxyDTO
	 */
	@Nonnull
	public ProxyDTO getProxyDTO(final String proxyMode, final String proxyHost,  final Integer proxyPort, final String proxyType, final String proxyUser, final String proxyPassword) {

		ProxyDTO proxyDTO = new ProxyDTO();
		// Only "true", in any case, enables this branch; it then overrides every argument, and
		// user and password are not set.
		if (Boolean.valueOf(System.getProperty("proxy.preconfigured", "false"))) {
			// Proxy is already configured (by system build) => take it (should work for PAC too);
			// the system search may find no selector.
			proxyDTO.setProxySelector(Optional.ofNullable(getSystemProxySelector()));
		} else {

			// Switching on a null proxyMode throws NullPointerException. An unknown mode leaves
			// the selector untouched.
			switch (proxyMode) {
			case Constants.Preference.PROXY_MODE_DIRECT:
				proxyDTO.setProxySelector(Optional.empty());
				break;
			case Constants.Preference.PROXY_MODE_SYSTEM:
				// Optional.ofNullable because the system search may find no selector.
				proxyDTO.setProxySelector(Optional.ofNullable(getSystemProxySelector()));
				break;
			case Constants.Preference.PROXY_MODE_MANUAL:
				// In manual mode the port is unboxed to int, so it must be non-null here.
				proxyDTO.setProxySelector(Optional.ofNullable(getManualProxy(proxyHost, proxyPort, proxyType)));
				break;
			default:
				break;

			}
			proxyDTO.setProxyUser(proxyUser);
			proxyDTO.setProxyPassword(proxyPassword);
		}
		return proxyDTO;
	}

	@VisibleForTesting
	ProxySelector getSystemProxySelector() {
		ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
		return proxySearch.getProxySelector();
	}

	@Nonnull
	@VisibleForTesting
	ProxySelector getManualProxy(String proxyHost, int proxyPort, String proxyType) {
		ProxySelector result;
		// Any type other than PROXY_TYPE_SOCKS, unknown values included, gives an HTTP proxy.
		switch (proxyType) {
		case Constants.Preference.PROXY_TYPE_SOCKS:
			result = new FixedSocksSelector(proxyHost, proxyPort);
			break;
		case Constants.Preference.PROXY_TYPE_HTTP:
		default:
			result = new FixedProxySelector(proxyHost, proxyPort);
		}
		return result;
	}
}
