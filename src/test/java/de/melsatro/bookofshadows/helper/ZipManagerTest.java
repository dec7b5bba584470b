/*
 * Checks that ZipManager round trips files. Two files from different folders are zipped, then
 * unzipped into one target folder, where each comes back under its bare file name with the same
 * bytes. The archive path is then overwritten with hand-built archives whose entries lead out of
 * the target, and unzipping them must create nothing there. The second test checks that a folder
 * entry followed by a file inside it unpacks into a matching subfolder.
 */
package de.melsatro.bookofshadows.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import de.melsatro.bookofshadows.AppTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ZipManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void zipThenUnzipGivesTheFilesBackByNameAndSkipsEntriesLeavingTheTarget() throws Exception {
        File page = tmp.newFolder("a").toPath().resolve("page.html").toFile();
        File image = tmp.newFolder("b").toPath().resolve("moon.png").toFile();
        Files.write(page.toPath(), bytes("<p>Esbat</p>"));
        byte[] png = new byte[10000];
        // The cast wraps i modulo 256, so the 10000 bytes cycle through every byte value and the
        // round trip is checked on binary content, not only text.
        for (int i = 0; i < png.length; i++) png[i] = (byte) i;
        Files.write(image.toPath(), png);
        String zip = new File(tmp.getRoot(), "book.zip").getPath();

        ZipManager zipper = new ZipManager();
        zipper.zip(new String[]{page.getPath(), image.getPath()}, zip);
        // The target gets a trailing separator and does not exist yet, so the reads below pass
        // only if unzip creates it.
        String out = new File(tmp.getRoot(), "out").getPath() + File.separator;
        zipper.unzip(zip, out);
        assertArrayEquals(bytes("<p>Esbat</p>"), Files.readAllBytes(new File(out, "page.html").toPath()));
        assertArrayEquals(png, Files.readAllBytes(new File(out, "moon.png").toPath()));

        // Overwrites book.zip with one entry, ../escaped.txt, which resolved against out would
        // land in the temporary root checked below.
        try (ZipOutputStream evil = new ZipOutputStream(new FileOutputStream(zip))) {
            evil.putNextEntry(new ZipEntry("../escaped.txt"));
            evil.write(bytes("x"));
        }
        zipper.unzip(zip, out);
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());

        // A sibling folder whose name begins with the target's name is outside it too.
        File sibling = tmp.newFolder("out2");
        try (ZipOutputStream evil = new ZipOutputStream(new FileOutputStream(zip))) {
            evil.putNextEntry(new ZipEntry("../out2/escaped.txt"));
            evil.write(bytes("x"));
        }
        zipper.unzip(zip, out);
        assertFalse(new File(sibling, "escaped.txt").exists());
    }

    @Test
    public void folderEntriesAreMadeInsideTheTarget() throws Exception {
        String zip = new File(tmp.getRoot(), "book.zip").getPath();
        // putNextEntry closes the previous entry, so pics/ is written as an empty folder entry
        // before the file inside it.
        try (ZipOutputStream archive = new ZipOutputStream(new FileOutputStream(zip))) {
            archive.putNextEntry(new ZipEntry("pics/"));
            archive.putNextEntry(new ZipEntry("pics/moon.png"));
            archive.write(bytes("png"));
        }
        String out = new File(tmp.getRoot(), "out").getPath() + File.separator;
        new ZipManager().unzip(zip, out);
        assertArrayEquals(bytes("png"), Files.readAllBytes(new File(out, "pics/moon.png").toPath()));
    }
}
