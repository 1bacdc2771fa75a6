/*
 * Starts the Sample content in a fresh Player before each test and closes it after. The tests
 * check the stage only by sampling painted pixels: the main colour, the child colour and the
 * overlay's corner pixels.
 */
package com.galnotec.player;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import authoring.Sample;

/** The sample presentation, started from its page as the README's start command does. */
public class SampleTest {

    /**
     * Main and child scene colours that the assertions look for.
     */
    private static final int MAIN = 0x336699, CHILD = 0xFFCC00;

    private Player player;

    @Before
    public void start() throws Exception {
        player = new Player(Sample.content()).started();
    }

    @After
    public void close() {
        player.close();
    }

    @Test
    public void theStageShowsTheScenesWhereTheStartPointPutsTheChildAndTheOverlay() throws Exception {
        // These points pin down where the child was placed. (100, 80) and (61, 108) must be inside
        // it, and (141, 80), at the same height, must be beside it.
        assertEquals(MAIN, player.shown(20, 200));
        assertEquals(CHILD, player.shown(100, 80));
        assertEquals(CHILD, player.shown(61, 108));
        assertEquals(MAIN, player.shown(141, 80));
        // the notice's frame in the bottom right corner, white inside
        assertEquals(0x000000, player.shown(317, 237));
        assertEquals(0xFFFFFF, player.shown(316, 236));
    }

    @Test
    public void aClickOnTheChildSceneMovesItToTheClick() throws Exception {
        // After a click inside the child and three frames, the child must cover (168, 128), and
        // the main colour must show at (65, 55).
        player.click(130, 100);
        player.frames(3);
        assertEquals(CHILD, player.shown(168, 128));
        assertEquals(MAIN, player.shown(65, 55));
        // The point (250, 200) lies outside the moved child, so this click must leave the child
        // where it is.
        player.click(250, 200);
        player.frames(3);
        assertEquals("a click beside the child does not move it", CHILD, player.shown(168, 128));
    }
}
