/*
 * Reads config.properties from the classpath once, in the static initializer, and exposes each
 * entry as a constant, so the file is read when the class is first used. A key missing from the
 * file leaves its constant null.
 */
package com.dorvofen.mapping;

import java.util.Properties;

/**
 * Internal Config.
 */
public final class Config {

    public static final String ENVIRONMENT;

    public static final String SDK_VERSION;

    public static final String CORE_REQUIRED_VERSION;

    public static final String BASE_MAPPING_URL;

    static final String BASE_MARS_URL;

    public static final String BASE_ICON_URL;

    public static final String BASE_LOCATION_URL;

    public static final String BUNDLE_URL_FORMAT;

    public static final String BUNDLE_DECRYPT_URL_FORMAT;

    public static final String VENUE_URL;

    static {
        Properties prop = new Properties();

        try {
            // If the resource is absent, getResourceAsStream returns null and load throws
            // NullPointerException, which the catch below turns into the RuntimeException.
            prop.load(
                Config.class.getClassLoader()
                    .getResourceAsStream("com/dorvofen/mapping/config.properties"));

            ENVIRONMENT = prop.getProperty("environment");
            SDK_VERSION = prop.getProperty("sdkVersion");
            CORE_REQUIRED_VERSION = prop.getProperty("coreReq");
            BASE_MAPPING_URL = prop.getProperty("baseMappingUrl");
            BASE_MARS_URL = prop.getProperty("baseMarsUrl");
            BASE_LOCATION_URL = prop.getProperty("baseLocationUrl");
            BASE_ICON_URL = prop.getProperty("baseIconUrl");
            BUNDLE_URL_FORMAT = prop.getProperty("bundleUrlFormat");
            BUNDLE_DECRYPT_URL_FORMAT = prop.getProperty("bundleDecryptUrlFormat");
            VENUE_URL = prop.getProperty("venueUrl");
        } catch (Exception e) {
            // Throwing from a static initializer fails class initialization, so the first access
            // to any of these constants raises ExceptionInInitializerError.
            throw new RuntimeException("Could not read config.properties file.", e);
        }
    }
}
