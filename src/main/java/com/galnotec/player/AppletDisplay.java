/*
 * Runs the player inside a page. init reads each named archive from the code base into a byte
 * array and advances a progress bar as it goes, then hands the arrays, the applet size and the
 * applet itself to a new Core. Core then drives the display through the Display methods:
 * _setDisplayData gives it the stage pixel array, and _updateDisplay re-sends changed rectangles
 * of that array, which paint draws at displayRect. Until a stage image exists, paint shows only
 * the progress bar.
 */
package com.galnotec.player;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The applet that shows the player on a page. Its parameter "archives" names
 * the resource archives (comma separated), which are loaded from its code base.
 */
public class AppletDisplay extends Applet implements Display {

    /**
     * Created at the end of init. destroy, key events and postStringPair all forward to it, so
     * none of them may run before init.
     */
    protected Core core;

    /** The loading progress, 0-100, shown until the stage appears. */
    private int progress;

    /**
     * Animated source over the core's pixel array. It is null until _setDisplayData, so
     * _updateDisplay must not be called before that.
     */
    private MemoryImageSource stageSource;
    private Image stageImage;
    /**
     * Always at the origin with the stage's size; the repaints in _updateDisplay are offset by it.
     */
    private Rectangle displayRect;

    public void init() {
        setLayout(null);
        // Key events are enabled explicitly so that processKeyEvent receives them even though no
        // key listener is added.
        enableEvents(AWTEvent.KEY_EVENT_MASK);
        final Vector archives = new Vector();
        final String names = getParameter("archives");
        if (names != null) {
            final StringTokenizer tokens = new StringTokenizer(names, ",");
            final int count = tokens.countTokens();
            // i counts from 1 so the bar reaches 75 after the last archive: with three archives it
            // shows 25, 50 and 75. The body runs only while a token remains, so count is at least
            // 1 here and the division is safe from zero.
            for (int i = 1; tokens.hasMoreTokens(); i++) {
                try {
                    // An archive that fails to load is printed and left out, so the vector holds
                    // only the archives that loaded, in the order they were named.
                    archives.addElement(readAll(new URL(getCodeBase(), tokens.nextToken().trim())));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                _setProgress(75 * i / count);
            }
        }
        core = new Core();
        core.init(archives, getSize().width, getSize().height, getCodeBase(), this, true);
    }

    /**
     * Reads the whole stream in 8 KiB chunks until read returns -1. The finally closes the stream
     * even when reading fails.
     */
    private static byte[] readAll(URL url) throws java.io.IOException {
        final InputStream in = url.openStream();
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
        finally {
            in.close();
        }
    }

    public void destroy() {
        core.stopAndWait();
    }

    /** For the page's scripts: hands the two strings to the presentation. */
    public void postStringPair(String string1, String string2) {
        core.postStringPair(string1, string2);
    }

    public Container getAwtContainer() {
        return this;
    }

    public void showDocument(URL url, String target) {
        getAppletContext().showDocument(url, target);
    }

    public Image _createImage(int width, int height) {
        return createImage(width, height);
    }

    public void _setProgress(int percent) {
        progress = percent;
        repaint();
    }

    public void _setDisplayData(int[] pixels, int width, int height) {
        // The colour model takes the low 24 bits as red, green and blue. The scan size equals the
        // width, so row y starts at index y * width.
        stageSource = new MemoryImageSource(width, height,
                new DirectColorModel(24, 0xFF0000, 0x00FF00, 0x0000FF), pixels, 0, width);
        // Animated mode lets newPixels push later changes in the same array to the image, instead
        // of a new image being built for each change.
        stageSource.setAnimated(true);
        stageImage = createImage(stageSource);
        displayRect = new Rectangle(0, 0, width, height);
        repaint();
    }

    public void _updateDisplay(Vector regions) {
        for (Enumeration e = regions.elements(); e.hasMoreElements();) {
            final Rectangle r = (Rectangle) e.nextElement();
            // Each region is in stage coordinates; only that rectangle is re-sent, and it is
            // repainted shifted by the display origin.
            stageSource.newPixels(r.x, r.y, r.width, r.height);
            repaint(displayRect.x + r.x, displayRect.y + r.y, r.width, r.height);
        }
    }

    public Rectangle _getDisplayRect() {
        return displayRect;
    }

    /** Hands each key to the player. */
    public void processKeyEvent(KeyEvent event) {
        core.handleKeyEvent(event);
    }

    /** The display has no popup menu of its own. */
    public void _decidePopup(MouseEvent event) {
    }

    /**
     * Skips the default clear to the background, so each repaint draws straight over the old
     * picture.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        if (stageImage != null) {
            g.drawImage(stageImage, displayRect.x, displayRect.y, this);
        }
        else {
            final int width = getSize().width;
            final int y = getSize().height / 2;
            g.setColor(Color.white);
            g.fillRect(0, 0, width, getSize().height);
            g.setColor(Color.gray);
            // With a 320 x 240 applet the bar is centred on y 120 and its outline spans x 10 to
            // 309. At 50 percent the fill is 150 pixels wide.
            g.drawRect(10, y - 5, width - 21, 10);
            g.fillRect(10, y - 5, (width - 20) * progress / 100, 10);
        }
    }
}
