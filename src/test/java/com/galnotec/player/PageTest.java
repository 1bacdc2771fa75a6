/*
 * Before each test, opens a 320 by 240 scene that holds one ProbeWob. The tests then check what
 * the page side does to the core: a posted string pair, closing the page, pausing, and a page with
 * no readable content. The probe is fetched from core.wobs by the index ContentWriter gave it, and
 * its recorded events are read afterwards. The @After hook closes the player only if the core is
 * not already destroyed, because one test closes it itself.
 */
package com.galnotec.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import authoring.ContentWriter;

/** The page's ways in: its scripts, leaving it, and pausing the player. */
public class PageTest {

    private Player player;
    private ProbeWob probe;

    @Before
    public void start() throws Exception {
        final ContentWriter w = new ContentWriter();
        final ContentWriter.Wob main = w.scene(320, 240, 0, 0, false), probe = w.wob(ProbeWob.class.getName());
        main.add(probe);
        player = new Player(w).started();
        // The index is the wob's position in the writer's list, and the test relies on the core
        // using it as the slot in wobs.
        this.probe = (ProbeWob) player.core.wobs[probe.index];
    }

    @After
    public void close() {
        if (!player.core.destroyed) {
            player.close();
        }
    }

    @Test
    public void aMessageFromThePagesScriptReachesTheWobs() throws Exception {
        player.display.postStringPair("one", "two");
        // Two frames give the core time to dispatch the posted pair before the probe's record is
        // read.
        player.frames(2);
        final PlayerEvent message = (PlayerEvent) probe.first(PlayerEvent.EXTERNAL_MESSAGE_EVENT);
        assertArrayEquals(new String[] { "one", "two" }, (String[]) message.getArg());
    }

    @Test
    public void leavingThePageEndsTheLoopAndDestroysTheWobs() throws Exception {
        player.close();
        assertTrue(player.core.destroyed);
        // The frame number read just after closing must not move over the next 100 ms, which shows
        // that the loop has ended.
        final int frame = player.core.getFrameNumber();
        Thread.sleep(100);
        assertEquals(frame, player.core.getFrameNumber());
        // The probe records system event 2 once it has enabled it, so the core must send that
        // event while destroying.
        assertNotNull("system event 2", probe.first(2));
    }

    @Test(timeout = 30000)
    public void aPageWhoseContentCannotBeReadStopsItsPlayerAndCanBeLeft() throws Exception {
        // With no files at all, the page has neither content.zip nor an archives parameter. The
        // core must destroy itself within 10 s while its frame number stays 0.
        final Player unread = new Player(Collections.<String, byte[]> emptyMap());
        for (long end = System.currentTimeMillis() + 10000; !unread.core.destroyed;) {
            assertTrue("the player stops", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        assertEquals(0, unread.core.getFrameNumber());
        unread.close();
    }

    @Test
    public void pausedTimeIsLeftOutOfThePlayersTime() throws Exception {
        player.core._pause(true);
        Thread.sleep(500);
        player.core._pause(false);
        player.frames(2);
        final long behind = System.currentTimeMillis() - player.core.getPlayerTime();
        // The 500 ms pause must show as player time lagging the wall clock by at least 500 ms. The
        // extra 200 ms allowed covers the sleep and the two frames.
        assertTrue("player time is " + behind + " ms behind", behind >= 500 && behind < 700);
    }
}
