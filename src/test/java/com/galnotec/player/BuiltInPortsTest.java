/*
 * Builds one presentation in which start-time pulses and values drive the built-in ports of plain
 * areas, layers, a probe and scenes. It starts the presentation and checks bounds, opacity, child
 * order, focus, visibility and stage pixels. A second test swaps in a component that gives each
 * input event its own thread, and checks that a click still moves a wob after another wob failed
 * on an event.
 */
package com.galnotec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;

import org.junit.Test;

import authoring.ContentWriter;

/** The ports that every wob has (Wob.processInportEvent) and a scene's own. */
public class BuiltInPortsTest {

    private ContentWriter w;
    private ContentWriter.Wob main;

    /**
     * A folder wob given an area. visible is set after creation so that both starting states can
     * be tested.
     */
    private ContentWriter.Wob area(int x, int y, int width, int height, boolean visible) {
        final ContentWriter.Wob wob = w.folder().area(x, y, width, height);
        wob.visible = visible;
        return wob;
    }

    private void trigger(ContentWriter.Wob target, int inPort) {
        // A bool that sends true at the start, wired from its out-port 1, acts as a one-time pulse
        // to the target's in-port.
        main.add(w.bool(true, true).wire(1, target, inPort));
    }

    private Wob wob(Player player, ContentWriter.Wob wob) {
        // ContentWriter indexes match the player's wob array, so each written wob maps straight to
        // its running one.
        return player.core.wobs[wob.index];
    }

    /** The wobs of the children in the order of their parent's layer; index 0 is drawn last. */
    private String order(Player player, ContentWriter.Wob parent) {
        String order = "";
        for (Component c : wob(player, parent)._container.getComponents()) {
            order += ((AwtArea) c).getWob().getName();
        }
        return order;
    }

    /** A parent with the children X, Y and Z, added in that order. */
    private ContentWriter.Wob layer(ContentWriter.Wob[] xyz) {
        // The parent and its children are hidden so they leave the stage pixels alone.
        final ContentWriter.Wob parent = area(0, 0, 10, 10, false);
        main.add(parent);
        for (int i = 0; i < 3; i++) {
            xyz[i] = area(0, 0, 10, 10, false);
            xyz[i].name = "XYZ".substring(i, i + 1);
            parent.add(xyz[i]);
        }
        return parent;
    }

    @Test
    public void portsPlaceSizeFadeOrderFocusShowHideAndStampAWob() throws Exception {
        w = new ContentWriter();
        main = w.scene(320, 240, 0x000000, 0, false);
        final ContentWriter.Wob centred = area(0, 0, 20, 10, false), cornered = area(0, 0, 20, 10, false),
                sized = area(100, 100, 20, 10, false), faded = area(0, 0, 20, 10, false);
        centred.fixPoint = 0;
        sized.fixPoint = 0;
        main.add(centred).add(cornered).add(sized).add(faded);
        // Port 29004 places a wob at the sent point. centred has fix point 0, so its centre goes
        // to (50, 40), giving the corner (40, 35).
        main.add(w.number2D(50, 40, true).wire(1, centred, 29004).wire(1, cornered, 29004));
        // Port 29006 sizes a wob. sized keeps its centre at (110, 105) while growing to 40 x 20,
        // so its corner becomes (90, 95).
        main.add(w.number2D(40, 20, true).wire(1, sized, 29006));
        main.add(w.number(40, true).wire(1, faded, 29013));

        final ContentWriter.Wob[] top = new ContentWriter.Wob[3], bottom = new ContentWriter.Wob[3],
                up = new ContentWriter.Wob[3], down = new ContentWriter.Wob[3];
        final ContentWriter.Wob topParent = layer(top), bottomParent = layer(bottom), upParent = layer(up),
                downParent = layer(down);
        // All four expected orders fit a starting order of Z, Y, X. X to the top gives XZY, Z to
        // the bottom gives YXZ, X one up gives ZXY and Z one down gives YZX.
        trigger(top[0], 29014);
        trigger(bottom[2], 29015);
        trigger(up[0], 29016);
        trigger(down[2], 29017);

        final ContentWriter.Wob focused = w.wob(ProbeWob.class.getName()).area(0, 200, 10, 10);
        main.add(focused);
        trigger(focused, 29018);

        final ContentWriter.Wob shown = area(0, 0, 10, 10, false), hidden = area(0, 0, 10, 10, true),
                descendant = w.wob(ProbeWob.class.getName()).area(0, 0, 5, 5);
        main.add(shown).add(hidden);
        hidden.add(descendant);
        trigger(shown, 30002);
        trigger(hidden, 30003);

        final ContentWriter.Wob stamped = w.scene(40, 30, 0xFFCC00, 0, false).area(200, 150, 40, 30);
        stamped.add(w.scene(1, 1, 0, 0, false).area(0, 0, 1, 1));
        // Out-port 29107 feeds the click point to the scene's own placing port, as the second
        // test's click at (110, 110) also shows.
        stamped.wire(29107, stamped, 29004);
        main.add(stamped);
        trigger(stamped, 30001);

        // a scene sends itself on its out-port 0 when its in-port 0 asks, or at the start if it says so
        final ContentWriter.Wob asked = w.scene(10, 10, 0, 0, false), announcing = w.scene(10, 10, 0, 0, true),
                silent = w.scene(10, 10, 0, 0, false);
        final ContentWriter.Wob hiddenByAsked = area(0, 0, 10, 10, true), hiddenByAnnouncing = area(0, 0, 10, 10, true),
                notHidden = area(0, 0, 10, 10, true);
        main.add(asked.wire(0, hiddenByAsked, 30003)).add(announcing.wire(0, hiddenByAnnouncing, 30003))
                .add(silent.wire(0, notHidden, 30003)).add(hiddenByAsked).add(hiddenByAnnouncing).add(notHidden);
        trigger(asked, 0);

        final Player player = new Player(w).started();
        try {
            assertEquals("a centred fix point places the centre", new java.awt.Rectangle(40, 35, 20, 10),
                    wob(player, centred).getBounds());
            assertEquals(new java.awt.Rectangle(50, 40, 20, 10), wob(player, cornered).getBounds());
            assertEquals(new java.awt.Rectangle(90, 95, 40, 20), wob(player, sized).getBounds());
            assertEquals(40, wob(player, faded)._getOpacityInRealScene(), 0);

            assertEquals("XZY", order(player, topParent));
            assertEquals("YXZ", order(player, bottomParent));
            assertEquals("ZXY", order(player, upParent));
            assertEquals("YZX", order(player, downParent));

            final Component area = wob(player, focused)._container;
            // Focus moves asynchronously, so the focus owner is polled for up to 5 seconds before
            // the assertion.
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                    && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != area;) {
                Thread.sleep(10);
            }
            assertEquals(area, KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());

            assertTrue(wob(player, shown).isVisible());
            assertFalse(wob(player, hidden).isVisible());
            assertTrue("hiding tells the descendants", ((ProbeWob) wob(player, descendant)).ancestorDeactivated);

            player.click(210, 160);

            player.frames(3);
            // (203, 153) lies in the old area but left of the moved area, which starts at (210,
            // 160). (245, 185) lies only in the moved area.
            assertEquals("the stamp stays where the wob was", 0xFFCC00, player.shown(203, 153));
            assertEquals(0xFFCC00, player.shown(245, 185));

            assertFalse(wob(player, hiddenByAsked).isVisible());
            assertFalse(wob(player, hiddenByAnnouncing).isVisible());
            assertTrue(wob(player, notHidden).isVisible());
        }
        finally {
            player.close();
        }
    }

    @Test(timeout = 30000)
    public void withADebuggerAttachedInputStillArrivesAfterAWobFailedOnAnEvent() throws Exception {
        w = new ContentWriter();
        main = w.scene(320, 240, 0x000000, 0, false);
        final ContentWriter.Wob failing = w.wob(ProbeWob.class.getName()).area(0, 0, 20, 20),
                moving = w.scene(20, 20, 0xFFCC00, 0, false).area(100, 100, 20, 20);
        failing.wire(29105, failing, 30002);
        moving.wire(29107, moving, 29004);
        main.add(failing).add(moving);
        final Player player = new Player(w).started();
        try {
            // the debugger's component: each input event is then handled on a thread of its own
            player.core.awtComponent = new Canvas();
            // The first click goes to the probe and the second to moving, which must still reach
            // the click point after the earlier failure.
            player.click(10, 10);
            player.click(110, 110);
            player.frames(3);
            assertEquals(new Rectangle(110, 110, 20, 20), wob(player, moving).getBounds());
        }
        finally {
            // Reset to null before close, even when an assertion has failed.
            player.core.awtComponent = null;
            player.close();
        }
    }
}
