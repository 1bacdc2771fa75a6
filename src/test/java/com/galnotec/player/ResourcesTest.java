/*
 * Writes archives and loose files beside a page, opens them in a Player and queries the core's
 * ResourceManager directly. The first test covers lookup by full name and by the name without its
 * leading number and dash, a scrambled archive, the background queue, the ext: prefix, missing
 * names and a truncated archive. The second covers the externalfolder parameter, memory counted
 * for image data and pixels, and conversion to an AWT Image. Every text read goes through a helper
 * that waits for the resource to complete.
 */
package com.galnotec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

import authoring.ContentWriter;

public class ResourcesTest {

    private static byte[] bytes(String text) throws Exception {
        return text.getBytes("UTF-8");
    }

    /**
     * Polls every 10 ms for at most 10 s and fails with the resource's file name. Once the
     * resource is complete, it decodes the whole of its data as UTF-8.
     */
    private static String text(Resource resource) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !resource.isComplete();) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(resource.getFileName() + " does not load");
            }
            Thread.sleep(10);
        }
        return new String(resource.data, "UTF-8");
    }

    private static ContentWriter content() {
        final ContentWriter w = new ContentWriter();
        w.scene(320, 240, 0, 0, false);
        return w;
    }

    @Test
    public void resourcesComeFromArchivesByNameOrAliasFromTheQueueAndFromTheExternalFolder() throws Exception {
        final ContentWriter content = content();
        // Naming a loose file in the content's queue asks the core to load it with no getResource
        // call.
        content.queued.add("queued.txt");
        final Map<String, byte[]> plain = Player.archive(content), scrambled = new LinkedHashMap<>();
        plain.put("7-seven.txt", bytes("seven"));
        plain.put("img/12-twelve.txt", bytes("twelve"));
        scrambled.put("3-three.txt", bytes("three"));
        scrambled.put("img/4-four.txt", bytes("four"));
        final Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("plain.zip", ContentWriter.zip(plain, false));
        // Every byte of this archive is XORed with 0xAA, so the manager must unscramble it before
        // three.txt and img/4-four.txt can be found.
        files.put("scrambled.zip", ContentWriter.zip(scrambled, true));
        files.put("queued.txt", bytes("queued"));
        files.put("external.txt", bytes("external"));
        String numbers = "";
        for (int i = 0; i < 2000; i++) {
            numbers += i + " ";
        }
        final byte[] whole = ContentWriter.zip(Collections.singletonMap("cut.txt", bytes(numbers)), false);
        // ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset of the first
        // "cut.txt". The archive keeps only the 200 bytes after that point and drops everything
        // beyond.
        files.put("cut.zip", Arrays.copyOf(whole, new String(whole, "ISO-8859-1").indexOf("cut.txt") + 200));
        // The archives parameter lists the three zips, separated by commas. queued.txt and
        // external.txt stay loose beside the page.
        final Player player = new Player(files, "archives", "plain.zip,scrambled.zip,cut.zip").started();
        try {
            final ResourceManager resources = player.core._getResourceManager();
            assertEquals("seven", text(resources.getResource("7-seven.txt")));
            // The short name must give the very same Resource object as the numbered name, not a
            // second load.
            assertSame(resources.getResource("7-seven.txt"), resources.getResource("seven.txt"));
            assertEquals("twelve", text(resources.getResource("img/twelve.txt")));
            assertEquals("three", text(resources.getResource("three.txt")));
            // In the scrambled archive, both the full numbered path and the path without its
            // number must find the entry.
            assertEquals("four", text(resources.getResource("img/4-four.txt")));
            assertEquals("four", text(resources.getResource("img/four.txt")));

            // The queued file is looked up in the manager's map directly, so no getResource call
            // loads it. The loop waits up to 10 s for the file to appear, and the next line fails
            // if it never does.
            for (long end = System.currentTimeMillis() + 10000; resources._resources.get("queued.txt") == null
                    && System.currentTimeMillis() < end;) {
                Thread.sleep(10);
            }
            assertEquals("loaded in the background", "queued", text((Resource) resources._resources.get("queued.txt")));

            // With no externalfolder parameter, ext: reads the file from the page's own folder.
            assertEquals("external", text(resources.getResource("ext:external.txt")));

            assertNull(resources.getResource("missing.txt"));
            assertNull(resources.getResource("missing.txt"));
            // Splitting with limit -1 keeps trailing empty strings, so n occurrences give n + 1
            // pieces. Two failed lookups must print the name only once.
            assertEquals("reported once", 1, player.printed().split("missing\\.txt", -1).length - 1);
            assertNull(resources.getImage("missing.png"));

            // Whatever the truncated archive yields must be a prefix of the written text; an empty
            // result passes too.
            assertTrue("an archive cut short ends where it breaks", numbers.startsWith(text(resources.getResource("cut.txt"))));
        }
        finally {
            player.close();
        }
    }

    @Test
    public void aPageParameterReplacesTheExternalFolderAndAnImageResourceBecomesPixels() throws Exception {
        // A 3 by 2 picture whose ARGB values are set row by row, so index 4 is the pixel at x 1, y
        // 1, which is white.
        final BufferedImage picture = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        final int[] argb = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF000000, 0xFFFFFFFF, 0xFF808080 };
        picture.setRGB(0, 0, 3, 2, argb, 0, 3);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        final ContentWriter content = content();
        final Map<String, byte[]> entries = Player.archive(content);
        entries.put("5-picture.png", png.toByteArray());
        final File external = Files.createTempDirectory("external").toFile();
        Player.write(new File(external, "external.txt"), bytes("elsewhere"));
        final Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("content.zip", ContentWriter.zip(entries, false));
        // A file with the same name beside the page; the folder given by the parameter must win
        // over it.
        files.put("external.txt", bytes("beside the page"));
        final Player player = new Player(files, "archives", "content.zip",
                "externalfolder", external.toURI().toURL().toString()).started();
        try {
            final ResourceManager resources = player.core._getResourceManager();
            final Resource elsewhere = resources.getResource("ext:external.txt");
            assertEquals("elsewhere", text(elsewhere));

            // Bytes held as data: the content file, the PNG as stored and the external text.
            // Decoded pixels are counted on top of these.
            final int data = content.toBytes().length + png.size() + elsewhere.data.length;
            final WfImage image = resources.getResource("picture.png").getWfImage();
            assertEquals(3, image.getWidth());
            assertEquals(2, image.getHeight());
            // Decoded pixels count four bytes each, so 3 * 2 * 4 = 24 bytes are added; 1000 bytes
            // of data would read 1024.
            assertEquals("data and pixels", data + 3 * 2 * 4, resources.getMemoryUsage());
            assertEquals(argb[4], image.getPixels()[4]);
            // Once getPixels has returned, memory usage must drop back to the data alone.
            assertEquals("releasing the last reference flushes the pixels", data, resources.getMemoryUsage());

            final Image awt = resources.getResource("picture.png").getImage();
            final int[] grabbed = new int[6];
            // grabPixels blocks until all six pixels arrive in the default RGB colour model, which
            // packs them as ARGB ints that can be compared with argb.
            new PixelGrabber(awt, 0, 0, 3, 2, grabbed, 0, 3).grabPixels();
            for (int i = 0; i < 6; i++) {
                assertEquals(argb[i], grabbed[i]);
            }
        }
        finally {
            player.close();
        }
    }
}
