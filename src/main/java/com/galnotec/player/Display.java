package com.galnotec.player;

import java.awt.Container;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Vector;

/** The surface the player shows itself through; the display is an applet. */
public interface Display {

    String getParameter(String name);

    void showStatus(String status);

    Container getAwtContainer();

    void showDocument(URL url, String target);

    Image _createImage(int width, int height);

    /** Shows the loading progress, 0-100, until the stage appears. */
    void _setProgress(int percent);

    /** Sets the stage pixels that the display shows. */
    void _setDisplayData(int[] pixels, int width, int height);

    /** Shows the changed regions (Rectangles) of the stage pixels. */
    void _updateDisplay(Vector regions);

    /** Returns where the stage is drawn, or null before there is a stage. */
    Rectangle _getDisplayRect();

    void processKeyEvent(KeyEvent event);

    void _decidePopup(MouseEvent event);
}
