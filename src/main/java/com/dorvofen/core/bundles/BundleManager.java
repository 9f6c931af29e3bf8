package com.dorvofen.core.bundles;

import android.text.TextUtils;

import com.dorvofen.core.PwLog;

import net.lingala.zip4j.ZipFile;

import java.io.File;
import java.io.IOException;

/**
 * Unpacks bundles, zip files that may be protected by a password, each into its own folder
 * getBaseDir()/bundleId under the root folder given to the constructor.
 *
 * @param <T> the type of bundle managed
 */
public abstract class BundleManager<T extends Bundle> {

    private static final String TAG = "BundleManager";

    /**
     * The folder under the root that holds the bundles.
     */
    private static final String BUNDLES_DIR = "bundles";

    /**
     * Suffix of the folder that a bundle is unpacked into before it replaces the old one.
     */
    private static final String UNPACK_SUFFIX = ".unpacking";

    private final String mBaseDir;

    protected BundleManager(String rootDir) {
        mBaseDir = rootDir + File.separator + BUNDLES_DIR;
    }

    /**
     * @return the folder holding one folder per bundle: rootDir/bundles
     */
    protected String getBaseDir() {
        return mBaseDir;
    }

    /**
     * Unpacks the zip into getBaseDir()/bundleId. The zip is unpacked into a folder of its own
     * first, so a wrong password or a broken zip leaves a bundle already there untouched.
     *
     * @param bundleId   the bundle's id, which names its folder
     * @param sourceFile the zip
     * @param password   the zip's password; empty for a zip without one
     * @param overwrite  whether to replace a bundle already unpacked under that id; when false
     *                   an existing bundle is kept and the zip is not read
     * @return the bundle id, or "" when the password is wrong or the zip can't be read
     */
    protected String add(String bundleId, File sourceFile, String password, boolean overwrite) {
        File dest = new File(mBaseDir, bundleId);
        if (dest.exists() && !overwrite) {
            PwLog.d(TAG, "Bundle " + bundleId + " is already unpacked");
            return bundleId;
        }

        File unpacked = new File(mBaseDir, bundleId + UNPACK_SUFFIX);
        // Removes a staging folder left by an earlier interrupted call, so its files never mix
        // with this zip's.
        cleanup(unpacked);
        // A null or empty password opens the zip without one.
        ZipFile zipFile = TextUtils.isEmpty(password)
                ? new ZipFile(sourceFile) : new ZipFile(sourceFile, password.toCharArray());
        try {
            zipFile.extractAll(unpacked.getPath());
        } catch (IOException e) {
            PwLog.e(TAG, "Could not unpack bundle " + bundleId + " from " + sourceFile, e);
            // A partial extraction is removed, so only the existing bundle, if any, stays under
            // the id.
            cleanup(unpacked);
            return "";
        } finally {
            try {
                zipFile.close();
            } catch (IOException e) {
                PwLog.w(TAG, "Could not close " + sourceFile, e);
            }
        }

        // The old bundle is deleted only after the new one unpacked. If the rename then fails, the
        // id has no bundle at all.
        cleanup(dest);
        // Both folders sit in mBaseDir, so this is a rename inside one directory, not a copy.
        if (!unpacked.renameTo(dest)) {
            PwLog.e(TAG, "Could not move bundle " + bundleId + " to " + dest);
            cleanup(unpacked);
            return "";
        }
        return bundleId;
    }

    /**
     * Deletes the file, or the folder with everything in it; nothing happens when it is absent. A
     * symbolic link is deleted without following it.
     */
    protected void cleanup(File dest) {
        // A link is never listed, so deleting a link to a folder never touches that folder's
        // contents. listFiles gives null for a file or an absent path, which ends the recursion.
        File[] children = isSymbolicLink(dest) ? null : dest.listFiles();
        if (children != null) {
            for (File child : children) {
                cleanup(child);
            }
        }
        // Children are deleted first, so the folder is empty when deleted. A failure is only
        // logged, and the caller is not told.
        if (dest.exists() && !dest.delete()) {
            PwLog.w(TAG, "Could not delete " + dest);
        }
    }

    /**
     * The parent is resolved first, so only the last name can make the two canonical paths differ,
     * and that happens when the entry itself is a link.
     */
    private static boolean isSymbolicLink(File file) {
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            File resolvedName = new File(parent.getCanonicalFile(), file.getName());
            return !resolvedName.getCanonicalFile().equals(resolvedName);
        } catch (IOException e) {
            // When the path can't be resolved, it is treated as a link, so cleanup deletes only
            // the entry and does not descend into it.
            return true;
        }
    }

    /**
     * @return the bundle unpacked under that id, opened with the password
     */
    protected abstract T getBundle(String bundleId, String password);

    /**
     * @return the bundle unpacked under that id
     */
    public abstract T getBundle(String bundleId);
}
