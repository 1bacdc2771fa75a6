package com.galnotec.player;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * The tryout overlay: a plain notice drawn over the bottom right corner of
 * the stage, every frame. Nothing lifts it.
 */
public final class Tocl implements ToclInterface {

    private static final String NOTICE = "Tryout version";

    /** How long a tryout presentation is held back before it starts. */
    private static final long TRYOUT_SLEEP_MS = 3000L;

    private final Core core;

    /** The pixels of the notice. */
    private int[] noticePixels;

    /** Where the notice lies on the stage, or null while there is no stage. */
    private Rectangle bounds;

    public Tocl(Core core) {
        this.core = core;
        final Font f = new Font("Dialog", Font.BOLD, 12);
        final FontMetrics fm = core.getDisplay().getAwtContainer().getFontMetrics(f);
        final int width = fm.stringWidth(NOTICE) + 8;
        final int height = fm.getAscent() + fm.getDescent() + 4;
        final Image image = core.getDisplay()._createImage(width, height);
        final Graphics g = image.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.black);
        g.setFont(f);
        g.drawString(NOTICE, 4, fm.getAscent() + 2);
        g.drawRect(0, 0, width - 1, height - 1);
        noticePixels = new int[width * height];
        PlayerTools.grabPixels(image, noticePixels, new Rectangle(0, 0, width, height));
        bounds = new Rectangle(0, 0, width, height);
    }

    /** Holds a tryout presentation back a few seconds before it starts. */
    public static void tryoutSleep(Core core) {
        core.sleepMillis(TRYOUT_SLEEP_MS);
    }

    public void draw() {
        if (core._getRootScene() == null) {
            return;
        }
        final WfImage stage = core._getRootScene().getStageImage();
        final Rectangle visible = bounds.intersection(new Rectangle(0, 0, stage.getWidth(), stage.getHeight()));
        final int[] pixels = stage.getPixels();
        for (int y = visible.y; y < visible.y + visible.height; y++) {
            for (int x = visible.x; x < visible.x + visible.width; x++) {
                pixels[y * stage.getWidth() + x] = noticePixels[(y - bounds.y) * bounds.width + x - bounds.x];
            }
        }
    }

    public void updateBounds() {
        if (core._getRootScene() != null) {
            final WfImage stage = core._getRootScene().getStageImage();
            bounds.setLocation(stage.getWidth() - bounds.width - 2, stage.getHeight() - bounds.height - 2);
        }
    }
}
