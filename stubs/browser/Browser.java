/*
 * Stand-in for a web browser with its Java plug-in: reads an HTML page, takes its one
 * <applet> tag (code, width, height and its <param>s) and runs that applet in a Frame as the
 * plug-in would, with the page's folder as document and code base. showStatus and
 * showDocument are printed to standard output; closing the window stops and destroys the
 * applet.
 */
package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the first applet tag of an HTML page in a window as both stub and context; attributes and
 * lowercased param names come from regexes, open calls init then start, and close calls stop then
 * destroy.
 */
public final class Browser extends Frame implements AppletStub, AppletContext {

    private static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    private final Applet applet;
    private final URL folder;
    private final Map<String, String> params = new HashMap<>();
    private boolean active;

    private Browser(File page) throws Exception {
        super(page.getName());
        folder = page.getAbsoluteFile().getParentFile().toURI().toURL();
        final Matcher tag = APPLET.matcher(new String(Files.readAllBytes(page.toPath()), "UTF-8"));
        if (!tag.find()) {
            throw new IOException("no <applet> tag in " + page);
        }
        final Map<String, String> attributes = attributes(tag.group(1));
        for (Matcher param = PARAM.matcher(tag.group(2)); param.find();) {
            final Map<String, String> p = attributes(param.group(1));
            params.put(p.get("name").toLowerCase(), p.get("value"));
        }
        applet = (Applet) Class.forName(attributes.get("code").replaceFirst("\\.class$", ""))
                .getDeclaredConstructor().newInstance();
        applet.setStub(this);
        applet.setPreferredSize(new Dimension(Integer.parseInt(attributes.get("width")),
                Integer.parseInt(attributes.get("height"))));
        add(applet);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
                System.exit(0);
            }
        });
    }

    private static Map<String, String> attributes(String text) {
        final Map<String, String> result = new HashMap<>();
        for (Matcher m = ATTRIBUTE.matcher(text); m.find();) {
            final String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            result.put(m.group(1).toLowerCase(), value);
        }
        return result;
    }

    /** Shows the page's applet in a window, then initialises and starts it. */
    public static Browser open(File page) throws Exception {
        final Browser browser = new Browser(page);
        browser.pack();
        browser.setVisible(true);
        browser.applet.init();
        browser.active = true;
        browser.applet.start();
        return browser;
    }

    public Applet getApplet() {
        return applet;
    }

    /** Stops and destroys the applet, then closes the window. */
    public void close() {
        active = false;
        applet.stop();
        applet.destroy();
        dispose();
    }

    public static void main(String[] args) throws Exception {
        open(new File(args[0]));
    }

    // AppletStub

    public boolean isActive() {
        return active;
    }

    public URL getDocumentBase() {
        return folder;
    }

    public URL getCodeBase() {
        return folder;
    }

    public String getParameter(String name) {
        return params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        applet.setPreferredSize(new Dimension(width, height));
        pack();
    }

    // AppletContext

    public void showStatus(String status) {
        System.out.println("showStatus: " + status);
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument: " + url + " " + target);
    }

    /**
     * A real plug-in loads the clip or image at the URL, but this stub returns null for both and
     * for getApplet.
     */
    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    /**
     * A real plug-in lists the page's applets, this one included, but this stub lists none.
     */
    public Enumeration<Applet> getApplets() {
        return Collections.emptyEnumeration();
    }

    /**
     * A plug-in keeps streams by key, but this stub drops them, so getStream gives null.
     */
    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
