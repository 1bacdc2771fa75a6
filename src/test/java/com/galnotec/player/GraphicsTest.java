/*
 * Checks that drawing calls made by PaintingWob instances show on the stage inside each wob's
 * area, cut to that area, and mixed with the scene colour by the wob's opacity.
 */
package com.galnotec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import authoring.ContentWriter;

public class GraphicsTest {

    private static final int SCENE = 0x204060;

    /**
     * Each painting is 30 x 20 at y 40; only its x, name and opacity differ.
     */
    private static ContentWriter.Wob painting(ContentWriter w, String name, int x, float opacity) {
        final ContentWriter.Wob wob = w.wob(PaintingWob.class.getName()).area(x, 40, 30, 20);
        wob.name = name;
        wob.opacity = opacity;
        return wob;
    }

    @Test
    public void aWobsGraphicsCallsShowInItsAreaBlendedByItsOpacity() throws Exception {
        final ContentWriter w = new ContentWriter();
        w.scene(320, 240, SCENE, 0, false).add(painting(w, "shapes", 40, 100)).add(painting(w, "faded", 100, 50))
                .add(painting(w, "clipped", 160, 100));
        final Player player = new Player(w).started();
        try {
            // "shapes" at (40, 40), 30 x 20: its fillRect reaches past its area
            assertEquals(0xFF0000, player.shown(41, 41));
            // (38, 45), (71, 45) and (45, 61) lie just left of, right of and below the area from
            // (40, 40) to (69, 59). The scene colour there shows the fill is cut to the area.
            assertEquals(SCENE, player.shown(38, 45));
            assertEquals(SCENE, player.shown(71, 45));
            assertEquals(SCENE, player.shown(45, 61));
            assertEquals("drawLine", 0x00FF00, player.shown(50, 55));
            assertEquals("drawImage", 0x0000FF, player.shown(61, 43));
            boolean text = false;
            // The exact pixels of the text depend on the font, so the test only looks for any
            // strongly green pixel in a 10 x 11 block.
            for (int x = 42; x < 52; x++) {
                for (int y = 42; y < 53; y++) {
                    text |= (player.shown(x, y) & 0x00FF00) > 0x008000;
                }
            }
            assertTrue("drawString", text);

            // "faded": red at opacity 50 over the scene
            final int faded = player.shown(110, 50);
            // Red at half opacity over 0x204060 gives (0xFF + 0x20) / 2 = 0x8F for red, 0x40 / 2 =
            // 0x20 for green and 0x60 / 2 = 0x30 for blue, each allowed 3 either way.
            assertEquals(0x8F, faded >> 16, 3);
            assertEquals(0x20, faded >> 8 & 0xFF, 3);
            assertEquals(0x30, faded & 0xFF, 3);

            // "clipped" at (160, 40): a fill clipped to 5 x 5, then a round rectangle after setClip(null)
            // and the upper half of a disc
            assertEquals(0xFFFF00, player.shown(162, 42));
            assertEquals(SCENE, player.shown(170, 50));
            assertEquals(0xFFFF00, player.shown(175, 40));
            assertEquals("fillArc", 0xFFFF00, player.shown(180, 46));
            assertEquals(SCENE, player.shown(180, 50));
        }
        finally {
            player.close();
        }
    }
}
