package com.dorvofen.core;

import android.content.Context;

/**
 * Base of the SDK's modules. A module hands itself to the core when it is created; the core starts
 * it, calling {@link #onCoreInitialized}, once {@link PwCoreModule#init} has run (at once when it
 * already has) and again on each later init.
 */
public abstract class CoreModule {

    private static final String TAG = "CoreModule";

    final String mName;

    final String mSdkVersion;

    final String mCoreRequired;

    /**
     * Registers the module with the core, which takes the module's environment as the session's.
     * When the core is already set up, the module is started before the subclass constructor
     * runs.
     *
     * @param name         the module's name, which keys the SDK version the core stores for it
     * @param sdkVersion   the module's version
     * @param coreRequired the core version the module was built for
     * @param environment  the server environment: "dev", "stage" or "prod"
     */
    protected CoreModule(String name, String sdkVersion, String coreRequired, String environment) {
        mName = name;
        mSdkVersion = sdkVersion;
        mCoreRequired = coreRequired;
        // Set before register, so the session already has this environment if register starts the
        // module at once; each module created sets it again.
        PwCoreSession.getInstance().setEnvironment(environment);
        // Runs from the base constructor, so onCoreInitialized can run before subclass fields are
        // assigned; overrides must not rely on them.
        PwCoreModule.getInstance().register(this);
    }

    /**
     * Called by the core when it starts the module.
     *
     * @param context      the application context
     * @param freshInstall true when the core has never started this module on this install
     * @param sdkIsUpdated true when the module's version differs from the one started last time
     */
    protected void onCoreInitialized(Context context, boolean freshInstall, boolean sdkIsUpdated) {
        PwLog.d(TAG, mName + " " + mSdkVersion + " (core " + mCoreRequired + ") started; fresh install: "
                + freshInstall + ", SDK updated: " + sdkIsUpdated);
    }
}
