package com.dorvofen.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvofen.core.internal.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The core: an app sets it up once at its start with {@link #init}, which opens the core session
 * and starts the SDK's modules.
 * <pre>
 * PwCoreModule.getInstance().init(context, "my-application-id", "my-signature-key");
 * </pre>
 */
public final class PwCoreModule {

    private static final String TAG = "PwCoreModule";

    /**
     * The core's preferences: for each module, the SDK version it was last started with.
     */
    private static final String PREFERENCES_NAME = "com.dorvofen.core.modules";

    private static final String SDK_VERSION_KEY_SUFFIX = ".sdkVersion";

    private static PwCoreModule sInstance;

    private final List<CoreModule> mModules = new ArrayList<>();

    private Context mContext;

    private PwCoreModule() {
    }

    public static synchronized PwCoreModule getInstance() {
        if (sInstance == null) {
            sInstance = new PwCoreModule();
        }
        return sInstance;
    }

    /**
     * Sets up the core: requests are signed from now on with these credentials, the device's
     * session data is read through this context, and every module created so far is started
     * (modules created later are started when they are created).
     *
     * @param context       any context of the app
     * @param applicationId the app's id on the servers
     * @param signatureKey  the secret that requests are signed with
     */
    public synchronized void init(Context context, String applicationId, String signatureKey) {
        mContext = context.getApplicationContext();
        // The session starts before any module, so a module reading the credentials or SessionData
        // in onCoreInitialized finds them set.
        PwCoreSession.getInstance().start(mContext, applicationId, signatureKey);
        // Reuses the stored application context rather than the caller's, so a singleton never
        // keeps an activity alive.
        for (CoreModule module : mModules) {
            start(module);
        }
    }

    public PwCoreSession getCoreSession() {
        return PwCoreSession.getInstance();
    }

    synchronized void register(CoreModule module) {
        mModules.add(module);
        // mContext is non-null only after init; a module registered earlier waits in mModules
        // until init starts it.
        if (mContext != null) {
            start(module);
        }
    }

    /**
     * Works out from the stored version whether this is a fresh install or an SDK update, stores
     * the module's version for next time and calls the module.
     */
    private void start(CoreModule module) {
        SharedPreferences preferences = Utils.getSharedPreferences(mContext, PREFERENCES_NAME);
        String key = module.mName + SDK_VERSION_KEY_SUFFIX;
        String storedVersion = preferences.getString(key, null);
        boolean freshInstall = storedVersion == null;
        // Example: stored "1.2" and module "1.3" give freshInstall false and sdkIsUpdated true;
        // nothing stored gives true and false.
        boolean sdkIsUpdated = !freshInstall && !storedVersion.equals(module.mSdkVersion);
        // The version is written before the module runs, so if onCoreInitialized throws, the next
        // start no longer reports a fresh install or update.
        preferences.edit().putString(key, module.mSdkVersion).commit();
        PwLog.d(TAG, "Starting " + module.mName);
        module.onCoreInitialized(mContext, freshInstall, sdkIsUpdated);
    }
}
