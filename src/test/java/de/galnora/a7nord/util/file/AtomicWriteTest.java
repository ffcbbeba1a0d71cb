/*
 * Tests AtomicWrite in an atomic folder of the app's files directory, which is created before each
 * test. It checks that overwriteAtomic reports success and leaves only the target, holding the
 * latest text. It also checks that listFinishedFiles leaves out names ending in .bak and refuses a
 * path that is not a directory.
 */
package de.galnora.a7nord.util.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.galnora.a7nord.util.designbycontract.PreconditionViolatedException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AtomicWriteTest {

    private final File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "atomic");

    @org.junit.Before
    public void makeDir() {
        dir.mkdirs();
    }

    @Test
    public void overwritingReplacesTheContentAndLeavesNoBackup() throws Exception {
        final File file = new File(dir, "a.json");
        assertTrue(AtomicWrite.overwriteAtomic(file, "first"));
        // The second write replaces the whole content, and no backup file remains next to the
        // target afterwards.
        assertTrue(AtomicWrite.overwriteAtomic(file, "zweiter Stand"));
        assertEquals("zweiter Stand", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertArrayEquals(new String[]{"a.json"}, dir.list());
    }

    @Test(expected = PreconditionViolatedException.class)
    public void finishedFilesLeaveOutBackupsAndNeedADirectory() throws Exception {
        Files.write(new File(dir, "a.jpg").toPath(), new byte[]{1});
        Files.write(new File(dir, "a.jpg.bak").toPath(), new byte[]{1});
        // Only the suffix counts: a.bak.jpg contains .bak but ends in .jpg, so it is listed. The
        // sort is there because listing order is not fixed.
        Files.write(new File(dir, "a.bak.jpg").toPath(), new byte[]{1});
        final String[] finished = AtomicWrite.listFinishedFiles(dir);
        java.util.Arrays.sort(finished);
        assertArrayEquals(new String[]{"a.bak.jpg", "a.jpg"}, finished);
        AtomicWrite.listFinishedFiles(new File(dir, "a.jpg"));
    }
}
