/*
 * Tests BackgroundImageService on a test-images folder in the app's files directory, with images
 * served by TestConfigurationServer: how a URL becomes a file name, how an update prunes stray
 * files and fetches only missing ones, and which URL is offered as background.
 */
package de.galnora.a7nord.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.galnora.a7nord.AppTestBase;
import de.galnora.a7nord.TestConfigurationServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

public class BackgroundImageServiceTest extends AppTestBase {

    private static final String IMAGES = TestConfigurationServer.ADDRESS + "/backgrounds/";

    private final File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "test-images");
    private final BackgroundImageService service = new BackgroundImageService(dir);

    @Test
    public void fileNamesAreTheMd5OfTheUrl() {
        // The name is the lowercase hex MD5 of the whole string plus .jpg; md5 on its own adds no
        // extension.
        assertEquals("900150983cd24fb0d6963f7d28e17f72.jpg", service.convertToFileName("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", BackgroundImageService.md5(""));
    }

    @Test
    public void anUpdateDeletesUnlistedFilesAndDownloadsOnlyNewOnes() throws Exception {
        final File kept = new File(dir, service.convertToFileName(IMAGES + "elbe.jpg"));
        Files.write(kept.toPath(), new byte[]{7});
        Files.write(new File(dir, "old.jpg").toPath(), new byte[]{8});
        // An empty list deletes nothing, so both the elbe file and the stray old.jpg remain.
        service.updateBackgroundImages(Collections.<String>emptyList());
        assertEquals(2, dir.list().length);

        // With a non-empty list, old.jpg is deleted and the elbe file keeps its byte 7 because its
        // name already matches. Only harbour.jpg is downloaded.
        service.updateBackgroundImages(Arrays.asList(IMAGES + "elbe.jpg", IMAGES + "harbour.jpg"));
        final String[] names = dir.list();
        Arrays.sort(names);
        final String harbour = service.convertToFileName(IMAGES + "harbour.jpg");
        assertArrayEquals(new String[]{kept.getName(), harbour}, names);
        assertArrayEquals(new byte[]{7}, Files.readAllBytes(kept.toPath()));
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/backgrounds/harbour.jpg").toPath()), Files.readAllBytes(new File(dir, harbour).toPath()));
    }

    @Test
    public void theDefaultImageIsUsedUntilOneIsStored() throws Exception {
        assertEquals("file:///android_asset/standard_background.jpg", service.getRandomBackgroundImageFilename());
        // A name ending in .bak does not count as a stored image. Once there is one finished file,
        // the random pick has a single outcome.
        Files.write(new File(dir, "a.jpg.bak").toPath(), new byte[]{1});
        assertEquals("file:///android_asset/standard_background.jpg", service.getRandomBackgroundImageFilename());
        Files.write(new File(dir, "a.jpg").toPath(), new byte[]{1});
        assertEquals("file://" + new File(dir, "a.jpg").getAbsolutePath(), service.getRandomBackgroundImageFilename());
    }
}
