/*
 * Robolectric test of ServerUtilities.getRestService against a loopback HTTP server. For each
 * request, the server echoes back the application id, timestamp and signature headers and the raw
 * query as the data array of a JSON body, so the client's own Data parsing carries them to the
 * test. The test recomputes the expected HMAC from the echoed timestamp and checks that the query
 * round-trips the JSON. Finally it removes the active network and expects NoInternetException.
 */
package com.dorvofen.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.dorvofen.core.PwCoreModule;
import com.dorvofen.core.exceptions.NoInternetException;
import com.dorvofen.core.model.Data;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import retrofit.http.EncodedPath;
import retrofit.http.GET;

@RunWith(RobolectricTestRunner.class)
public class ServerUtilitiesTest {

    interface EchoService {
        @GET("/echo{params}")
        Data<List<String>> echo(@EncodedPath("params") String params);
    }

    @Test
    public void servicesSendSignedRequestsAndNeedAConnection() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The order here (id, timestamp, signature, query) fixes the indexes 0 to 3 read from
            // the echoed list below.
            String body = "{\"data\":[\"" + exchange.getRequestHeaders().getFirst("X-Auth-Application-Id")
                    + "\",\"" + exchange.getRequestHeaders().getFirst("X-Auth-Timestamp")
                    + "\",\"" + exchange.getRequestHeaders().getFirst("X-Auth-Signature")
                    + "\",\"" + exchange.getRequestURI().getRawQuery() + "\"]}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Sending the exact byte length sets the Content-Length header for the body written
            // next.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        PwCoreModule.getInstance().init(app, "app-id", "signature-key");
        String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            String json = "{\"startPointId\":1,\"name\":\"a b\"}";
            EchoService service = ServerUtilities.getRestService(app, json, baseUrl, "GET", EchoService.class);
            List<String> echoed = service.echo("?" + ServerUtilities.encodeString(json)).data;

            // The timestamp is only known once echoed, so the signature is recomputed from it:
            // HMAC-SHA256 over "app-id:" plus the timestamp, keyed with the signature key given to
            // init.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec("signature-key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder signature = new StringBuilder();
            for (byte b : mac.doFinal(("app-id:" + echoed.get(1)).getBytes(StandardCharsets.UTF_8))) {
                // Two lower-case hex digits per byte, so the 32-byte MAC becomes 64 characters.
                signature.append(String.format("%02x", b));
            }
            assertEquals("app-id", echoed.get(0));
            assertEquals(signature.toString(), echoed.get(2));
            // The raw query arrives still percent-encoded; decoding it must give back the original
            // JSON, space included.
            assertEquals(json, URLDecoder.decode(echoed.get(3), "UTF-8"));
        } finally {
            // Stops at once, with no grace period, whether or not the assertions passed.
            server.stop(0);
        }

        // With no active network, building the service itself is expected to fail, before any
        // request is made.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertThrows(NoInternetException.class,
                () -> ServerUtilities.getRestService(app, "", baseUrl, "GET", EchoService.class));
    }
}
