package testhost;

import com.facebook.GraphRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Facebook's servers cannot be reached from the tests: every Facebook SDK request (its startup calls,
 * app events, Graph calls) fails to connect, as on a device without network, and the SDK answers with its error.
 */
@Implements(GraphRequest.class)
public class ShadowFacebookGraph {
    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        // Failing like a device without network lets the SDK take its own error path instead of
        // reaching out.
        throw new IOException("no network to Facebook's servers in tests");
    }
}
