package com.galnotec.player;

/** The overlay that is drawn over the stage. */
public interface ToclInterface {

    /** Draws the overlay over the stage pixels; called each frame after rendering. */
    void draw();

    /** Places the overlay again after a layout change. */
    void updateBounds();
}
