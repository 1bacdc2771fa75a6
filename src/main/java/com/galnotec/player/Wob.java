/*
 * Base class for the player's node objects ("wobs"), which form a tree under a shared Core and may
 * each own a TargetRectangle geometry and an AwtArea container. load reads one node's record from
 * the stream: its name, resource aliases, geometry, refs and wires. It then attaches the node to
 * its parent, which runs init once, and loads each child recursively. Values travel as pooled
 * carrier wobs that the send methods push along every wire of an output port through the Core, and
 * processInportEvent applies the built-in port commands. Rendering works in steps:
 * prepareForSceneRender renders buffered scenes first, repaint reports damaged rectangles to the
 * parent scene, and paint copies filtered pixels. AWT and player events enter through
 * processEvent, which hands them to overridable hooks and emits focus pulses.
 */
package com.galnotec.player;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import wobs.bool.player.BoolWob;
import wobs.color.player.ColorWob;
import wobs.number.player.NumberWob;
import wobs.number2d.player.Number2DWob;
import wobs.scene.player.SceneWob;
import wobs.text.player.TextWob;

public abstract class Wob {
    /**
     * Set by load to each ref target as it is read, so it ends up holding the last one; getChild
     * falls back to it when no child matches a name.
     */
    private Wob linkedWob = null;

    /**
     * Ref id (as IntKey) to referenced Wob; stays null until the first _addRef, so every reader
     * checks for null.
     */
    private Hashtable refs = null;

    /**
     * Created lazily by addChild; stays null for leaf wobs, which is why getChildren and the
     * traversal methods test it first.
     */
    private Vector children = null;

    private Wob parent = null;

    /**
     * Null for wobs that carry no geometry; isVisible and repaint check it, while getBounds,
     * _setLocation and similar methods dereference it directly.
     */
    protected TargetRectangle targetArea = null;

    private static Random random = new Random();

    /**
     * Maps alias names read by load to real resource paths; getResource and _getWfImage resolve
     * through it.
     */
    private Hashtable resourceAliases = new Hashtable();

    /**
     * Holds only the low 28 input-event bits that enableEvents forwarded to the container;
     * setBounds tests it for component events.
     */
    private long eventMask = 0;

    /**
     * Guards init so it runs once per object, even when the wob is later moved to another parent.
     */
    private boolean initialized = false;

    /**
     * Never positive: Math.abs of Integer.MIN_VALUE stays negative, and negating it leaves it
     * negative, so every value is zero or below.
     */
    protected int instanceId = - Math.abs(random.nextInt());

    private String name = xorDecode("");

    protected Core core;

    /**
     * Percent in the range 0 to 100, as read from the stream or received on port 29013.
     */
    private double opacity;

    protected AwtArea _container = null;

    /**
     * Set when a stamp is requested; prepareForSceneRender also descends into invisible children
     * that have this set.
     */
    private boolean stampRequested = false;

    /**
     * Filled by removeChild just before the parent link is cleared, because _getPath needs the
     * parent chain.
     */
    protected String path;

    /**
     * Port id (as IntKey) to Port, one table per direction; getPort creates entries on demand.
     */
    private Hashtable inPorts = new Hashtable();

    private Hashtable outPorts = new Hashtable();

    public static Object _containsLock = new Object();

    /**
     * Per-kind system-event switches: index 0 frame events, 1 presentation start, 2 destroy, 3 key
     * events, as tested in processEvent, _presentationStarted and destroy.
     */
    private boolean[] sysEventsEnabled = new boolean[] {
        false, false, false, false
    };

    public void init() {
    }

    /**
     * Calls init and only prints any exception, so one failing wob does not stop addChild or a
     * loading pass.
     */
    public void _callInit() {
        try {
            this.init();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Component getAwtComponent() {
        return _container;
    }

    /**
     * Re-caches this wob's AWT components, then does the same for each descendant; nothing happens
     * for a wob without a container.
     */
    protected void refreshArea() {
        if (_container != null) {
            _container.cacheComponents();

            if (children != null) {
                Enumeration e = getChildren();

                if (e != null) {
                    while (e.hasMoreElements()) {
                        Wob w = (Wob) e.nextElement();
                        w.refreshArea();
                    }
                }
            }
        }
    }

    protected int getId() {
        return instanceId;
    }

    public Core getCore() {
        return core;
    }

    public int getMemoryUsage() {
        return 0;
    }

    public void printMemoryUsageInfo(PrintStream out) {
        out.println(xorDecode(""));
    }

    public String toString() {
        return "";
    }

    /**
     * Looks up the port in the chosen direction's table and creates and registers it on first use,
     * so repeated calls with the same id reuse one Port.
     */
    protected Port getPort(int id, boolean output) {
        Hashtable table = output ? outPorts : inPorts;
        Port result = (Port) table.get(getCore().lookupIntKey(id));

        if (result == null) {
            result = new Port(this, id);
            table.put(new IntKey(id), result);
        }

        return result;
    }

    public Port getInPort(int id) {
        return getPort(id, false);
    }

    public Port getOutPort(int id) {
        return getPort(id, true);
    }

    /**
     * Unlike getPort this never creates a port, so send can skip ids that were never wired.
     */
    private boolean hasPort(int id, boolean output) {
        Hashtable table = output ? outPorts : inPorts;

        return table.get(getCore().lookupIntKey(id)) != null;
    }

    /**
     * Returns a square whose side is the bounds diagonal plus 2, centred on the bounds, so the
     * area still covers the wob at any angle. Example: a 30x40 wob has a diagonal of 50 and a side
     * of 52, giving a square at (x-12, y-7).
     */
    protected Rectangle getRotatedBounds() {
        if (targetArea.getAngle() == 0) {
            return getBounds();
        }

        Rectangle bounds = getBounds();
        int radius = (int) Math.sqrt((bounds.width * bounds.width) +
                (bounds.height * bounds.height)) + 2;

        return new Rectangle(bounds.x - ((radius - bounds.width) / 2) - 1,
            bounds.y - ((radius - bounds.height) / 2) - 1, radius, radius);
    }

    /**
     * Renders every referenced scene and repaints this wob when one changed in this frame. For
     * children, buffered scenes are rendered if visible, and a parent that is itself a scene
     * repaints the child's region when the child changed. Other children are recursed into when
     * visible or when a stamp is pending.
     */
    public void prepareForSceneRender() {
        if (refs != null) {
            Enumeration e = refs.elements();

            while (e.hasMoreElements()) {
                Wob child = (Wob) e.nextElement();

                if (child instanceof SceneWobBase) {
                    SceneWobBase cw = (SceneWobBase) child;

                    cw.render();

                    //if child wasModified - this wob is also modified - repaint
                    if (cw._wasModifiedInThisFrame()) {
                        repaint();
                    }
                }
            }
        }

        if (children != null) {
            Enumeration e = children.elements();

            while (e.hasMoreElements()) {
                Wob child = (Wob) e.nextElement();

                //child might be a renderable scene
                if ((child instanceof SceneWobBase) && ((SceneWobBase) child).isBufferedScene()) {
                    SceneWobBase sc = (SceneWobBase) child;

                    //render first
                    if (sc.isVisible()) {
                        sc.render();
                    }

                    //if self is SceneWob and child is modified - repaint a region where child was rendered
                    if (this instanceof SceneWobBase) {
                        //repaint self if child had changes in this frame
                        if (sc._wasModifiedInThisFrame()) {
                            if (sc._getTargetRectangle() != null) {
                                sc.repaint();
                            }
                        }
                    }
                } else if (child.isVisible() || child.stampRequested) {
                    child.prepareForSceneRender();
                }
            }
        }
    }

    public TargetRectangle _getTargetRectangle() {
        return targetArea;
    }

    /**
     * posts an event to the app manually
     */
    protected void postEvent(int x, int y, int clicks, int mods, String evName) {
        if (core.awtComponent != null) {
            core.awtComponent.handleEvent(new Event(evName, 0, 0, x, y,
                    clicks, mods));
        }
    }

    /**
     * Propagates the carrier through the Core along each wire of the output port, in the order the
     * wires were added; a port that was never created sends nothing.
     */
    public void send(Wob carry, int portIndex) {
        if (hasPort(portIndex, true)) {
            Vector wires = getOutPort(portIndex).wires;

            for (int i = 0; i < wires.size(); ++i) {
                getCore().propagateWire(carry, (Wire) wires.elementAt(i));
            }
        }
    }

    //no carry:
    public void sendPulse(int pin) {
        // A null carrier marks a pure pulse with no value.
        send(null, pin);
    }

    static Class numberWobClass;
    /**
     * The carrier class is resolved by name once and cached in the static field; an instance is
     * taken from the core's pool, filled and sent. The other send methods below follow the same
     * pattern.
     */
    public void sendNumber(double z, int pin) {

        NumberWob wob = (NumberWob)(core.acquireFromPool(
                numberWobClass == null ? (numberWobClass = loadClass(xorDecode("c-p\010Sz7\177\031\030flb\027\034m'`U3a/p\036\017C-p"))) : numberWobClass));
        wob._value = z;

        send(wob, pin);
    }

    static Class boolWobClass;
    public void sendBoolean(boolean val, int pin) {

        BoolWob wob = (BoolWob)(core.acquireFromPool(
                boolWobClass == null ? (boolWobClass = loadClass(xorDecode("c-p\010Sv-}\027Sd.s\002\030flP\024\022x\025}\031"))) : boolWobClass));
        wob._value = val;

        send(wob, pin);
    }

    static Class textWobClass;
    public void sendText(String text, int pin) {

        TextWob wob = (TextWob)(core.acquireFromPool(
                textWobClass == null ? (textWobClass = loadClass(xorDecode("c-p\010S`'j\017Sd.s\002\030flF\036\005`\025}\031"))) : textWobClass));
        wob._value = text;

        send(wob, pin);
    }

    static Class number2DWobClass;
    public void sendNumber2D(double x, double y, int pin) {
        Number2DWob wob = (Number2DWob)(core.acquireFromPool(
                number2DWobClass == null ? (number2DWobClass = loadClass(xorDecode("c-p\010Sz7\177\031\030fpvU\015x#k\036\017:\014g\026\037q0 ?*{ "))) : number2DWobClass));
        wob._x = x;
        wob._y = y;

        send(wob, pin);
    }

    static Class colorWobClass;
    public void sendColor(int color, int pin) {
        ColorWob wob = (ColorWob)(core.acquireFromPool(
                colorWobClass == null ? (colorWobClass = loadClass(xorDecode("c-p\010Sw-~\024\017:2~\032\004q0<8\022x-`,\022v"))) : colorWobClass));
        wob._color = color;

        send(wob, pin);
    }

    /**
     * At the root, which is cast to SceneWobBase, it scales display coordinates to scene
     * coordinates. Example: display rect (100,50,800,600), scene 400x300, point (500,350) gives
     * (200,150). Otherwise it converts to the parent's local space first and then through
     * parentToLocal.
     */
    protected final double[] screenToLocal(float screenX, float screenY) {
        if (getParent() == null) {
            Rectangle scr = getCore().getDisplay()._getDisplayRect();
            SceneWobBase scene = (SceneWobBase)this;

            //scaling for scaled scenes
            double localX = (screenX - scr.x) * scene.bounds.width / scr.width;
            double localY = (screenY - scr.y) * scene.bounds.height / scr.height;

            return new double[] { localX, localY };
        } else {
            double[] parentPoint = getParent().screenToLocal(screenX, screenY);
            return parentToLocal(parentPoint[0], parentPoint[1]);
        }
    }

    protected String getStoredPath() {
        return path;
    }

    /**
     * Appends this wob's name to the parent's path recursively; the root contributes a fixed
     * string instead of its own name.
     */
    protected String _getPath() {
        if (parent == null) {
            return xorDecode("");
        }

        return parent._getPath() + "" + name;
    }

    /**
     * if this Wob is able of x, y translation - then it translates
     * its coordinates to its child's coordinates.
     */
    public double[] _translateToChild(double x, double y, Wob child) {
        return null;
    }

    /**
     * parentToLocal for double
     */
    protected double[] parentToLocal(double x, double y) {
        //the main scene's parent is the display
        if (getParent() == null) {
            return screenToLocal((float) x, (float) y);
        }

        //check maybe the parent will translate these coordinates
        double[] sceneCoords = getParent()._translateToChild(x, y, this);

        if (sceneCoords != null) {
            return sceneCoords;
        }

        return rotateAroundCenter(x, y, getBounds(), targetArea.getAngle());
    }

    /**
     * Returns null when there is no parent or the parent is not a scene; callers such as
     * _getBoundsInRealScene dereference the result without checking.
     */
    private SceneWobBase getParentScene() {
        if ((getParent() != null) &&
                (getParent() instanceof SceneWobBase)) {
            return (SceneWobBase)getParent();
        } else {
            return null;
        }
    }

    /**
     * returns the bounds of this wob in the coordinates of the real scene
     */
    public Rectangle _getBoundsInRealScene() {
        Rectangle wobRect = targetArea.getIntBounds();
        Point parentPos = getParentScene().getOffsetInRealScene();

        wobRect.translate(parentPos.x, parentPos.y);

        return wobRect;
    }

    /**
     * returns Target area of this object, cut to the visible area
     * of the parent scene
     */
    public Rectangle _getVisibleTargetAreaInRealScene() {
        return getParentScene().getVisibleClipInRealScene().intersection(_getBoundsInRealScene());
    }

    public void readData(DataInputStream dis) {
    }

    public void _requestStamp() {
        stampRequested = true;
        repaint();
    }

    public boolean _isStampRequested() {
        return stampRequested;
    }

    public void _clearStampRequest() {
        stampRequested = false;
    }

    /**
     * standard builtin wob events processor - i.e.
     * setLocation, setVisible, etc
     */
    protected void processInportEvent(Wob carry, int portId) {
        switch (portId) {
        case 29004:
            this._setLocation(((Number2DWob) carry)._x,
                    ((Number2DWob) carry)._y, true);

            break;

        case 29006:
            Number2DWob sz = (Number2DWob) carry;
            this._setSize(sz._x, sz._y, true);

            break;

        case 29013:
            this._setOpacity(((NumberWob) carry)._value);

            break;

        case 29014:
            this.getCore()._updateBgInOGL = true;
            this._container.moveToLayer(this._container.layer, 0);

            break;

        case 29015:
            this.getCore()._updateFgInOGL = true;
            this._container.moveToLayer(this._container.layer, -1);

            break;

        case 29016:
            this.getCore()._updateBgInOGL = true;
            this._container.moveInLayer(true);

            break;

        case 29017:
            this.getCore()._updateFgInOGL = true;
            this._container.moveInLayer(false);

            break;

        case 29018:
            this._container.requestFocus();

            break;

        case 30002:
            this.setVisible(true);

            break;

        case 30003:
            this.setVisible(false);

            // Hiding also tells descendants with containers that an ancestor went inactive.
            this._ancestorDeactivated();

            break;

        case 30001:
            this._requestStamp();

            break;

        default:
        }
    }

    /**
     * sets a state for opacity (or alpha) of this image
     * @param value a percent from 0 to 100
     */
    public void _setOpacity(double value) {
        this.opacity = value;
        this.repaint();
    }

    /**
     * calculates how this image will be blended in parent scene
     * if parent scene is not a buffered scene - blend our alpha with parent's alpha
     */
    public double _getOpacityInRealScene() {
        if (!getParentScene().isBufferedScene()) {
            return getParent()._getOpacityInRealScene() * this.opacity / 100;
        } else {
            return this.opacity;
        }
    }

    //Always returns a real buffered scene
    public SceneWobBase _getRealScene() {
        // Walks up the parent chain until it reaches a SceneWob that is buffered; it requires such
        // an ancestor to exist.
        if((this instanceof SceneWob) &&
            ((SceneWob)this).isBufferedScene()) {
            return (SceneWobBase)this;
        } else 
            return getParent()._getRealScene();
    }

    /**
     * notifies this object that one of its parent wobs became inactive
     */
    public void _ancestorDeactivated() {
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                Wob w = (Wob) children.elementAt(i);

                if (w._container != null) {
                    w._ancestorDeactivated();
                }
            }
        }
    }

    /**
     * returns a vector of all descendants
     * if includeItself == true then
     * descendants + this is returned.
     */
    public Vector _getDescendants(boolean includeItself) {
        Vector vec = new Vector();

        if (children != null) {
            Enumeration e = children.elements();

            while (e.hasMoreElements()) {
                Wob w = (Wob) e.nextElement();

                vec.addElement(w);

                if (w.children != null) {
                    Enumeration descendants = w._getDescendants(false).elements();

                    while (descendants.hasMoreElements()) {
                        vec.addElement(descendants.nextElement());
                    }
                }
            }
        }

        if (includeItself) {
            vec.addElement(this);
        }

        return vec;
    }

    /**
     * The stream must follow this exact order: UTF name, float alias count with key/path pairs,
     * then an optional geometry block. Next come a short ref count with (refId, wobIndex) pairs, a
     * short wire count with wire records, the subclass data, and a short child count with child
     * indexes. Each child's record follows inline, so reading is depth-first.
     */
    protected void load(DataInputStream dis, Core core, Wob parent)
                 throws IOException {
        this.core = core;
        name = dis.readUTF();

        //reading resourcesTable
        float resNum = dis.readFloat();

        // The count is read as a float and compared against an int counter; zero or negative
        // leaves the default empty table.
        if (resNum > 0) {
            resourceAliases = new Hashtable();

            for (int i = 0; i < resNum; i++) {
                String key = dis.readUTF();
                String resPath = dis.readUTF();

                resourceAliases.put(key, resPath);
            }
        }

        //rectangle...
        if (dis.readBoolean()) {
            // The geometry block holds four shorts for bounds, then a float opacity, visible and
            // stamp flags, a fix point and a cursor id; cursor id 14 leaves the cursor unchanged.
            this._createTargetArea();
            this.targetArea.setBounds(dis.readShort(), dis.readShort(),
                dis.readShort(), dis.readShort());
            this._setOpacity(dis.readFloat());
            this.setVisible(dis.readBoolean());
            stampRequested = dis.readBoolean();
            this.targetArea.setFixPoint(dis.readShort());

            short cursorId = dis.readShort();

            if (cursorId != 14) {
                this.setCursor(new Cursor(cursorId));
            }
        }

        short refId, wobIndex;
        //reading refs
        short linksNum = dis.readShort();

        for (int i = 0; i < linksNum; i++) {
            refId = dis.readShort();
            wobIndex = dis.readShort();

            // wobIndex selects from core.wobs, so every referenced wob must already exist in that
            // array when this record is read.
            Wob refWob = core.wobs[wobIndex];
            linkedWob = refWob;
            this._addRef(refId, refWob);
        }

        //reading wires
        linksNum = dis.readShort();

        boolean sendsMouse = false;

        for (int i = 0; i < linksNum; i++) {
            // Constructing the Wire consumes its record from the stream; any source port from
            // 29101 to 29120 makes this wob activate its container for mouse input.
            Wire wr = new Wire(dis, this, core.wobs);

            int outPortNo = wr.sourcePort.portNo;
            sendsMouse = (sendsMouse || ((outPortNo >= 29101) &&
                (outPortNo <= 29120)));
        }

        if (sendsMouse) {
            this._container.activate();
        }

        this.readData(dis);

        if (parent != null) {
            // Attaching here runs init after this wob's own data is read but before any of its
            // children are loaded.
            parent.addChild(this);
        }

        short numChildren = dis.readShort();

        for (int i = 0; i < numChildren; i++) {
            short childId = dis.readShort();
            Wob child = core.wobs[childId];
            child.load(dis, core, this);
        }

        if (targetArea != null) {
            repaint();
        }
    }

    /**
     * Creates the geometry only if missing, so calling it twice keeps the existing bounds; the
     * container is always (re)attached.
     */
    public void _createTargetArea() {
        if (this.targetArea == null) {
            this.targetArea = new TargetRectangle();
        }

        this.attachContainer();
    }

    /**
     * The AwtArea is created once. With a parent that has a container, it is added there and
     * placed at layer 0, order 0. With a parent lacking one, an exception is printed and the wob
     * stays unattached.
     */
    protected void attachContainer() {
        if (this._container == null) {
            this._container = new AwtArea(this);
        }

        if (this.getParent() != null) {
            if (this.getParent()._container != null) {
                this.getParent()._container.addChildArea(this._container);
                this._container.moveToLayer(0, 0);
            } else {
                try {
                    throw new Exception(xorDecode(""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fires system event id 1 to _handleSysEv only when slot 1 was enabled through _enableSysEv.
     */
    public void _presentationStarted() {
        if (sysEventsEnabled[1]) {
            this._handleSysEv(new Event(null, 1, null));
        }
    }

    /**
     * Fires system event id 2 before teardown, again only if slot 2 is enabled.
     */
    public void destroy() {
        if (sysEventsEnabled[2]) {
            this._handleSysEv(new Event(null, 2, null));
        }
    }

    /**
     * The angle is in radians, as Math.sin/cos expect; the result is rounded and made relative to
     * the bounds origin. Example: bounds (10,20,40,20), angle 0, point (15,25): the centre is
     * (30,30), so the result is (5,5).
     */
    private static final double[] rotateAroundCenter(double x, double y,
        Rectangle bounds, double angle) {
        double tx = bounds.x + bounds.width / 2.0;
        double ty = bounds.y + bounds.height / 2.0;

        double sin = Math.sin(angle);
        double cos = Math.cos(angle);
        double[] result = new double[] {
                0.0, 0.0
            };

        x = x - tx;
        y = y - ty;

        result[0] = Math.round(x * cos - y * sin + tx - bounds.x);
        result[1] = Math.round(x * sin + y * cos + ty - bounds.y);

        return result;
    }

    /**
     * an image - has its content
     * to draw
     */
    public void paint(Graphics g) {
        WfGraphics g2D = (WfGraphics) g;
        WfImage wfImage = g2D._getImage();
        WfImage tmpImage = g2D._getImage()._getCompatibleTmpImage();
        Rectangle vTarget = _getVisibleTargetAreaInRealScene();
        Rectangle rTarget = _getBoundsInRealScene();

        if (vTarget.isEmpty()) {
            return;
        }

        //filtering is performed in filterPixels()
        filterPixels(wfImage, tmpImage, rTarget, vTarget);

        Rectangle copyRect = vTarget.getBounds();

        //Position on tmpimage (subwindow):
        copyRect.translate(-_getBoundsInRealScene().x,
            -_getBoundsInRealScene().y);

        g2D.drawWfImage(tmpImage, copyRect.x, copyRect.y, copyRect.x + copyRect.width,
            copyRect.y + copyRect.height, vTarget.x, vTarget.y,
            vTarget.x + vTarget.width, vTarget.y + vTarget.height, 100);
    }

    public void filterPixels(WfImage src, WfImage out, Rectangle sceneRec,
        Rectangle area) {
    }

    /**
     * drawArea of scene where this area has updates.
     */
    public void repaint(int x, int y, int width, int height) {
        Rectangle damaged = new Rectangle(x, y, width, height);

        damaged.translate(targetArea.getIntBounds().x,
            targetArea.getIntBounds().y);
        getParentScene()._updateArea(damaged, this);
    }

    public boolean _isFullRepaintRequired() {
        return false;
    }

    /**
     * asks the parent scene to redraw the (rotated) area of this wob
     */
    public void repaint() {
        // Skipped when there is no parent scene or no geometry; the rotated bounds are used so a
        // turned wob is fully redrawn.
        if ((getParentScene() != null) && (targetArea!=null)) {
            getParentScene()._updateArea(getRotatedBounds(), this);
        }
    }

    /**
     * Sets the location of this area
     */
    public void setLocation(int x, int y) {
        this._setLocation(x, y, false);
    }

    /**
     * this function sets location with high precision - in double coordinates
     * with dispatching.
     */
    public void _setLocation(double x, double y, boolean dispatch) {
        // Repainting before and after the move damages both the old and the new area, so no trail
        // is left behind.
        this.repaint();
        this.targetArea.setLocation(x, y, dispatch);
        this.repaint();
    }

    public void _setSize(double width, double height, boolean dispatch) {
        this.repaint();
        this.targetArea.setSize(width, height, dispatch);
        this.repaint();
    }

    public void setSize(int width, int height) {
        this._setSize(width, height, false);
    }

    /**
     * Sends a COMPONENT_RESIZED event through processEvent only when component events are set in
     * eventMask, even if only the position changed.
     */
    public void setBounds(int x, int y, int width, int height) {
        repaint();
        this.targetArea.setBounds(x, y, width, height);

        if ((eventMask & AWTEvent.COMPONENT_EVENT_MASK) != 0) {
            processEvent(new ComponentEvent(this._container,
                    ComponentEvent.COMPONENT_RESIZED));
        }

        repaint();
    }

    public void setLayer(int key, int order) {
        _container.moveToLayer(key, order);
    }

    /**
     * Returns the first child whose name matches. It falls back to linkedWob only if that is a
     * SceneWob of the same name whose stage image pixels are initiated.
     */
    public Wob getChild(String name) {
        if (children == null) {
            return null;
        }

        Enumeration e = children.elements();

        while (e.hasMoreElements()) {
            Wob child = (Wob) e.nextElement();

            if (child.name.equals(name)) {
                return child;
            }
        }

        if ((linkedWob instanceof SceneWob) && linkedWob.name.equals(name) &&
                (((SceneWob) linkedWob).getStageImage()._pixelsInitiated())) {
            return linkedWob;
        } else {
            return null;
        }
    }

    /**
     * Returns null rather than an empty enumeration when there are no children, so callers must
     * test for null.
     */
    public Enumeration getChildren() {
        return ((children == null) || (children.size() <= 0))
        ? null : children.elements();
    }

    public void addInteractiveSceneChild(SceneWob scene) {
        addChild(scene);
        scene.attachContainer();
    }

    /**
     * Moving a wob detaches it from its old parent first. It then gets this wob's core, is
     * attached to the container if it has geometry, and is initialised only on its first
     * attachment.
     */
    public void addChild(Wob child) {
        if (child.parent != null) {
            child.parent.removeChild(child);
        }

        child.core = this.core;
        child.parent = this;

        if (children == null) {
            children = new Vector();
        }

        children.addElement(child);

        if (child.targetArea != null) {
            child.attachContainer();
        }

        if (!child.initialized) {
            child._callInit();
            child.initialized = true;
        }
    }

    /**
     * Stores the path before clearing the parent link, since _getPath walks that link; wobs that
     * are not children are ignored.
     */
    public void removeChild(Wob child) {
        if ((children != null) && children.contains(child)) {
            if (child.path == null) {
                child.path = child._getPath();
            }

            if ((_container != null) && (child._container != null)) {
                _container.remove(child._container);
            }

            children.removeElement(child);
            child.parent = null;
        }
    }

    /**
     * Any bit from 31 upward registers this wob once in the core's eventTargets. The low 28 bits
     * (mask 268435455) go to the container and into eventMask. Example: 0x80000010 registers the
     * wob and enables 0x10.
     */
    public final void enableEvents(long eventsMask) {
        if (((eventsMask & ~0x7fffffffL) != 0) &&
                !getCore().eventTargets.contains(this)) {
            getCore().eventTargets.addElement(this);
        }

        long rest = (eventsMask & 268435455);

        if (rest > 0) {
            this._container.enableInputEvents(rest);
        }

        eventMask |= rest;
    }

    /**
     * Mirrors enableEvents: high bits unregister from eventTargets, and low bits are turned off in
     * the container and in eventMask.
     */
    public final void disableEvents(long eventsMask) {
        if (((eventsMask & ~0x7fffffffL) != 0)) {
            getCore().eventTargets.removeElement(this);
        }

        long rest = (eventsMask & 268435455);

        if (rest > 0) {
            this._container.disableInputEvents(rest);
        }

        eventMask &= (~rest);
    }

    /**
     * Focus events go to the hook and then emit pulses 29123 (gained) or 29124 (lost). Mouse enter
     * and exit set or clear core.currentWob before the hook. Wheel events are handed to Java2Code.
     * Player frame and key events also reach _handleSysEv when slots 0 and 3 are enabled.
     */
    protected void processEvent(AWTEvent e) {
        if (e instanceof FocusEvent) {
            processFocusEvent((FocusEvent) e);

            switch (e.getID()) {
            case FocusEvent.FOCUS_GAINED:
                sendPulse(29123);

                break;

            case FocusEvent.FOCUS_LOST:
                sendPulse(29124);

                break;
            }
        } else if (e instanceof MouseEvent) {
            switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED:
            case MouseEvent.MOUSE_RELEASED:
            case MouseEvent.MOUSE_CLICKED:
            case MouseEvent.MOUSE_ENTERED:
            case MouseEvent.MOUSE_EXITED:
                MouseEvent me = (MouseEvent) e;

                if (me.getID() == MouseEvent.MOUSE_ENTERED) {
                    core.currentWob = this;
                } else if (me.getID() == MouseEvent.MOUSE_EXITED) {
                    core.currentWob = null;
                }

                processMouseEvent(me);

                break;

            case MouseEvent.MOUSE_DRAGGED:
            case MouseEvent.MOUSE_MOVED:
                processMouseMotionEvent((MouseEvent) e);

                break;

            case MouseEvent.MOUSE_WHEEL:
                Java2Code.forwardWheelToWob((MouseEvent) e, this);

                break;
            }
        } else if (e instanceof KeyEvent) {
            processKeyEvent((KeyEvent) e);
        } else if (e instanceof ComponentEvent) {
            processComponentEvent((ComponentEvent) e);
        } else if (e instanceof PlayerEvent) {
            PlayerEvent pe = (PlayerEvent) e;

            if ((pe.getID() == PlayerEvent.FRAME_EVENT) &&
                    sysEventsEnabled[0]) {
                this._handleSysEv(new Event(null, 0,
                        null));
            }

            if ((pe.getID() == PlayerEvent.KEY_EVENT) &&
                    sysEventsEnabled[3]) {
                KeyEvent arg = (KeyEvent) pe.getArg();
                // The KeyEvent becomes the target, its id is kept, the key char fills the key
                // slot, and only the low four modifier bits are passed on.
                this._handleSysEv(new Event(arg, 0, arg.getID(), 0, 0,
                        arg.getKeyChar(), arg.getModifiers() & 15));
            }

            processPlayerEvent(pe);
        }
    }

    protected void processFocusEvent(FocusEvent fe) {
    }

    protected void processKeyEvent(KeyEvent ke) {
    }

    protected void processMouseEvent(MouseEvent me) {
    }

    protected void processMouseMotionEvent(MouseEvent mme) {
    }

    protected void processMouseWheelEvent(MouseWheelEvent mwe) {
    }

    protected void processComponentEvent(ComponentEvent ce) {
    }

    protected void processPlayerEvent(PlayerEvent pe) {
    }

    public synchronized void addFocusListener(FocusListener l) {
        _container.addFocusListener(l);
    }

    public synchronized void addKeyListener(KeyListener l) {
        _container.addKeyListener(l);
    }

    /**
     * Adding a mouse listener marks the container as taking input, which keeps contains from
     * letting clicks pass through.
     */
    public synchronized void addMouseListener(MouseListener l) {
        _container.addMouseListener(l);
        this._container.inputEnabled = true;
    }

    public void addMouseWheelListener(MouseWheelListener l) {
        _container.addMouseWheelListener(l);
    }

    public synchronized void addMouseMotionListener(MouseMotionListener l) {
        _container.addMouseMotionListener(l);
        this._container.inputEnabled = true;
    }

    public void setVisible(boolean visible) {
        this.repaint();
        this._container.setVisible(visible);
    }

    /**
     * True only when the container exists and is visible and the wob has geometry.
     */
    public final boolean isVisible() {
        return (_container != null) && _container.isVisible() &&
        (targetArea != null);
    }

    public void requestFocus() {
        _container.requestFocus();
    }

    public boolean isFocusable() {
        return false;
    }

    public Rectangle getBounds() {
        return targetArea.getIntBounds();
    }

    public Dimension getSize() {
        return getBounds().getSize();
    }

    /**
     * Area doesn't intersect point if it has no children and all mouse listeners
     * are default
     */
    public boolean contains(int x, int y) {
        if ((_container != null) && !_container.inputEnabled &&
                ((children == null) ||
                (children.isEmpty())) && _container.defaultCursor) {
            return false;
        } else {
            Rectangle r = getBounds();

            return (x >= 0) && (y >= 0) && (x < r.width) && (y < r.height);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    };

    public void setCursor(Cursor cursor) {
        this._container.setCursor(cursor);
    }

    public Cursor getCursor() {
        return this._container.getCursor();
    }

    public Wob getParent() {
        return parent;
    }

    /**
     * Unaliased ids are passed to the resource manager unchanged.
     */
    public Resource getResource(String resId) {
        if (resourceAliases != null) {
            String id = (String) this.resourceAliases.get(resId);

            if (id != null) {
                resId = id;
            }
        }

        return getCore()._getResourceManager().getResource(resId);
    }

    public Resource getResourceById(String path) {
        return getResource(path);
    }

    /**
     * Unlike getResource, only aliased names resolve here; any other name returns null.
     */
    public WfImage _getWfImage(String resourceName) {
        if (resourceAliases != null) {
            String path = (String) this.resourceAliases.get(resourceName);

            if (path != null) {
                return getCore()._getResourceManager().getWFImage(path);
            }
        }

        return null;
    }

    /**
     * Also enables player events on this wob so frame and key events reach processEvent; disabling
     * clears only the flag.
     */
    public void _enableSysEv(int id) {
        this.enableEvents(PlayerEvent.PLAYER_EVENT_MASK);
        this.sysEventsEnabled[id] = true;
    }

    public void _disableSysEv(int id) {
        this.sysEventsEnabled[id] = false;
    }

    public void _handleSysEv(Event e) {
    }

    /**
     * Assumes any ref stored under this id is a SceneWob.
     */
    public WfImage _getImageRef(int refId) {
        if (this._getRef(refId) != null) {
            return ((SceneWob) this._getRef(refId)).getStageImage();
        } else {
            return null;
        }
    }

    public Wob _getRef(int id) {
        if (refs != null) {
            return (Wob) refs.get(getCore().lookupIntKey(id));
        }

        return null;
    }

    public void _addRef(int id, Wob w) {
        if (refs == null) {
            refs = new Hashtable();
        }

        refs.put(new IntKey(id), w);
    }

    public void _removeRef(int id) {
        if (refs != null) {
            refs.remove(getCore().lookupIntKey(id));
        }
    }

    /**
     * Wraps the checked ClassNotFoundException in an unchecked error, so the send methods need no
     * throws clause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnf) {
            throw new NoClassDefFoundError(cnf.getMessage());
        }
    }

    /**
     * XORs each character with a key chosen by its position modulo 5 (20, 66, 18, 123, 125); the
     * length is preserved, and applying it twice returns the input.
     */
    private static String xorDecode(String encoded) {
        char[] ch = encoded.toCharArray();

        int dec = 0;
        int count = 0;

        for (dec = 0, count = ch.length; dec < count; dec++) {
            int c;

            switch (dec % 5) {
            case 0:
                c = 20;

                break;

            case 1:
                c = 66;

                break;

            case 2:
                c = 18;

                break;

            case 3:
                c = 123;

                break;

            default:
                c = 125;
            }

            ch[dec] = (char) (ch[dec] ^ c);
        }

        return new String(ch);
    }
}
