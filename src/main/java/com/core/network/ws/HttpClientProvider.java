/*
 * Builds and caches one OkHttpClient that uses TLS 1.2 with the platform's default trust store,
 * 15-second connect and read timeouts, and redirect following. It also adds a network interceptor
 * that puts an app-specific User-Agent on each request. Callers take the lazily created singleton
 * from getInstance and then call get(), which builds the client on first use and returns the same
 * one afterwards. getNew clears the cache so the next build reads the backend setting again. The
 * User-Agent combines the app version, the Android release and the matching SDK level.
 */
package com.core.network.ws;

import android.os.Build;

import com.core.common.CoreApplication;
import com.core.common.ViewUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;

public class HttpClientProvider {
	
	private static HttpClientProvider _instance;
	
	/**
	 * Both timeouts are in milliseconds because the builder passes TimeUnit.MILLISECONDS, so 15 *
	 * 1000 gives 15000 ms.
	 */
	public final static int TIMEOUT_CONNECTION_ESTABLISH = 15 * 1000;// 15sec
	public final static int TIMEOUT_CONNECTION_READ = 15 * 1000; // 15sec

	/**
	 * Null until the first get(), and null again right after getNew resets it.
	 */
	private OkHttpClient providedClient;
	
	/**
	 * Because it is added as a network interceptor, it runs on each network hop, including
	 * followed redirects. header() replaces any existing User-Agent value instead of adding a
	 * second one.
	 */
	public class UserAgentInterceptor implements Interceptor {
        private final String userAgent;

        public UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override 
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            Request requestWithUserAgent = originalRequest.newBuilder()
                    .header("User-Agent", userAgent)
                    .build();
            return chain.proceed(requestWithUserAgent);
        }
    }
	
	public static HttpClientProvider getInstance() {
		if (_instance == null) {
			_instance = new HttpClientProvider();
		}

		return _instance;
	}

	/**
	 * Any failure while setting up TLS is rethrown as an unchecked RuntimeException, so callers
	 * handle no checked exceptions and no client is cached.
	 */
	public OkHttpClient get() {
		if (providedClient == null) {
			try {
				// use the platform's default trust manager for certificate validation
				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init((KeyStore) null);
				final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

				final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
				sslContext.init(null, trustManagers, new SecureRandom());

				// Keeps the MODERN_TLS cipher suites but allows only TLS 1.2, matching the
				// protocol requested from SSLContext above.
				ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
						.tlsVersions(TlsVersion.TLS_1_2)
						.build();
				final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

				// The connection specs are fixed when the client is built: TLS only when no
				// backend URL setting exists, TLS plus cleartext otherwise. A later change to the
				// setting applies only after getNew. The first trust manager is cast to
				// X509TrustManager to pair with the socket factory.
				providedClient = new OkHttpClient.Builder()
						.connectTimeout(TIMEOUT_CONNECTION_ESTABLISH, TimeUnit.MILLISECONDS)
						.readTimeout(TIMEOUT_CONNECTION_READ, TimeUnit.MILLISECONDS)
						.followRedirects(true)
						.followSslRedirects(true)
						// a backend set by the setting may be plain http
						.connectionSpecs(AbstractService.getBackendUrlSetting() == null ? Collections.singletonList(cs)
								: Arrays.asList(cs, ConnectionSpec.CLEARTEXT))
						.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]) 
						.addNetworkInterceptor(new UserAgentInterceptor(getAppUseragent()))
						.build();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		return providedClient;
	}


	/**
	 * Returns an empty string when no CoreApplication instance exists. Otherwise the result looks
	 * like "<prefix>/<version> Android/13(sdk=33)" on an SDK 33 device.
	 */
	public static String getAppUseragent() {
		String fmtUserAgent = "";
		CoreApplication coreAppInstance = CoreApplication.getCoreAppInstance();
		if (coreAppInstance != null) {
		
			StringBuilder sb = new StringBuilder();
			
			sb.append("Bradatia/" + ViewUtils.getFormattedVersion(coreAppInstance) + " Android/" + Build.VERSION.RELEASE);
			
			// append the SDK level whose VERSION_CODES constant matches the running device
			for (Field field : Build.VERSION_CODES.class.getFields()) {
				String name = field.getName();
				int value = -1;
				try {
					// VERSION_CODES fields are static, so the object argument is ignored. If
					// reading fails, value stays -1 and the field is skipped by the comparison
					// below.
					value = field.getInt(new Object());
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (NullPointerException e){
					e.printStackTrace();
				}
				// Each constant equal to SDK_INT appends its own "(sdk=…)" suffix.
				if(value == Build.VERSION.SDK_INT){
					sb.append("(sdk=" + value + ")");
				}
			}
			fmtUserAgent =sb.toString();
		}
		return fmtUserAgent;
	}

	/**
	 * Drop the OkHttpClient in use and build a new one.
	 */
	public OkHttpClient getNew() {
		// Clearing the cache first forces get() to rebuild, so the returned client reflects the
		// current backend setting.
		providedClient = null;
		return get();
	}

}
