/*
 * Downloads bundle 100 from a started sample stub server and checks it with zip4j: every entry is
 * AES-encrypted, the entry names come in a fixed order, a wrong password is refused, and the
 * extracted building.json points its floor SVG at that server.
 */
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StubServerTest {

    /**
     * TemporaryFolder makes a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bundleIsAnAesZipOfTheFilesTheBundleReaderExpects() throws Exception {
        StubServer server = SampleServer.start();
        File bundle = folder.newFile("100.zip");
        try (InputStream in = new URL(server.getBaseUrl() + "/bundles/prod/100/building.bndl").openStream()) {
            // newFile has already made the empty target file, so without REPLACE_EXISTING
            // Files.copy would throw FileAlreadyExistsException.
            Files.copy(in, bundle.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        List<String> names = new ArrayList<>();
        for (FileHeader header : new ZipFile(bundle).getFileHeaders()) {
            assertEquals(EncryptionMethod.AES, header.getEncryptionMethod());
            names.add(header.getFileName());
        }
        // This is a list comparison, so the order of the entries in the zip is checked as well.
        assertEquals(Arrays.asList("building.json", "points.json", "poiTypes.json", "segments.json", "pois.json",
                "floor1.svg", "floor1-detail.svg", "floor2.svg"), names);

        assertThrows(ZipException.class, () -> new ZipFile(bundle, "wrong".toCharArray())
                .extractAll(folder.newFolder().getPath()));
        File dest = folder.newFolder();
        new ZipFile(bundle, StubServer.DEFAULT_BUNDLE_PASSWORD.toCharArray()).extractAll(dest.getPath());
        String building = new String(Files.readAllBytes(new File(dest, "building.json").toPath()), StandardCharsets.UTF_8);
        // The expected svgUrl is built from getBaseUrl rather than fixed, and the space after the
        // colon must match the file exactly.
        assertTrue(building.contains("\"svgUrl\": \"" + server.getBaseUrl() + "/files/buildings/100/floor1.svg\""));
    }
}
