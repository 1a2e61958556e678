/*
 * Stand-in for android.net.http.AndroidHttpClient, which the Android 15 runtime used here lacks
 * (on devices it comes with the org.apache.http.legacy library). It hands on to Apache
 * HttpClient 4.0.1's DefaultHttpClient with redirects off, as the callers follow 3xx themselves.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {

    private final DefaultHttpClient client = new DefaultHttpClient();

    /**
     * The Android class also sets 60-second connect and socket timeouts; this stub keeps
     * DefaultHttpClient's defaults.
     */
    private AndroidHttpClient(String userAgent) {
        HttpClientParams.setRedirecting(client.getParams(), false);
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    public void close() {
        client.getConnectionManager().shutdown();
    }
}
