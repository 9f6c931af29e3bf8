package com.dorvofen.core;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

/**
 * What the core knows of the running app: the server environment named by the SDK's modules, the
 * credentials given to {@link PwCoreModule#init} and the device's {@link SessionData}.
 */
public final class PwCoreSession {

    private static final String TAG = "PwCoreSession";

    /**
     * The server environments a module can name.
     */
    public enum Environment {
        DEV, STAGE, PROD
    }

    private static PwCoreSession sInstance;

    /**
     * These fields are volatile so that values written during init are seen by request threads,
     * such as XAuthInterceptor's, without a lock.
     */
    private volatile Environment mEnvironment = Environment.PROD;

    private volatile String mApplicationId;

    private volatile String mSignatureKey;

    private volatile SessionData mSessionData;

    private PwCoreSession() {
    }

    public static synchronized PwCoreSession getInstance() {
        if (sInstance == null) {
            sInstance = new PwCoreSession();
        }
        return sInstance;
    }

    /**
     * @return the environment named by the last module created, PROD before any module names one
     */
    public Environment getEnvironment() {
        return mEnvironment;
    }

    /**
     * @return the application id given to {@link PwCoreModule#init}, null before it
     */
    public String getApplicationId() {
        return mApplicationId;
    }

    /**
     * @return the key that requests are signed with, given to {@link PwCoreModule#init}; null
     * before it
     */
    public String getSignatureKey() {
        return mSignatureKey;
    }

    /**
     * @return the device's data, null before {@link PwCoreModule#init}
     */
    public SessionData getSessionData() {
        return mSessionData;
    }

    void start(Context context, String applicationId, String signatureKey) {
        mApplicationId = applicationId;
        mSignatureKey = signatureKey;
        // Each start replaces the SessionData, which then reads through the context given most
        // recently.
        mSessionData = new SessionData(context);
    }

    /**
     * Takes the environment a module was built for: "dev", "stage" or "prod" in any case. Any
     * other name is logged and leaves the environment as it was.
     */
    void setEnvironment(String environment) {
        // Both null and "" keep the current value, so the environment stays PROD until a module
        // names a valid one.
        if (TextUtils.isEmpty(environment)) {
            PwLog.w(TAG, "No environment given; staying with " + mEnvironment);
            return;
        }
        try {
            // Example: " Stage " becomes STAGE. Locale.US keeps the case mapping independent of
            // the device's language.
            mEnvironment = Environment.valueOf(environment.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            PwLog.e(TAG, "Unknown environment " + environment + "; staying with " + mEnvironment);
        }
    }
}
