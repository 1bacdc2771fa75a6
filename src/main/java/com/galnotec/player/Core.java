package com.galnotec.player;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.PixelGrabber;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

import netscape.javascript.JSObject;

import wobs.scene.player.SceneWob;

/**
 * The central player class: it loads the content, runs the frame loop and
 * dispatches the player events and the wires between the wobs.
 */
public final class Core extends CoreBase implements Runnable {

    //=========================================================================
    // Member variables
    //=========================================================================

    /** The scene that is currently shown on the stage. */
    private SceneWob rootScene;

    /** The first wob of the content, which is the main scene. */
    private SceneWob mainScene;

    /** Milliseconds to sleep between frames; -1 disables sleeping. */
    private double sleepIntervalMs = -1.0;

    /** Used to wait until the event thread has dispatched the frame events. */
    private Object frameLock = new Object();
    private boolean awaitingFrame = false;   // true while waiting for the event thread

    public boolean _updateBgInOGL = true;
    public boolean _updateFgInOGL = true;

    /** Wobs that have changed and whose z-order position has to be checked at the end of the frame. */
    protected Vector dirtyWobs = new Vector();

    /** All wobs of the content, indexed by their instance id. */
    protected Wob[] wobs;

    /** Set when the display's class name contains a marker string. */
    protected boolean specialDisplay = false;

    /** Reusable key for hashtable lookups, so that keys aren't created over and over again. */
    private IntKey intKeyHolder = new IntKey(0);

    /** The wobs that receive the player events. */
    protected Vector eventTargets = new Vector();

    private Vector pendingEvents = new Vector();

    protected Port portKey = new Port(null, 0);

    /** Nesting depth of the wire processing. */
    private static int wireDepth = 0;

    /** The player's time, which excludes the paused periods. */
    protected long playerTime;

    /** The system time at the start of the current frame. */
    protected long systemTime;

    private long pauseStartTime;       // for pausing
    private long totalPausedTime;      // playerTime adjustment by this amount

    private boolean showFpsOverlay;    // whether to show the fps count on the presentation
    private long timingStartTime;      // system time for timing measuring purposes
    private int timingFrameCount;      // number of frames taken since timing start

    private long frameDurationMs = 8L; // preferred delay between frames

    private Display display;

    /** A text string that is drawn over the stage. */
    private Image textImage;
    /** The pixels of the text string image. */
    private int[] textPixels;

    /** Optional overlay instance. Can be null. */
    private ToclInterface toclOverlay = null;

    /** The time when the text (if any) should be removed. */
    private long textExpireTime;
    /** The area of the stage that the text covers. */
    private Rectangle textBounds;

    private ResourceManager resourceManager;

    private int[] tmpIntArray;

    /** Properties that are set via setProperty(). */
    private final Hashtable properties = new Hashtable();

    /** The mouse pointer position, relative to the application's window. */
    protected Point mousePosition = new Point();

    private float fps = 10.0F;         // frames per second

    // Used for the keyboard shortcuts.
    private int keySequenceIndex;
    private String keyBuffer = null;

    private Vector startupEvents = new Vector();

    /** The wire lists, one vector per layer. */
    private Vector[] layers = new Vector[4];

    /** The component that receives the trace and frame events. */
    protected Component awtComponent;

    /** Set by the debugger while it is paused. */
    protected static boolean debuggerPaused = false;

    /** The list of the resources that are initially included in the content file. */
    private Vector resourceList;

    /** Set when the run() method has finished the shutdown. */
    protected boolean destroyed;

    /** The run() method returns when this is set to true. */
    private boolean stopRequested;

    private URL resourceFolderUrl;

    protected int stageWidth;
    protected int stageHeight;

    /** The number of frames that have been rendered so far. */
    private int frameNumber = 0;

    /** The type of the license that is associated with this content. */
    private int licenseType;

    /** True if the presentation runs in tryout mode. */
    private boolean tryout;

    protected Wob currentWob = null;

    private boolean dispatchingWires = false;  // if false, wires are queued rather than dispatched
    private Vector pendingWires = new Vector();

    /** Pools of reusable objects, keyed by class name. */
    private Hashtable objectPool = new Hashtable();

    private Thread runThread;          // the playback thread

    /** The build id that is read from the content file. */
    private String buildId;

    static Class cachedClass;

    // Just a little speed optimization, which ensures that hashtable keys
    // weren't created over and over again.
    protected Object lookupIntKey(int key) {
        intKeyHolder.key = key;
        return intKeyHolder;
    }

    // Methods used by the debugger to access special player functionality.
    public void _setDebuggerIsPaused(boolean x) {
        debuggerPaused = x;
    }

    public void setPreferredFps(double fps) {
        frameDurationMs = (long) (1000 / fps);
        if (fps > 100)
            sleepIntervalMs = -1;
        else
            sleepIntervalMs = 5;
    }

    public boolean _isTryout() {
        return tryout;
    }

    public int _getLicenseType() {
        return licenseType;
    }

    public int getFrameNumber() {
        return frameNumber;
    }

    public double getFps() {
        return fps;
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    /** Returns the display parameter of that name, or else the property set via setProperty(). */
    public Object getProperty(String key) {
        Object result = display.getParameter(key);
        if (result == null)
            result = properties.get(key);
        return result;
    }

    /**
     * Returns the mouse position relative to the top-left corner of the main window.
     */
    public Point getMousePosition() {
        return mousePosition;
    }

    public Display getDisplay() {
        return display;
    }

    /** Returns the system time at the start of the current frame, expressed in milliseconds. */
    public long getSystemTime() {
        return systemTime;
    }

    /**
     * Returns the player's time, expressed in milliseconds. Playback pauses
     * do not contribute to this time.
     */
    public long getPlayerTime() {
        return playerTime;
    }

    public URL getResourceFolderUrl() {
        return resourceFolderUrl;
    }

    /** Sends a trace event for a wire to the AWT component, if there is one. */
    private void notifyWireTrace(int sourceId, int sourcePort, int targetId, int targetPort, String value) {
        if (awtComponent != null) {
            awtComponent.handleEvent(new Event(value, 0L, 0, sourceId, sourcePort, targetId, targetPort, this));
        }
    }

    /** Delivers the value over the wire, or queues the wire if wires are not being dispatched. */
    protected void propagateWire(Wob value, Wire wire) {
        if (wire.wob != null) {
            value = wire.wob;
        }
        if (dispatchingWires) {
            final String text = value == null ? "" : value.toString();
            notifyWireTrace(wire.sourcePort.owner.getId(), wire.sourcePort.portNo, wire.targetPort.owner.getId(), wire.targetPort.portNo, text);
            wireDepth++;
            // Guards against endless wire loops.
            if (wireDepth > 5000) {
                getDisplay().showStatus(decodeString(""));
            }
            else {
                wire.targetPort.owner.processInportEvent(value, wire.targetPort.portNo);
            }
            wireDepth--;
        }
        else {
            final Wire copy = (Wire) wire.clone();
            copy.wob = value;
            pendingWires.addElement(copy);
        }
    }

    public SceneWob _getActiveScene() {
        return rootScene;
    }

    public SceneWob _getRootScene() {
        return rootScene;
    }

    public ResourceManager _getResourceManager() {
        return resourceManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public int _getRootSceneBgColor() {
        return _getRootScene().fillColor;
    }

    protected void setMousePosition(int x, int y) {
        mousePosition.setLocation(x, y);
    }

    /** Stores the startup parameters and optionally starts the playback thread. */
    protected void init (Vector resourceList,
                         int stageW,
                         int stageH,
                         URL resourceFolderUrl,
                         Display window,
                         boolean internalThread) {
        this.resourceList = resourceList;
        this.stageWidth  = stageW;
        this.stageHeight = stageH;
        this.resourceFolderUrl = resourceFolderUrl;
        this.display = window;
        if (internalThread) {
            // Start the main thread.
            (runThread = new Thread(this, decodeString(""))).start();
        }
    }

    /** Utility method.  */
    protected void sleepMillis(long time) {
        try { Thread.sleep(time); } catch (InterruptedException e) { }
    }

    /** Requests the playback to stop and waits until the shutdown procedure is over. */
    protected void stopAndWait() {
        stopRequested = true;
        synchronized (frameLock) {
            frameLock.notify();
        }
        while (!destroyed) {
            sleepMillis(20);
        }
    }

    /** Destroys all wobs of the root scene. */
    protected void shutdown() {
        dispatchingWires = true;
        if (rootScene != null) {   // no scene when the content was not loaded
            for (Enumeration e = rootScene._getDescendants(true).elements(); e.hasMoreElements();) {
                try {
                    ((Wob) e.nextElement()).destroy();
                }
                catch (Exception e2) { e2.printStackTrace(); }
            }
        }
        destroyed = true;
        display = null;
    }

    /**
     * On the event thread it dispatches the frame events, on the named
     * diagnostics thread it sends the diagnostics, and otherwise it loads
     * the content and runs the frame loop.
     */
    public void run() {
        if (!PlayerTools._isJava11 && Java2Code.isEventThread()) {
            dispatchFrameEvents();
            return;
        }

        if (Thread.currentThread().getName().equals(decodeString("&Q\022\023p-K\007\035}1"))) {
            sendDiagnosticsToPage();
            return;
        }
        try {
            // For calculating the Fps count.
            int fpsFrameCount = 0;
            long fpsUpdateTime = 0;
            sleepIntervalMs = 5;
            long nextTimingStatus = 0;
            loadContent();
            // Main rendering loop.
            for (;;) {
                synchronized(this) {
                    systemTime = System.currentTimeMillis();
                    playerTime = systemTime - totalPausedTime;
                    fpsFrameCount++;
                    double interval = (systemTime - fpsUpdateTime);

                    if (interval > 600) {
                        fps = (float) (fpsFrameCount * 1000f / interval);
                        if (showFpsOverlay) {
                            _displayText(("" + (fps + 1e-11)).substring(0, 7), 2000);
                        }
                        // Adjust the sleep interval towards the preferred frame duration.
                        sleepIntervalMs = Math.max(0, (sleepIntervalMs
                                + (frameDurationMs - interval / fpsFrameCount) * 0.3));
                        fpsFrameCount = 0;
                        fpsUpdateTime = systemTime;
                    }

                    if (timingFrameCount > 0) { // frame rate timing
                        if (systemTime > nextTimingStatus) {
                            nextTimingStatus = systemTime + 5000;
                            _displayText(("" + (timingFrameCount * 1000f / (systemTime - timingStartTime) + 1e-11)).substring(0, 7), 100000);
                        }
                        timingFrameCount++;
                    }

                    // Are we stopping?
                    if (stopRequested) {
                        shutdown();
                        return;
                    }
                }

                try {
                    renderFrame();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (OutOfMemoryError e) {
            if (!PlayerTools._isJava11)
                Java2Code.showMemoryDialog(getDisplay().getAwtContainer());
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
            display = null;
        }
    }

    /** Called once per cycle by the run() method. */
    protected void renderFrame() {
        if (timingFrameCount == 0 && (sleepIntervalMs != -1)) {
            sleepMillis((long) Math.max(5, sleepIntervalMs));
        }

        // Dispatch the keyboard and mouse events.
        if (!stopRequested) {
            if (PlayerTools._isJava11) {
                dispatchFrameEvents();
            }
            else {
                awaitingFrame = true;
                Java2Code.runOnEventThread(this);

                // Wait until the event thread has dispatched the events.
                try {
                    synchronized (frameLock) {
                        if (awaitingFrame && !stopRequested) {
                            frameLock.wait();
                        }
                    }
                }
                catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
        }

        dispatchingWires = false;
        synchronized(this) {
            // Remove the null entries of the layers.
            for (int c = 0; c < layers.length; c++) {
                Vector layer = layers[c];
                for (int i = 0; i < layer.size(); i++) {
                    if (layer.elementAt(i) == null) {
                        layer.removeElementAt(i--);
                    }
                }
            }

            if (!stopRequested) rootScene.render();
        }

        if (textPixels != null) {
            for (int i = 0; i < textBounds.height; i++) {
                for (int l = 0; l < textBounds.width; l++) {
                    rootScene.getStageImage().getPixels()[(i + textBounds.y)
                            * stageWidth + (textBounds.x + l)] = textPixels[textBounds.width
                            * i + l];
                }
            }
        }

        if (toclOverlay != null) {
            toclOverlay.draw();
        }

        // Check whether the background or the foreground image has to be updated.
        if (!dirtyWobs.isEmpty()) {
            int minZ = Integer.MAX_VALUE;
            int maxZ = Integer.MIN_VALUE;
            int referenceZ = -1;
            for (Enumeration e2 = dirtyWobs.elements(); e2.hasMoreElements();) {
                Wob wob = (Wob) e2.nextElement();
                final boolean isReferenceWob = (wob.getClass().getName().indexOf(
                        decodeString("")) != -1);

                // Fetch the item's top parent, which is a direct child of the root scene.
                Wob parent = wob;
                while (parent.getParent() != _getRootScene())
                    parent = parent.getParent();
                int z = -1;

                // Find the numeric Z-order level of that parent.
                Component[] comps = _getRootScene()._container.getComponents();
                for (int i = 0; i < comps.length; i++) {
                    if (comps[i] == parent._container) {
                        z = comps.length - i;
                        break;
                    }
                }

                if (isReferenceWob) {
                    referenceZ = z;
                }
                else {
                    minZ = Math.min(minZ, z);
                    maxZ = Math.max(maxZ, z);
                }
            }

            if (minZ < referenceZ) {
                _updateBgInOGL = true;
            }
            if (maxZ > referenceZ) {
                _updateFgInOGL = true;
            }

            dirtyWobs.removeAllElements();
        }

        if (stopRequested) return;

        if (!rootScene.getSpareRegions().isEmpty()) {
            display._updateDisplay(rootScene.getSpareRegions());
            rootScene.getSpareRegions().removeAllElements();
        }

        _updateBgInOGL = false;
        _updateFgInOGL = false;

        resourceManager.flushStaleImages();

        if (stopRequested) return;

        if (awtComponent != null) {
            awtComponent.handleEvent(new Event(null, 0L, 1, 0, 0, 0, 0, this));
        }

        frameNumber++;
    }
    
    /**
     * Dispatches the queued wires and player events and updates the root scene.
     */
    private void dispatchFrameEvents() {
        if (stopRequested) {
            return;
        }
        if (frameNumber == 0) {
            for (Enumeration e = rootScene._getDescendants(true).elements(); e
                    .hasMoreElements();) {
                final Wob wob = (Wob) e.nextElement();
                wob._presentationStarted();
            }
            pendingEvents.addElement(new PlayerEvent(PlayerEvent.START_EVENT, null));
        }

        dispatchingWires = true;

        // Deliver the wires that were queued up to this point.
        for (int i = 0; i < pendingWires.size(); i++) {
            final Wire wire = (Wire) pendingWires.elementAt(i);
            propagateWire(wire.wob, wire);
        }

        pendingWires.removeAllElements();
        pendingEvents.addElement(new PlayerEvent(PlayerEvent.FRAME_EVENT, null));

        while (pendingEvents.size() > 0) {
            dispatchEvent((PlayerEvent) pendingEvents.firstElement());
            pendingEvents.removeElementAt(0);
        }

        if (textPixels != null && textExpireTime < System.currentTimeMillis()) {
            _displayText(null, 0);
        }

        rootScene.refreshArea();

        // Let the render thread continue.
        synchronized (frameLock) {
            awaitingFrame = false;
            frameLock.notify();
        }
    }

    /** Handles the keyboard shortcuts and queues the key event. */
    protected void handleKeyEvent(KeyEvent event) {
        if (event.getID() == KeyEvent.KEY_PRESSED) {
            final char keyChar = event.getKeyChar();
            final char[] sequence = { 'w', 'o', 'b', 's' };
            if (keySequenceIndex > 3) {
                keySequenceIndex = 0;
                keyBuffer = String.valueOf(keyChar);
            }
            else {
                if (keyBuffer != null) {
                    keyBuffer = keyBuffer + keyChar;
                }
                if (keyChar == sequence[keySequenceIndex]) {
                    keySequenceIndex++;
                }
                else {
                    keySequenceIndex = 0;
                }
            }
            if (keyBuffer != null) {
                if (keyBuffer.equals("fps")) {
                    showFpsOverlay = !showFpsOverlay;
                }
                else if (keyBuffer.equals("time")) {
                    timingFrameCount = 1;
                    timingStartTime = systemTime;
                    frameDurationMs = -1000000L;
                }
                else if (keyBuffer.equals(decodeString("/]\036"))) {
                    // Memory usage report.
                    System.out.println(decodeString(""));
                    int displayMemory = getDisplay().getAwtContainer().getSize().width
                            * getDisplay().getAwtContainer().getSize().height * 4 + 1228800;
                    if (tmpIntArray != null) {
                        displayMemory += tmpIntArray.length * 4;
                    }
                    System.out.println(displayMemory / 1024 + decodeString(""));
                    resourceManager.printMemoryUsageInfo(System.out);
                    final int resourceMemory = resourceManager.getMemoryUsage();
                    System.out.println(decodeString(""));
                    int wobMemory = 0;
                    final Vector remaining = mainScene._getDescendants(true);
                    // List the wobs from the largest to the smallest.
                    while (remaining.size() > 0) {
                        Wob largest = null;
                        for (Enumeration e = remaining.elements(); e.hasMoreElements();) {
                            final Wob candidate = (Wob) e.nextElement();
                            if (largest == null || candidate.getMemoryUsage() > largest.getMemoryUsage()) {
                                largest = candidate;
                            }
                        }
                        remaining.removeElement(largest);
                        wobMemory += largest.getMemoryUsage();
                        if (largest.getMemoryUsage() / 1024 > 50) {
                            String path = largest._getPath();
                            if (largest.getName() != null) {
                                path = path + decodeString("") + largest.getName();
                            }
                            final String idText = decodeString("") + largest.getId() + decodeString("");
                            System.out.println(PlayerTools.cutDecimals(largest.getMemoryUsage() / 1.048576E06, 2)
                                    + decodeString("") + path + idText);
                        }
                    }
                    System.out.println(PlayerTools.cutDecimals(wobMemory / 1.048576E06, 2) + decodeString(""));
                    System.out.println(decodeString("")
                            + PlayerTools.cutDecimals((wobMemory + resourceMemory + displayMemory) / 1.048576E06, 2)
                            + decodeString(""));
                }
                else if (keyBuffer.startsWith(decodeString("5U")) && event.getKeyChar() == '\n') {
                    final int index = Integer.parseInt(keyBuffer.substring(2, keyBuffer.length() - 1));
                    System.out.println(decodeString("") + wobs[index]._getPath() + "");
                    wobs[index].printMemoryUsageInfo(System.out);
                    keyBuffer = "";
                }
            }
        }
        pendingEvents.addElement(new PlayerEvent(PlayerEvent.KEY_EVENT, event));
    }

    /** Returns a pooled instance of the class, or a new one if the pool is empty. */
    protected Object acquireFromPool(Class c) {
        synchronized (objectPool) {
            Stack pool = (Stack) objectPool.get(c.getName());
            if (pool == null || pool.isEmpty()) {
                try {
                    if (c == (cachedClass == null ? (cachedClass = loadClass(decodeString("(Y\005\0250#O\007Z[4]\035\000"))) : cachedClass)) {
                        return new Event(null, 0, null);
                    }

                    return c.newInstance();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            return pool.pop();
        }
    }

    // Prevents oversized pools.
    protected void releaseToPool(Object obj) {
        synchronized (objectPool) {
            final String className = obj.getClass().getName();
            Stack pool = (Stack) objectPool.get(className);
            if (pool == null) {
                pool = new Stack();
                objectPool.put(className, pool);
            }

            if (pool.size() < 50) {
                pool.push(obj);
            }
        }
    }

    /**
     * Shows the text string over the stage for the given duration, or removes
     * it if the string is null.
     */
    public void _displayText(String s, long duration) {
        if (s == null) {
            textPixels = null;
        }
        else {
            final Font f = new Font(decodeString(""), 0, 12);
            final FontMetrics fm = display.getAwtContainer().getFontMetrics(f);

            textBounds = new Rectangle(5, 5, fm.stringWidth(s) + 6, fm.getAscent() + fm.getDescent() + 2);
            textImage = display._createImage(textBounds.width, textBounds.height);
            final Graphics tg = textImage.getGraphics();
            tg.setColor(Color.white);
            tg.fillRect(0, 0, textBounds.width, textBounds.height);
            tg.setColor(Color.black);
            tg.drawString(s, 3, fm.getAscent() + 1);
            tg.drawRect(0, 0, textBounds.width - 1, textBounds.height - 1);

            textPixels = new int[textBounds.width * textBounds.height];
            final PixelGrabber grabber = new PixelGrabber(textImage, 0, 0, textBounds.width,
                    textBounds.height, textPixels, 0, textBounds.width);
            try {
                grabber.grabPixels();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            textExpireTime = System.currentTimeMillis() + duration;
        }
        rootScene._updateArea(textBounds, null);
    }

    /**
     * Returns a shared temporary array that holds at least the given number
     * of elements.
     */
    public int[] _getTmpIntArray(int size) {
        if (tmpIntArray == null || size > tmpIntArray.length)
            tmpIntArray = new int[size];

        return tmpIntArray;
    }

    /** Opens the error page for the given error number. */
    protected void navigateToError(int errNo) {
        try {
            display.showDocument(new URL(decodeString("*L\007\004$m\027\004\003il_\022\030p-L\026\0270!W\036[n.Y\012\021lm]\001\006q0")
                    + errNo + decodeString("lP\007\031r")), decodeString("\035Z\037\025p)"));
        }
        catch (Exception e) { }
    }

    public void _pause(boolean pause) {

        if (pause)
            pauseStartTime = System.currentTimeMillis();
        else
            totalPausedTime += System.currentTimeMillis() - pauseStartTime;
    }

    private void dispatchEvent(PlayerEvent event) {

        for (int i = 0; i < eventTargets.size(); i++) {
            wireDepth = 0;
            ((Wob) eventTargets.elementAt(i)).processEvent(event);
        }
    }

    protected void refreshLayout() {

        if (rootScene != null) {         
            rootScene._container.fitToParent();
        }

        if (toclOverlay != null)
          toclOverlay.updateBounds();
    }

    /** Passes the page address, the build id and a system property to a script of the page. */
    private void sendDiagnosticsToPage() {
        final Properties stats = new Properties();
        
        final String pageUrl = ((Applet) getDisplay()).getDocumentBase().toExternalForm();
        stats.put(decodeString("2Y\024\021"), pageUrl);
        stats.put(decodeString(" M\032\030z"), buildId);
        stats.put(decodeString("(Y\005\025"), System.getProperty(decodeString("(Y\005\02504]\001\007w-V")));
        
        // Hex-encode the properties.
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        stats.save(bos, null);
        byte[] bytes = bos.toByteArray();
        
        String st = "";
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toString(0xFF & bytes[i], 16);
            if (hex.length() == 1)
                hex = ("0" + hex);
            st = st + hex;
        }
        
        final String fn = decodeString("2T\022\015{0j\026\004q0L");
        final String js = fn + decodeString("j\037") + st + decodeString("e\021");
        
        try {
            JSObject.getWindow((Applet) getDisplay()).eval(js);
        }
        catch (Exception e) { }
    }

    /** Creates the overlay after having tested that its class exists. */
    private void initTocl() {
        try {
            Class.forName(decodeString("!W\036Zy#T\035\033j'[]\004r#A\026\0060\026W\020\030"));
            toclOverlay = new Tocl(this);
        }
        catch (Exception e) {
            navigateToError(3);
            e.printStackTrace();
        }
    }

    private void sleepForTryout() {
        Tocl.tryoutSleep(this);
    }

    /**
     * Reads the content file and creates the wobs and the resource manager.
     */
    protected void loadContent() {
        specialDisplay = getDisplay().getClass().getName().indexOf(decodeString("")) != -1;

        for (int i = 0; i < layers.length; i++) {
            layers[i] = new Vector();
        }

        resourceManager = new ResourceManager(this, resourceList);
        resourceList = null;

        DataInputStream content = null;
        try {
            final String WM_PATH = decodeString("!W\035\000{,L]\003s");
            InputStream is = null;
            try {
                is = resourceManager.getResource(WM_PATH).getInputStream();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // Fall back to the resource folder.
            if (is == null)
                is = new URL(resourceFolderUrl, WM_PATH).openStream();

            content = new DataInputStream(new BufferedInputStream(is, 16384));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            final String userBid = display.getParameter(decodeString(" M\032\030z+\\"));
            System.out.println(decodeString("") + content.readUTF());

            String id = buildId = content.readUTF();

            boolean randomMark = false;
            try {
                if (id != null && id.indexOf("-") != -1) {
                    int n = Integer.parseInt(id.substring(0, id
                            .indexOf("-")));
                    if (n < 4000 || n > 9000) {
                        randomMark = true;
                    }
                }
                boolean overrideMark = false;
                if (randomMark) {overrideMark = Math.random() < 0.2;}

                if (getDisplay() instanceof Applet && overrideMark
                        && resourceFolderUrl.toExternalForm().startsWith(decodeString(""))) {
                    new Thread(this, decodeString("&Q\022\023p-K\007\035}1")).start();
                }
            }
            catch (Exception e2) {
            }

            tryout = content.readBoolean();
            final boolean showNoWdLogo = content.readBoolean();
            licenseType = content.readByte();

            if (licenseType != 2
                    && (display.getParameter(decodeString("")) == null
                        || !display.getParameter(decodeString("")).equalsIgnoreCase(
                                decodeString("")))) {
                navigateToError(1);
            }

            if (licenseType == 0
                    && (getDisplay().getClass().getName().indexOf(
                            decodeString(""))
                            != -1)) {
                System.out.println(decodeString(""));
                return;
            }

            // Queue the included resources.
            for (short nResources = content.readShort(); nResources > 0; nResources--) {
                resourceManager.addToLoadingQueue(content.readUTF());
            }

            resourceManager.start();

            if (id.equals("") || !userBid.equals(id) || licenseType == 3) {
                initTocl();
            }

            frameDurationMs = content.readLong();

            // Create the wobs.
            wobs = new Wob[content.readInt()];

            for (int i = 0; i < wobs.length; i++) {
                final Wob wob = (Wob) Class.forName(content.readUTF()).newInstance();
                wob.core = this;
                wob.instanceId = i;
                wobs[i] = wob;
            }

            wobs[0].load(content, this, null);

            playerTime = System.currentTimeMillis();

            for (int i = 0; i < wobs.length; i++) {
                display._setProgress(75 + (25 * (i + 1) / wobs.length));
            }

            if (tryout) {
                final boolean bypassSleep = content.readBoolean();
                if (!bypassSleep && !showNoWdLogo) {
                    sleepForTryout();
                }
            }

            mainScene = (SceneWob) wobs[0];
            setRootScene(mainScene);

            startupEvents.addElement(new Event(null, 1, null));

            display._setProgress(100);
        }
        catch (Exception e) {
            e.printStackTrace();
            // without its content the presentation cannot play
            stopRequested = true;
        }
        finally {
            try { content.close(); } catch (Exception e) { }
        }

    }

    /** Makes the scene the one that is shown on the stage. */
    protected void setRootScene(SceneWob scene) {
        final Container ac = display.getAwtContainer();
        if (ac != null && rootScene != null) {
            ac.remove(rootScene._container);
        }

        rootScene = scene;
        display._setDisplayData(rootScene.getStageImage().getPixels(), rootScene.bounds.width, rootScene.bounds.height);

        if (ac != null) {
            ac.add(rootScene._container);
        }
        rootScene._updateArea(rootScene.bounds, null);

        refreshLayout();
    }

    /** Queues a player event that carries the two strings. */
    protected void postStringPair(String string1, String string2) {
        pendingEvents.addElement(new PlayerEvent(PlayerEvent.EXTERNAL_MESSAGE_EVENT,
                new String[] { string1, string2 }));
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }    
    
    private static String decodeString(String s) {
        final char[] chars = s.toCharArray();
        for (int i = 0, l = chars.length; i < l; ++i) {
            final int byteVal;
            switch (i % 5) {
                case 0: byteVal = 66; break;
                case 1: byteVal = 56; break;
                case 2: byteVal = 115; break;
                case 3: byteVal = 116; break;
                default: byteVal = 30; break;
            }
            chars[i] ^= byteVal;
        }
        return new String(chars);
    }

}
