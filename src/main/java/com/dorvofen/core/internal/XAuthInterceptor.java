/*
 * The credentials are read from the session singleton on every request, so a client built before
 * PwCoreModule.init still signs once init has run. When either value is empty, the request goes on
 * unchanged. Otherwise the request is rebuilt with the three headers and sent down the chain.
 */
package com.dorvofen.core.internal;

import android.text.TextUtils;

import com.dorvofen.core.PwCoreSession;
import com.dorvofen.core.PwLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the core session's credentials to every request: X-Auth-Application-Id, X-Auth-Timestamp
 * (milliseconds since the epoch) and X-Auth-Signature, the lowercase hex HMAC-SHA256 of
 * "applicationId:timestamp" keyed with the signature key. Before {@link
 * com.dorvofen.core.PwCoreModule#init} the request goes out without credentials.
 */
public class XAuthInterceptor implements Interceptor {

    private static final String TAG = "XAuthInterceptor";

    private static final String HMAC_SHA256 = "HmacSHA256";

    @Override
    public Response intercept(Chain chain) throws IOException {
        PwCoreSession session = PwCoreSession.getInstance();
        String applicationId = session.getApplicationId();
        String signatureKey = session.getSignatureKey();
        Request request = chain.request();
        // An app id or key that is null or empty sends the request out unsigned rather than
        // failing it.
        if (TextUtils.isEmpty(applicationId) || TextUtils.isEmpty(signatureKey)) {
            PwLog.w(TAG, "The core is not set up; sending " + request.url() + " without credentials");
            return chain.proceed(request);
        }

        // The same timestamp string goes into both the header and the signed message, so the
        // server can recompute the signature. For example, "sample-app" at 1234 signs
        // "sample-app:1234".
        String timestamp = String.valueOf(System.currentTimeMillis());
        // header() replaces any existing header of the same name rather than adding a second one.
        return chain.proceed(request.newBuilder()
                .header("X-Auth-Application-Id", applicationId)
                .header("X-Auth-Timestamp", timestamp)
                .header("X-Auth-Signature", sign(applicationId + ":" + timestamp, signatureKey))
                .build());
    }

    private static String sign(String message, String key) throws IOException {
        try {
            // A fresh Mac is made on each call because Mac instances are not thread-safe and
            // requests may be signed concurrently.
            Mac mac = Mac.getInstance(HMAC_SHA256);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_SHA256));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
                // %02x prints a negative byte as its unsigned value, so -1 becomes "ff". The
                // 32-byte digest yields 64 hex characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // Wrapped as IOException because that is all intercept may throw; the call then fails
            // instead of going out unsigned.
            throw new IOException("Cannot sign the request", e);
        }
    }
}
