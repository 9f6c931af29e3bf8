/*
 * Robolectric test of BundleManager.add with password-protected zip archives built in a temporary
 * folder. The zip helper writes one AES-encrypted building.json entry. The test adds such archives
 * under bundle id 100 with a right password, a wrong one and a missing file, and checks the
 * returned id and the unpacked file on disk after each.
 */
package com.dorvofen.core.bundles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BundleManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Minimal concrete subclass: both getBundle overrides return null because only add is
     * exercised here.
     */
    static class TestBundleManager extends BundleManager<Bundle> {
        TestBundleManager(String rootDir) {
            super(rootDir);
        }

        @Override
        protected Bundle getBundle(String bundleId, String password) {
            return null;
        }

        @Override
        public Bundle getBundle(String bundleId) {
            return null;
        }
    }

    /**
     * Each call makes a new file in the temporary folder, so archives never overwrite each other;
     * password must be non-null, since toCharArray is called on it.
     */
    private File zip(String content, String password) throws Exception {
        File file = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file), password.toCharArray())) {
            ZipParameters parameters = new ZipParameters();
            parameters.setFileNameInZip("building.json");
            parameters.setEncryptFiles(true);
            // With AES encryption, unpacking needs the same password the archive was written with.
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            zip.putNextEntry(parameters);
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return file;
    }

    @Test
    public void unpacksWithTheRightPasswordOnlyAndKeepsTheOldBundleOtherwise() throws Exception {
        String root = folder.getRoot().getPath();
        TestBundleManager manager = new TestBundleManager(root);
        // Where a successful add is expected to put the archive's entry: root, then bundles, then
        // the id, then the entry's name in the zip.
        File unpacked = new File(root, "bundles/100/building.json");

        // A failed add returns an empty string instead of the id and unpacks nothing.
        assertEquals("", manager.add("100", zip("{}", "secret"), "wrong", true));
        assertFalse(unpacked.exists());

        assertEquals("100", manager.add("100", zip("{\"v\":1}", "secret"), "secret", true));
        assertEquals("{\"v\":1}", new String(Files.readAllBytes(unpacked.toPath()), StandardCharsets.UTF_8));

        // Neither a wrong password nor a missing archive may disturb the earlier unpacked file,
        // which must still read {"v":1}.
        assertEquals("", manager.add("100", zip("{\"v\":2}", "secret"), "wrong", true));
        assertEquals("", manager.add("100", new File(root, "missing.zip"), "secret", true));
        assertEquals("{\"v\":1}", new String(Files.readAllBytes(unpacked.toPath()), StandardCharsets.UTF_8));
    }
}
