/*
 * Types keys into a presentation loaded from a zip archive and checks that a probe wob receives
 * them. It also checks that typing "wobs" and then a command prints memory figures or toggles a
 * display over the stage corner, and that a wrong key breaks the sequence.
 */
package com.galnotec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Event;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import authoring.ContentWriter;

public class KeyboardTest {

    private static final String SEQUENCE = "wobs";
    private static final int MAIN = 0x336699;

    /**
     * Polls the stage pixel at (5, 5) every 20 ms and fails after 5 seconds.
     */
    private static void waitFor(Player player, int rgb) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; player.shown(5, 5) != rgb;) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the stage does not show " + Integer.toHexString(rgb) + " at the corner of the text over the stage");
            }
            Thread.sleep(20);
        }
    }

    private static List<String> lines(String text) {
        // Splits the printed output on either line ending so that figures can be matched as whole
        // lines.
        return Arrays.asList(text.split("\\r?\\n"));
    }

    @Test(timeout = 60000)
    public void keysReachTheWobsAndTheSequenceOpensTheShortcuts() throws Exception {
        final ContentWriter w = new ContentWriter();
        final ContentWriter.Wob main = w.scene(320, 240, MAIN, 0, false);
        final ContentWriter.Wob probe = w.wob(ProbeWob.class.getName());
        main.add(probe);
        // Content size in bytes; the report is expected to show it in KiB, cut to two decimals.
        final int contentSize = w.toBytes().length;
        final Map<String, byte[]> entries = Player.archive(w);
        // Adds an entry of zero bytes, so the report must cope with an empty resource.
        entries.put("folder/", new byte[0]); // a resource of no bytes in the memory report
        final Player player = new Player(Collections.singletonMap("content.zip", ContentWriter.zip(entries, false)),
                Player.withArchives("content.zip")).started();
        try {
            player.type("k");
            player.frames(2);
            final ProbeWob wob = (ProbeWob) player.core.wobs[probe.index];
            assertEquals('k', ((KeyEvent) ((PlayerEvent) wob.first(PlayerEvent.KEY_EVENT)).getArg()).getKeyChar());
            assertEquals("system event 3", 'k', ((Event) wob.first(KeyEvent.KEY_PRESSED)).key);

            // "wox" breaks the sequence, so the "bs" and "mem" that follow must not print a
            // report.
            player.type("wox" + "bs" + "mem");
            assertFalse("a wrong key in the sequence starts it over",
                    lines(player.printed()).contains(String.valueOf(PlayerTools.cutDecimals(contentSize / 1024.0, 2))));

            player.type(SEQUENCE + "mem");
            final List<String> report = lines(player.printed());
            assertTrue("the resources' figure", report.contains(String.valueOf(PlayerTools.cutDecimals(contentSize / 1024.0, 2))));
            // Dividing the memory use by 1.048576E06 gives mebibytes, which are then cut to two
            // decimals.
            final double mainMemory = PlayerTools.cutDecimals(player.core.wobs[0].getMemoryUsage() / 1.048576E06, 2);
            assertTrue("the main scene's figure with its id", report.contains(mainMemory + "0"));

            player.type(SEQUENCE + "wm0\n");
            // A 320 x 240 buffer at 4 bytes a pixel is 307200 bytes, or 0.29296875 MiB before
            // cutting to three decimals.
            assertTrue("the main scene's front buffer",
                    lines(player.printed()).contains(String.valueOf(PlayerTools.cutDecimals(320 * 240 * 4 / 1048576.0, 3))));

            player.type(SEQUENCE + "fps");
            // The first fps covers the corner with black; the second removes it, so the scene
            // colour returns.
            waitFor(player, 0x000000);
            player.type(SEQUENCE + "fps");
            waitFor(player, MAIN);

            player.type(SEQUENCE + "time");
            waitFor(player, 0x000000);
        }
        finally {
            player.close();
        }
    }
}
