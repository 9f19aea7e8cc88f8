package net.alremex.appshop.renault.lsf.service.network;

import com.google.inject.Singleton;

import java.io.IOException;

import javax.inject.Inject;

import net.alremex.appshop.renault.lsf.dto.ProxyDTO;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;

/**
 * Connectivity checks used to validate proxy settings and reach the backend or Google.
 */
@Singleton
public class TestCallService {
	private static final Logger LOG = LoggerFactory.getLogger(TestCallService.class);

	private final String urlGoogleToConnect = "https://www.google.com/";

	@Inject
	private ProxyFactory proxyFactory;

	@Inject
	private RetrofitService retrofitService;

	/**
	 * Test proxy : build the backend test call going through the given proxy settings
	 *
	 * @param proxyType Not null, may be [PROXY_TYPE_HTTP, PROXY_TYPE_SOCKS]
	 * @param proxyMode Not null may be [PROXY_MODE_MANUAL, PROXY_MODE_SYSTEM, PROXY_MODE_DIRECT]
	 * @param proxyHost Nullable
	 * @param proxyPort Nullable
	 * @param proxyUser Nullable
	 * @param proxyPassword Nullable
	 *
	 * @return The backend test call, not yet executed
	 */
	public Call<ResponseBody> testProxy(String proxyMode, String proxyHost, Integer proxyPort, String proxyType, String proxyUser, String proxyPassword) throws IOException {
		// The password is logged only as YES or NO.
		LOG.debug("Test proxy with values proxyType={},proxyMode={},proxyHost={},proxyPort={},proxyUser={},proxyPassword={}", proxyType, proxyMode, proxyHost, proxyPort, proxyUser,
						proxyPassword == null || proxyPassword.isEmpty() ? "NO" : "YES");
		// The "proxy.preconfigured" system property can override the given settings.
		ProxyDTO proxyDTO = proxyFactory.getProxyDTO(proxyMode, proxyHost, proxyPort, proxyType, proxyUser, proxyPassword);
		BackendService backendService = retrofitService.getToolboxBackendServiceWithNoConverter(proxyDTO);
		// Returned without being executed; the caller runs it. The client has no converter, so
		// only ResponseBody is read.
		return backendService.test();
	}

	/**
	 * Test GET call to Google
	 *
	 * @return true if call execute correctly and has a 2xx http status, false else
	 * @throws IOException
	 */
	public boolean testGoogleCall() throws IOException {
		OkHttpClient.Builder builderOkHttpDefault = retrofitService.getOkHttpClientBuilderWithPrefProxy();
		// try-with-resources closes the response body. Connection failures throw IOException
		// instead of returning false.
		try (Response response = builderOkHttpDefault.build().newCall(new Request.Builder().url(urlGoogleToConnect).build()).execute()) {
			boolean isSuccessful = response.isSuccessful();
			if (!isSuccessful) {
				LOG.error("Could not connect to {}, response was {} {}", urlGoogleToConnect, response.code(), response.message());
			}
			return isSuccessful;
		}
	}

	/**
	 * Test GET to ATC
	 *
	 * @return true if call execute correctly and has a 2xx http status, false else
	 * @throws IOException
	 */
	public boolean testATCCall() throws IOException {
		// Uses the preference proxy, the 15 second read timeout and the backend credentials.
		BackendService backService = retrofitService.getToolboxBackendServiceWithPrefProxyAndDefaultTimer();

		Call<ResponseBody> testCall = backService.test();
		// Network failures throw IOException; only HTTP errors give false.
		retrofit2.Response<ResponseBody> response = testCall.execute();

		boolean successful = response.isSuccessful();

		if (!successful) {
			LOG.error("Could not connect to ATC\u00a0Test, response was {} {}", response.code(), response.message());
			// Retrofit sets errorBody on unsuccessful responses; string reads the whole body.
			LOG.error(response.errorBody().string());

		} else if (response.body() != null) {
			response.body().close();
		}
		return successful;
	}

}
