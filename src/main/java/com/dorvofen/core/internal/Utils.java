package com.dorvofen.core.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The core's helpers for the SDK's modules.
 */
public final class Utils {

    /**
     * The core's one background thread; runnables run on it one after the other.
     */
    private static final ExecutorService CORE_SERVICE = Executors.newSingleThreadExecutor(runnable -> {
        // The thread is daemon, so it never keeps the VM from exiting. Its name makes it easy to
        // spot in thread dumps.
        Thread thread = new Thread(runnable, "PwCoreService");
        thread.setDaemon(true);
        return thread;
    });

    private Utils() {
    }

    /**
     * Creates the runnable through its (Context, Bundle) constructor on this thread and runs it on
     * the core's background thread.
     *
     * @throws IllegalArgumentException when the class has no public (Context, Bundle) constructor
     *                                  or that constructor throws
     */
    public static void executeRunnableInCoreService(Context context, Class<? extends Runnable> runnableClass,
                                                    Bundle bundle) {
        Runnable runnable;
        try {
            // The constructor runs on the caller's thread; only run() goes to the background
            // thread.
            runnable = runnableClass.getConstructor(Context.class, Bundle.class).newInstance(context, bundle);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot create " + runnableClass.getName(), e);
        } catch (InvocationTargetException e) {
            // The exception thrown by the constructor itself becomes the cause, not the reflection
            // wrapper.
            throw new IllegalArgumentException("Cannot create " + runnableClass.getName(), e.getCause());
        }
        // Runnables run in submission order. One that throws does not stop later ones from
        // running.
        CORE_SERVICE.execute(runnable);
    }

    public static SharedPreferences getSharedPreferences(Context context, String name) {
        // MODE_PRIVATE makes the file readable only by this app.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * @return the current time in UTC as ISO 8601 with milliseconds, e.g. 2024-05-01T09:30:00.000Z
     */
    public static String getCurrentTimeFormatted() {
        // A new format is made per call because SimpleDateFormat is not thread-safe. The 'Z' is
        // literal and is correct only because the zone is set to UTC next.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * @return the bundle's entries as {key=value, ...}, nested bundles included; "null" for null
     */
    public static String printBundle(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            // The builder's length is above 1 once any entry has been added after "{". Example:
            // {a=1, b={c=2}}.
            if (builder.length() > 1) {
                builder.append(", ");
            }
            // Entries follow the keySet's order, which is not sorted.
            Object value = bundle.get(key);
            builder.append(key).append('=')
                    .append(value instanceof Bundle ? printBundle((Bundle) value) : String.valueOf(value));
        }
        return builder.append('}').toString();
    }
}
