/*
 * Writes one scene of text and number wobs joined by wires and plays it. The test then reads the
 * receiving wobs' _value fields from core.wobs, by the indexes ContentWriter gave them. It also
 * checks the output for the loop's status message.
 */
package com.galnotec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import authoring.ContentWriter;
import wobs.number.player.NumberWob;
import wobs.text.player.TextWob;

public class WiresTest {

    @Test
    public void queuedValuesArriveInOrderConstantsReplaceTheValueAndLoopsStop() throws Exception {
        final ContentWriter w = new ContentWriter();
        final ContentWriter.Wob main = w.scene(320, 240, 0x000000, 0, false);
        // values sent at the start, before the first dispatch, wait in the queue
        final ContentWriter.Wob joined = w.text("", false);
        main.add(joined);
        for (String s : new String[] { "a", "b", "c" }) {
            // Each sender pushes its value on start from out-port 1 into in-port 4 of joined. The
            // expected "abc" needs the queue to deliver the values in the order the wobs were
            // added, and joined to combine them in arrival order.
            main.add(w.text(s, true).wire(1, joined, 4));
        }
        final ContentWriter.Wob constant = w.number(0, false);
        // The number 3 leaves on a wire that carries the constant 7.0, so the target must get 7
        // instead of 3.
        main.add(constant).add(w.number(3, true).wire(1, constant, 1, 7.0));
        // a wob that pushes itself whenever it pushes
        final ContentWriter.Wob loop = w.number(1, true);
        // Out-port 1 feeds the wob's own in-port 2. The test expects the player to stop the cycle
        // and print a showStatus message.
        main.add(loop.wire(1, loop, 2));

        final Player player = new Player(w).started();
        try {
            assertEquals("abc", ((TextWob) player.core.wobs[joined.index])._value);
            assertEquals(7, ((NumberWob) player.core.wobs[constant.index])._value, 0);
            assertTrue("the loop stops with a status", player.printed().contains("showStatus: "));
        }
        finally {
            player.close();
        }
    }
}
