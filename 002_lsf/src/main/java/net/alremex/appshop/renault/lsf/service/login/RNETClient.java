/*
 * Authenticates the user against a remote check page with a client certificate from the Windows-MY
 * keystore. Calls must run in order: windowsMyKeystoreInit loads ks, initSslContextForAlias picks
 * the single valid certificate from a listed issuer and builds the static sslContext, and
 * checkLogin requests the page for that certificate's uid. checkLogin succeeds only on a 2xx reply
 * whose body contains the validation marker. windowsMyKeystoreReInit reloads the store afterwards.
 */
package net.alremex.appshop.renault.lsf.service.login;

import com.google.common.collect.Lists;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.inject.Inject;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import net.alremex.appshop.renault.lsf.exception.LoginException;
import net.alremex.appshop.renault.lsf.service.network.RetrofitService;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RNETClient {

	private static final Logger LOG = LoggerFactory.getLogger(RNETClient.class);

	private static final String VALID_CONTENT = "RTOOLBOX-TOKEN-ACCESS-OK";
	private static final String URL = "https://auth.service.example/check/toolbox.html?userLogin=";
	/**
	 * Static, so every instance shares the context set by the latest initSslContextForAlias.
	 * checkLogin reads it and fails if it was never set.
	 */
	private static SSLContext sslContext = null;

	/**
	 * Stays null until windowsMyKeystoreInit runs. getCertAliases reads it.
	 */
	private KeyStore ks = null;

	/**
	 * Matched by exact string equality against the issuer principal's toString.
	 */
	private List<String> issuersPrincipal = Lists.newArrayList("CN=Class 2 Authentication CA, O=Vectury",
			"CN=Class 2 Authentication CA - G2, O=Vectury", "CN=Class 2 Authentication CA, O=Renault",
			"CN=Class 2 Authentication CA - G2, O=Renault");

	@Inject
	private RetrofitService retrofitService;

	/**
	 * Taken from the chosen certificate and appended to the check URL. It is empty until
	 * initSslContextForAlias succeeds.
	 */
	private String selectedUid = "";

	public void initSslContextForAlias() throws Exception {

		List<String> aliases = getCertAliases(issuersPrincipal);

		// Exactly one matching certificate is required. Zero (null) or several raise
		// MISSING_CERTIFICATE with the count.
		if (aliases != null && aliases.size() == 1) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, null);
			KeyManager[] km = kmf.getKeyManagers();

			String selected = aliases.get(0);
			// Parses the record built by getCertAliases. "alias=abc&uid=xyz&serial=1f&..." gives
			// alias "abc" (after the 6 chars of "alias=") and uid "xyz" (after the 5 chars of
			// "&uid=").
			String aliasSelected = selected.substring(6, selected.indexOf("&"));
			selectedUid = selected.substring(selected.indexOf("&uid=") + 5, selected.indexOf("&serial="));
			
			LOG.info("Selected UID is {}", selectedUid);
			
			// Each X509KeyManager is wrapped in AliasSelectorKeyManager with the chosen alias.
			// Other key managers stay as they are.
			for (int i = 0; i < km.length; i++) {
				if (km[i] instanceof X509KeyManager) {
					km[i] = new AliasSelectorKeyManager((X509KeyManager) km[i], aliasSelected);
				}
			}

			TrustManager[] tm = { defaultTrustManager() };

			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(km, tm, null);
		} else {
			throw new LoginException(LoginException.MISSING_CERTIFICATE,
					"There is " + (aliases == null ? "0" : String.valueOf(aliases.size())) + " certificate(s) found valid");
		}

	}

	// Trust manager of the JVM, checking server certificates against the default trust store
	private static X509TrustManager defaultTrustManager() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		for (TrustManager trustManager : tmf.getTrustManagers()) {
			if (trustManager instanceof X509TrustManager) {
				return (X509TrustManager) trustManager;
			}
		}
		throw new IllegalStateException("No default X509TrustManager");
	}

	/**
	 * Builds one record per certificate whose issuer is listed and which is currently valid.
	 * Records are joined with '|' and then split back, and the method returns null when none
	 * match.
	 */
	private List<String> getCertAliases(List<String> issuersPrincipal) throws Exception {

		String sAliases = "";

		Enumeration<String> en = ks.aliases();
		while (en.hasMoreElements()) {
			String alias = en.nextElement();
			X509Certificate x = (X509Certificate) ks.getCertificate(alias);

			String sCertSn = x.getSerialNumber().toString(16);
			Date certEndDate = x.getNotAfter();
			String sCertEndDate = formatDate(certEndDate);
			String sCertIssuerPrincipal = x.getIssuerX500Principal().toString();

			boolean isCertByIssuers = false;

			// An empty issuer list accepts every issuer.
			if (issuersPrincipal.isEmpty()) {
				isCertByIssuers = true;
			} else {
				for (String sIssuer : issuersPrincipal) {
					isCertByIssuers = isCertByIssuers || sCertIssuerPrincipal.equals(sIssuer);
				}
			}

			boolean isCertValid = false;
			try {
				// checkValidity throws when the certificate is expired or not yet valid at the
				// current time, leaving isCertValid false.
				x.checkValidity();
				// si Certificate NotValid -> exception
				isCertValid = true;
			} catch (Exception eCertNotValid) {
				LOG.debug("Certificate {} is not valid", alias);
			}

			// recherche de uid
			String sUserSubjectPrincipal = x.getSubjectX500Principal().toString().trim().toLowerCase();

			// uid or OID.0.9.2342.19200300.100.1.1
			String sFindUid = "uid=";
			String sUid = "notFound";

			int posUid = sUserSubjectPrincipal.indexOf(sFindUid);
			if (posUid == -1) {

				sFindUid = "0.9.2342.19200300.100.1.1=";
				posUid = sUserSubjectPrincipal.indexOf(sFindUid);
			}
			if (posUid != -1) {

				// The value runs to the next comma, or to the end. "cn=a, uid=xyz" and "uid=xyz,
				// o=b" both give "xyz".
				int posFinUid = sUserSubjectPrincipal.indexOf(",", posUid);
				// the uid may be the last part of the subject
				if (posFinUid == -1) {
					posFinUid = sUserSubjectPrincipal.length();
				}
				sUid = sUserSubjectPrincipal.substring(posUid + sFindUid.length(), posFinUid);
			}

			String sAliasData = "alias=" + alias;
			sAliasData += "&uid=" + sUid;
			sAliasData += "&serial=" + sCertSn;
			sAliasData += "&expiry=" + sCertEndDate;
			sAliasData += "&issuer=" + sCertIssuerPrincipal;
			
			LOG.debug("Windows-My keystore : {}", sAliasData);

			if (isCertByIssuers && isCertValid) {

				if (sAliases.length() == 0) {
					sAliases = sAliasData;
				} else {
					sAliases += "|" + sAliasData;
				}
			}
		}

		if (sAliases.length() == 0) {
			return null;
		} else {
			return Lists.newArrayList(sAliases.split("\\|"));
		}
	}

	/**
	 * A null date formats the current time. The day name follows the default locale.
	 */
	private String formatDate(Date d) {

		Calendar cal = Calendar.getInstance();

		if (d != null) {
			cal.setTime(d);
		}

		return String.format("%1$tA %1$td/%1$tm/%1$tY %1$tH:%1$tM:%1$tS", cal);
	}

	public void checkLogin() throws Exception {

		Request.Builder builder = new Request.Builder().url(URL + selectedUid).addHeader("Cache-Control", "no-cache");

		// The socket factory from sslContext makes the handshake present the selected client
		// certificate. The proxy settings come from retrofitService.
		OkHttpClient client = retrofitService.getOkHttpClientBuilderWithPrefProxy()
				.sslSocketFactory(sslContext.getSocketFactory(), defaultTrustManager())
				.build();

		try {
			Response response = client.newCall(builder.build()).execute();

			if (response.isSuccessful()) {

				String content = response.body().string();
				if (!content.contains(VALID_CONTENT)) {
					LOG.error(response.toString());
					LOG.error(response.message());
					LOG.error(content);
					LOG.error(String.valueOf(response.code()));

					throw new LoginException(LoginException.NOT_GRANTED,
							"Missing message of validation = " + VALID_CONTENT + ", Url : " + URL);
				}

			} else {
				LOG.error(response.toString());
				LOG.error(response.message());
				LOG.error(response.body().string());
				LOG.error(String.valueOf(response.code()));
				throw new LoginException(LoginException.NOT_GRANTED,
						"Wrong HTTP code = " + response.code() + ", Url : " + URL);
			}
		} catch (SSLHandshakeException sslhe) {
			// A handshake failure is reported as MISSING_CERTIFICATE rather than NOT_GRANTED.
			LOG.error("SSLHandshakeException : {} , {}", sslhe.getMessage(), sslhe.getCause());
			throw new LoginException(LoginException.MISSING_CERTIFICATE, "Missing usb key or popup cancel by the user");
		}

	}
	/**
	 * Needs the SunMSCAPI provider, so this works only on Windows JVMs.
	 */
	public void windowsMyKeystoreInit() throws Exception {

		ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
		ks.load(null, null);
	}

	public void windowsMyKeystoreReInit() throws Exception {

		// Does nothing before windowsMyKeystoreInit has run.
		if (ks != null) {
			ks.load(null, null);
			LOG.debug("ks re-init ");
		}
	}

}
