package com.galnotec.player;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import authoring.ContentWriter;
import browser.Browser;

/** Runs content made by the authoring stand-in on a page of the stand-in browser. */
final class Player {

    private static final StringBuffer printed = new StringBuffer();

    static {
        final PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                original.write(b);
                printed.append((char) b);
            }
        }, true));
    }

    /** Where this player's output begins. */
    private final int printedBefore = printed.length();
    final File folder;
    final Browser browser;
    final AppletDisplay display;
    final Core core;

    /** Writes the content into an archive beside a page with the parameters (name, value, ...), and opens it. */
    Player(ContentWriter content, String... params) throws Exception {
        this(Collections.singletonMap("content.zip", ContentWriter.zip(archive(content), false)),
                withArchives("content.zip", params));
    }

    /** Writes the files into a new folder beside a page with the parameters, and opens it. */
    Player(Map<String, byte[]> files, String... params) throws Exception {
        folder = Files.createTempDirectory("player").toFile();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            write(new File(folder, file.getKey()), file.getValue());
        }
        final StringBuilder page = new StringBuilder("<html><body><applet code=\"com.galnotec.player.AppletDisplay\""
                + " width=\"320\" height=\"240\">\n");
        for (int i = 0; i < params.length; i += 2) {
            page.append("<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\">\n");
        }
        write(new File(folder, "index.html"), page.append("</applet></body></html>").toString().getBytes("UTF-8"));
        browser = Browser.open(new File(folder, "index.html"));
        display = (AppletDisplay) browser.getApplet();
        core = display.core;
    }

    static String[] withArchives(String archives, String... params) {
        final String[] all = new String[params.length + 2];
        all[0] = "archives";
        all[1] = archives;
        System.arraycopy(params, 0, all, 2, params.length);
        return all;
    }

    /** The entries of an archive that holds the content file. */
    static Map<String, byte[]> archive(ContentWriter content) {
        final Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("content.wm", content.toBytes());
        return entries;
    }

    static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** Waits until the presentation has played the frames, with a bound. */
    Player frames(int count) throws InterruptedException {
        final int last = core.getFrameNumber() + count;
        for (long end = System.currentTimeMillis() + 20000; core.getFrameNumber() < last;) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the presentation does not play");
            }
            Thread.sleep(10);
        }
        return this;
    }

    /** Waits for the first frames. */
    Player started() throws InterruptedException {
        return frames(3);
    }

    /** The colour that the display shows at the point. */
    int shown(int x, int y) throws Exception {
        final BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> display.paint(image.getGraphics()));
        return image.getRGB(x, y) & 0xFFFFFF;
    }

    /** A left click at the point, through the page's event queue. */
    void click(int x, int y) throws Exception {
        for (int id : new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(display, id,
                    System.currentTimeMillis(), id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK,
                    x, y, 1, false, MouseEvent.BUTTON1));
        }
        EventQueue.invokeAndWait(() -> { });
    }

    /** Presses the keys, one after the other, on the page that has the focus. */
    void type(String keys) throws Exception {
        display.requestFocus();
        for (long end = System.currentTimeMillis() + 5000; !display.isFocusOwner();) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the page does not take the focus");
            }
            Thread.sleep(10);
        }
        for (char c : keys.toCharArray()) {
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(display, KeyEvent.KEY_PRESSED,
                    System.currentTimeMillis(), 0, c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c), c));
        }
        EventQueue.invokeAndWait(() -> { });
    }

    /** What has been printed to standard output since this player opened. */
    String printed() {
        return printed.substring(printedBefore);
    }

    void close() {
        browser.close();
    }
}
