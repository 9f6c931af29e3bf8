package com.dorvofen.core.bundles;

/**
 * A set of resources unpacked by a {@link BundleManager} into its own folder.
 */
public interface Bundle {
}
