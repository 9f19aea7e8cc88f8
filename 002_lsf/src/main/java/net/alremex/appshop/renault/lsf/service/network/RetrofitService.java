/*
 * Builds OkHttp clients and Retrofit BackendService instances for the backend, with the proxy
 * settings taken either from preferences or from a given ProxyDTO. Each public method builds a
 * fresh client through getOkHttpClientBuilder. That builder installs the custom SSL context, the
 * proxy selector, proxy basic auth, a User-Agent header, the read timeout and no redirect
 * following. Retrofit clients also get a backend basic Authorization header. Static injected
 * fields are filled only if the injector performs static injection for this class, and they are
 * used at build and request time.
 */
package net.alremex.appshop.renault.lsf.service.network;

import com.google.inject.Singleton;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import net.alremex.appshop.renault.lsf.dto.ProxyDTO;
import net.alremex.appshop.renault.lsf.service.PreferencesService;
import net.alremex.appshop.renault.lsf.service.update.VersionHandler;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

@Singleton
public class RetrofitService {
	private static final Logger LOG = LoggerFactory.getLogger(RetrofitService.class);

	/**
	 * Read timeout in seconds. It is used by every builder path except
	 * getToolboxBackendServiceWithPrefProxy.
	 */
	private static final int readTimeoutDefault = 15;

	/**
	 * Read on each intercepted request, not when the client is built.
	 */
	@Inject
	@Named("backendUser")
	private static String backendUser;

	@Inject
	@Named("backendPassword")
	private static String backendPassword;

	@Inject
	private PreferencesService preferencesService;

	/**
	 * Base URL for every Retrofit service built here. Retrofit rejects a base URL whose path does
	 * not end in a slash.
	 */
	@Inject
	@Named("backendUrl")
	private String backendUrl;

	@Inject
	@Named("appName")
	private static String appName;

	@Inject
	private static VersionHandler versionHandler;

	@Inject
	private static CertificateManager certificateManager;

	private static OkHttpClient.Builder getOkHttpClientBuilder(@Nonnull ProxyDTO proxyDTO, long readTimeout) {
		LOG.trace("getOkHttpClientBuilder < {}", proxyDTO);

		OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

		// A failure is only logged, and the client is still built without the custom SSL socket
		// factory.
		try {
			// Initializing custom trustmanager
			// Using this life cycle : init and continue configuring openHttpClient, build
			// it with openHttpClient.build()
			certificateManager.init();
			// init must run before the context and trust manager are read.
			clientBuilder.sslSocketFactory(certificateManager.getCustomSSLContext(), certificateManager.getCustomTrustManager());
		} catch (Exception e) {
			LOG.error("Error initializing certificate manager !", e);
		}

		// If a proxy is configured
		if (proxyDTO.getProxySelector().isPresent()) {
			clientBuilder.proxySelector(proxyDTO.getProxySelector().get());
		}

		// If user / pass are configured
		if (StringUtils.isNotEmpty(proxyDTO.getProxyUser()) && StringUtils.isNotEmpty(proxyDTO.getProxyPassword())) {
			final String basic = Credentials.basic(proxyDTO.getProxyUser(), proxyDTO.getProxyPassword());
			// OkHttp invokes this when a proxy answers 407; the returned request is retried with
			// the credentials.
			clientBuilder.proxyAuthenticator((route, response) -> {
				LOG.trace("passage proxy authenticator " + response.toString());
				return response.request().newBuilder().header("Proxy-Authorization", basic).build();
			});
		}

		// Built once per builder. For example, an app name "lsf" and version "1.2" give "lsf/1.2".
		final String userAgent = appName.concat("/").concat(versionHandler.getPomVersion());

		clientBuilder.addInterceptor(
				chain -> {
					LOG.trace("Add user agent");
					Request request = chain.request();
					Request.Builder newRequestBuilder = request.newBuilder().addHeader("User-Agent", userAgent);
					return chain.proceed(newRequestBuilder.build());
				}
);
		clientBuilder.readTimeout(readTimeout, TimeUnit.SECONDS);
		// Redirect responses are returned to the caller as they are.
		clientBuilder.followRedirects(false);
		return clientBuilder;
	}

	public BackendService getToolboxBackendServiceWithPrefProxyAndDefaultTimer() {
		ProxyDTO proxyDTO = preferencesService.getProxyDTOFromPreferences();
		return getToolboxBackendService(backendUrl, proxyDTO, getJacksonFactory(), readTimeoutDefault);
	}

	/**
	 * With no converter, only ResponseBody-typed calls such as test() can be used.
	 */
	public BackendService getToolboxBackendServiceWithNoConverter(ProxyDTO proxyDTO) {
		// XXX : timer not configuratble this is only used to test proxy
		return getToolboxBackendService(backendUrl, proxyDTO, null, readTimeoutDefault);
	}

	/**
	 * The timeout is in seconds.
	 */
	public BackendService getToolboxBackendServiceWithPrefProxy(long timeout) {
		ProxyDTO proxyDTO = preferencesService.getProxyDTOFromPreferences();
		return getToolboxBackendService(backendUrl, proxyDTO, getJacksonFactory(), timeout);
	}

	private BackendService getToolboxBackendService(@Nonnull String url, @Nonnull ProxyDTO proxyDTO, Converter.Factory converterFactory,
			long readTimeout) {
		LOG.trace("getToolboxBackendServiceWithPrefProxyAndDefaultTimer < {} {}", url, converterFactory);
		Retrofit.Builder builder = new Retrofit.Builder().baseUrl(url);
		if (converterFactory != null) {
			builder.addConverterFactory(converterFactory);
		}

		// Adding rx java support
		builder.addCallAdapterFactory(RxJavaCallAdapterFactory.create());

		OkHttpClient.Builder okHttpClientBuilder = getOkHttpClientBuilder(proxyDTO, readTimeout);

		// This interceptor is added after the User-Agent one, so it runs second. header() replaces
		// any existing Authorization value.
		okHttpClientBuilder.addInterceptor(chain -> {
			LOG.trace("Intercept request");
			Request request = chain.request();
			Request.Builder newRequestBuilder = request.newBuilder().header("Authorization", Credentials.basic(backendUser, backendPassword));
			return chain.proceed(newRequestBuilder.build());
		});

		OkHttpClient client = okHttpClientBuilder.build();

		builder.client(client);

		Retrofit retrofit = builder.build();

		LOG.trace("getToolboxBackendServiceWithPrefProxyAndDefaultTimer  >");
		return retrofit.create(BackendService.class);
	}

	/**
	 * The DTO carries only an empty selector, so no proxy is forced and no proxy authentication is
	 * added.
	 */
	public OkHttpClient.Builder getOkHttpClientWithoutProxyForR2D2() {
		LOG.debug("getOkHttpClientWithoutProxyForR2D2 <");
		ProxyDTO proxyDTO = new ProxyDTO();
		proxyDTO.setProxySelector(Optional.empty());
		return getOkHttpClientBuilder(proxyDTO, readTimeoutDefault);
	}

	public OkHttpClient.Builder getOkHttpClientBuilderWithPrefProxy() {
		ProxyDTO proxyDTOFromPreferences = preferencesService.getProxyDTOFromPreferences();
		return getOkHttpClientBuilder(proxyDTOFromPreferences, readTimeoutDefault);
	}

	private JacksonConverterFactory getJacksonFactory() {
		return JacksonConverterFactory.create();
	}
}
