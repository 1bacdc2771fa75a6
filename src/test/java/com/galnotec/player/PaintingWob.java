/*
 * A test wob that draws with plain Graphics calls and picks its picture by its name. The one named
 * "clipped" fills yellow through a 5 by 5 clip, then removes the clip and outlines a rounded
 * rectangle and a half disc. Every other name gets a red fill larger than 30 by 20, and "shapes"
 * adds a green line, a white W and a blue 4 by 4 image on top.
 */
package com.galnotec.player;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import wobs.folder.player.FolderWob;

/** A wob for tests that paints itself with Graphics calls; its name says which. */
public class PaintingWob extends FolderWob {

    public void paint(Graphics g) {
        if (getName().equals("clipped")) {
            g.setColor(Color.yellow);
            g.setClip(0, 0, 5, 5);
            g.fillRect(0, 0, 30, 20);
            g.setClip(null);
            g.drawRoundRect(0, 0, 29, 19, 8, 8);
            g.fillArc(16, 4, 8, 8, 0, 180);
            return;
        }
        g.setColor(Color.red);
        g.fillRect(-10, -10, 60, 50);
        if (getName().equals("shapes")) {
            g.setColor(Color.green);
            g.drawLine(0, 15, 29, 15);
            g.setColor(Color.white);
            g.setFont(new Font("Dialog", Font.BOLD, 12));
            g.drawString("W", 2, 12);
            final BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
            final Graphics ig = image.getGraphics();
            ig.setColor(Color.blue);
            ig.fillRect(0, 0, 4, 4);
            g.drawImage(image, 20, 2, null);
        }
    }
}
