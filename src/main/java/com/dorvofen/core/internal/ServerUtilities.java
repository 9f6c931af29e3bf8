package com.dorvofen.core.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorvofen.core.PwLog;
import com.dorvofen.core.exceptions.EncryptionException;
import com.dorvofen.core.exceptions.NoInternetException;
import com.jakewharton.retrofit.Ok3Client;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import okhttp3.OkHttpClient;
import retrofit.RestAdapter;

/**
 * Makes the REST services that the SDK's modules call.
 */
public final class ServerUtilities {

    private static final String TAG = "ServerUtilities";

    /**
     * One client for all services, so they share its connections and threads; it signs every
     * request with the core session's credentials.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .addInterceptor(new XAuthInterceptor())
            .build();

    private ServerUtilities() {
    }

    /**
     * Makes a Retrofit implementation of the service interface for the base URL, whose requests are
     * signed by {@link XAuthInterceptor}.
     *
     * @param context      a context, to check the connection
     * @param body         what the caller is about to send (the query JSON or the posted object);
     *                     logged only, the service method sends it
     * @param baseUrl      the server's base URL
     * @param method       the HTTP method of the call about to be made; logged only
     * @param serviceClass the Retrofit service interface
     * @throws NoInternetException when the device has no connected network
     * @throws IOException         when the base URL is not a valid URL
     */
    public static <T> T getRestService(Context context, Object body, String baseUrl, String method,
                                       Class<T> serviceClass) throws IOException, NoInternetException {
        // This only checks that some network reports itself connected, not that the server is
        // reachable. Offline, no service is built.
        if (!isConnected(context)) {
            throw new NoInternetException();
        }
        // This builds a URL only to validate it: a string without a protocol throws
        // MalformedURLException, an IOException. The object is discarded.
        new URL(baseUrl);
        // The body is logged through its toString, and only in debug builds.
        PwLog.p(TAG, serviceClass.getSimpleName() + ": " + method + " " + baseUrl + " with " + body);

        // A new adapter is built per call, but all adapters share HTTP_CLIENT and its signing
        // interceptor.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(baseUrl)
                .setClient(new Ok3Client(HTTP_CLIENT))
                .build();
        return restAdapter.create(serviceClass);
    }

    /**
     * URL-encodes the string (UTF-8) for use as a query string.
     *
     * @throws EncryptionException when the string can't be encoded
     */
    public static String encodeString(String value) throws EncryptionException {
        try {
            // The encoding is form encoding, so a space becomes "+": "a b&c" gives "a+b%26c".
            // UTF-8 is always supported by Java.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new EncryptionException("Cannot encode " + value, e);
        }
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // connected.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
