/*
 * Holds the recipes for the HTTP stack: a 10 MB disk cache, a request signer wrapped in an
 * application interceptor, two OkHttpClient variants and thin wrappers around a client. The two
 * client builders differ only in whether the signing interceptor is added; both apply TLS setup,
 * certificate pinning, the cache, the logging network interceptor and the dynamic interceptors in
 * the same order. The factories in this package call these methods and null-check what they
 * return.
 */
package di;

import android.app.Application;

import com.calletro.debugging.network.DynamicInterceptors;
import com.calletro.debugging.network.NetworkRequestListener;
import com.calletro.util.server.GeneralOkHttpWrapper;
import com.calletro.util.server.OKHttpRequestInterceptor;
import com.calletro.util.server.OkHttpWrapper;
import com.calletro.util.server.RequestSigner;
import com.calletro.util.server.RequestSignerImpl;
import com.calletro.util.server.SSLPinner;
import com.calletro.util.server.TLSCompatibilitySocketFactory;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class NetworkModule {

    public NetworkRequestListener createLoggingInterceptor() {
        return new NetworkRequestListener("CoreNetworkRequestLogger");
    }

    public OkHttpClient createOkHttpClient(final Interceptor requestSigningInterceptor,
                                           Cache cache, final NetworkRequestListener networkLoggingInterceptor) {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // TLS setup runs first; if it throws, the builder keeps OkHttp's default socket factory
        // and the rest of the chain still runs.
        configureTls(builder);
        SSLPinner.apply(builder);
        // Added as an application interceptor, so it runs once per call before the cache lookup,
        // while the logging listener below is a network interceptor that sees each request
        // actually sent, including redirects, but not cache hits.
        builder.addInterceptor(requestSigningInterceptor);
        builder.cache(cache);
        builder.addNetworkInterceptor(networkLoggingInterceptor);
        DynamicInterceptors.addDynamicInterceptors(builder);

        return builder.build();
    }

    public OkHttpClient createOkHttpClientWithoutSigning(final Cache cache, final NetworkRequestListener networkLoggingInterceptor) {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        configureTls(builder);
        SSLPinner.apply(builder);
        builder.cache(cache);
        builder.addNetworkInterceptor(networkLoggingInterceptor);
        DynamicInterceptors.addDynamicInterceptors(builder);

        return builder.build();
    }

    public final void configureTls(final OkHttpClient.Builder clientBuilder) {
        try {
            final TLSCompatibilitySocketFactory socketFactory = new TLSCompatibilitySocketFactory();
            clientBuilder.sslSocketFactory(socketFactory, socketFactory.getTrustManager());
        } catch (Exception e) {
            // Ignore
        }
    }

    // Returns application-level interceptor
    public Interceptor createRequestSigningInterceptor(final RequestSigner signer) {
        final OKHttpRequestInterceptor interceptor = new OKHttpRequestInterceptor();
        interceptor.setRequestSigner(signer);
        return interceptor;
    }

    public Cache createOkHttpCache(final Application application) {
        // 10 * 1024 * 1024 = 10,485,760 bytes, the cache's maximum size.
        return new Cache(application.getCacheDir(), 10 * 1024 * 1024); // 10 MB
    }

    public GeneralOkHttpWrapper createGeneralOkHttpWrapper(final OkHttpClient client) {
        return new GeneralOkHttpWrapper(client);
    }

    public OkHttpWrapper createOkHttpWrapper(final OkHttpClient client) {
        return new OkHttpWrapper(client);
    }

    public RequestSigner createRequestSigner() {
        return new RequestSignerImpl();
    }
}
