/*
 * Records AWT drawing calls as a flat list of method-name strings and argument arrays, then in
 * _finish replays them onto a real Graphics and puts the result into the base image. When isJava11
 * is set, the replay goes into a scratch image filled first with a sampled key color, and the
 * pixels are grabbed into a cached image. Transparency is then recovered either by clearing
 * key-colored pixels or by a second replay on white. Otherwise the replay goes, once per clip
 * rectangle, into the base image or into a temporary copy that is composited at the given opacity.
 * The extended drawWfImage methods skip recording and write straight into the base image's pixel
 * array, through an axis-aligned copier or a fixed-point rotating and scaling scanline renderer.
 * reset prepares a new recording, and _finish hands the list to the target rectangle so a later
 * identical recording can be matched.
 */
package com.galnotec.player;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.ImageObserver;
import java.text.AttributedCharacterIterator;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Replacement for java.awt.Graphics used internally for rendering. Records
 * drawing commands and replays them off-screen, caching the result.
 */

public final class WfGraphics extends Graphics {

	/**
	 * Final destination of every pixel write in drawAxisAligned and drawRotated; createTarget also
	 * replays into it directly at full opacity.
	 */
	private WfImage baseImage;
	private Core core;

	protected boolean initialized = false;

	/**
	 * Alternates a method-name String with its Object[] arguments, so every loop over it steps by
	 * two.
	 */
	private Vector commands = new Vector();

	/**
	 * Real Graphics created lazily by initGraphics; setColor and setFont apply to it at once as
	 * well as being recorded, which lets getColor, getFont and getFontMetrics answer during
	 * recording.
	 */
	private Graphics targetGraphics = null;

	/**
	 * True once initGraphics has built targetGraphics for the current recording; reset and _finish
	 * clear it so the next recording builds a fresh target.
	 */
	private boolean prepared = false;
	private Image buffer = null;
	/**
	 * Copy of the target region, used only when opacity is below 100 outside the isJava11 path;
	 * replay draws into it and renderClipped blends it back.
	 */
	private WfImage tmpImage = null;

	private TargetRectangle targetRect;
	private Point offset;
	private Vector clipRects;
	/**
	 * Percentage; with the per-call alpha it becomes alphaInt = opacity * 2.56 * alpha / 100, so
	 * 100 and 100 give 256, which the blitters treat as no extra scaling.
	 */
	private double opacity = 100.0;
	/**
	 * Chooses the half-pixel, two-row sampling branch in drawRotated; it is changed when
	 * setAntiAliasing is recorded and set back to true by initGraphics.
	 */
	private boolean antiAliasing = true;

	/**
	 * Reused across recordings and only reallocated when too small, so it can be larger than the
	 * buffer bounds that are actually grabbed.
	 */
	private Image scratchImage = null;
	/**
	 * Set when a drawImage is recorded or the key color itself is selected; renderWithBuffer then
	 * uses the two-pass white/key blend instead of clearing key pixels.
	 */
	private boolean needsColorKey = false;
	/**
	 * Static and shared by all instances; 0 means not yet sampled, so createBuffer samples it on
	 * first use and again whenever the sample comes out as 0.
	 */
	private static int keyColor = 0;

	private static boolean isJava11 = PlayerTools._isJava11;

	/**
	 * Rotated corner positions written by drawRotated and read by yConstrain; allocated once and
	 * overwritten on each call.
	 */
	private double[] xCorners, yCorners;

	public WfImage _getImage() {
		return baseImage;
	}

	/**
	 * Defaults cover the whole image: target rectangle at the origin with the image's size, no
	 * offset, and one clip rectangle equal to the image bounds.
	 */
	protected WfGraphics(WfImage image, Core core) {
		this.baseImage = image;
		this.core = core;
		targetRect = new TargetRectangle();
		targetRect.setBounds(0.0, 0.0, image.getWidth(), image.getHeight());
		clipRects = new Vector();
		clipRects.addElement(new Rectangle(0, 0, image.getWidth(), image
				.getHeight()));
		offset = new Point(0, 0);

	}

	/**
	 * Replaces the geometry for the next recording and stores the given objects as passed. The
	 * command list is replaced only when it is null or holds entries, so an unused empty list is
	 * kept.
	 */
	protected void reset(TargetRectangle targetRect, Point offset,
			double opacity, Vector clipRects) {
		this.targetRect = targetRect;
		this.offset = offset;
		this.opacity = opacity;
		this.clipRects = clipRects;
		if (commands == null || !commands.isEmpty()) {
			commands = new Vector();
		}
		prepared = false;
		needsColorKey = false;

	}

	/**
	 * If every recorded name is the anti-aliasing marker, or the list is empty, nothing is drawn.
	 * For example, a list holding the marker and then a fillRect entry triggers rendering.
	 */
	public void _finish() {
		boolean onlyAntiAliasing = true;
		for (int i = 0; i < commands.size(); i += 2) {
			if (!((String) commands.elementAt(i)).equals(xorDecode(""))) {
				onlyAntiAliasing = false;
				break;
			}
		}
		if (!onlyAntiAliasing) {
			initGraphics();
			if (isJava11) {
				renderWithBuffer();
			} else {
				renderClipped();
			}
		}
		// Stored even when nothing was drawn, so the next sameCommands check compares against the
		// latest recording.
		targetRect.recordedCommands = commands;
		commands = new Vector();
		prepared = false;
		needsColorKey = false;
	}

	/**
	 * Runs at most once per recording; getColor, setColor, setFont and the font queries call it,
	 * so the target may exist before _finish.
	 */
	private void initGraphics() {
		if (!prepared) {
			if (isJava11) {
				createBuffer();
			} else {
				createTarget();
			}
			// Starts each target in black paint mode; recorded setColor calls that ran earlier
			// were applied after this point and are replayed again later.
			targetGraphics.setColor(Color.black);
			targetGraphics.setPaintMode();
			
			prepared = true;
			antiAliasing = true;
			
			if (!isJava11) {
				// Only the non-buffered path passes anti-aliasing to the real Graphics; the
				// buffered path ignores the marker in replay as well.
				Java2Code.setAntialiasing(antiAliasing, targetGraphics);
			}
		}
	}

	/**
	 * Grows on demand: with an existing 200x100 image, a request for 150x120 fails the height test
	 * and allocates a new 150x120 image.
	 */
	private Image obtainScratchImage(int width, int height) {
		if (scratchImage == null || scratchImage.getWidth(null) < width
				|| scratchImage.getHeight(null) < height) {
			scratchImage = core.getDisplay().getAwtContainer().createImage(
					width, height);
		}
		return scratchImage;
	}

	private void createBuffer() {
		// Sized to the target rectangle's integer bounds; pixels are later grabbed from its
		// top-left corner only.
		buffer = obtainScratchImage(
				targetRect.getIntBounds().width,
				targetRect.getIntBounds().height);
		targetGraphics = buffer.getGraphics();

		// determine color key
		if (keyColor == 0) {
			int[] temp = new int[1];
			targetGraphics.setColor(new Color(0x99CC));
			targetGraphics.fillRect(0, 0, 1, 1);
			PlayerTools
					.grabPixels(buffer, temp, new Rectangle(0, 0, 1, 1));
			// Alpha is masked off because comparisons in setColor and clearKeyPixels use only the
			// RGB bits.
			keyColor = temp[0] & 0xFFFFFF;
		}
	}

	/**
	 * At full opacity, replay goes straight into baseImage and any existing targetGraphics is
	 * kept. Otherwise targetGraphics is dropped and a Graphics is made for a temporary image
	 * seeded with the target region, so renderClipped can blend it back.
	 */
	private void createTarget() {
		WfImage target = null;
		if (opacity == 100.0) {
			target = baseImage;
		} else {
			targetGraphics = null;
			tmpImage = baseImage._getCompatibleTmpImage();
			tmpImage._copyRectFromCompatibleImage(baseImage, targetRect
					.getIntBounds());
			target = tmpImage;
		}
		if (targetGraphics == null) {
			targetGraphics = Java2Code.createGraphicsFor(target);
		}
	}

	private void renderWithBuffer() {
		// Buffer-local bounds at the origin with the target's size; both grabs and the cached
		// image use this layout.
		Rectangle bufferBounds = new Rectangle(0, 0, targetRect.getIntBounds().width,
				targetRect.getIntBounds().height);

		// An identical recording redraws the cached image without replaying; any recording differs
		// from a null stored list, so the first one always replays.
		if (sameCommands(commands, targetRect.recordedCommands)) {
			drawWfImage(targetRect.getCachedImage(core), 0, 0);
		} else {

			// render to buffer on the key color
			targetGraphics.setColor(new Color(keyColor));
			targetGraphics.fillRect(0, 0, bufferBounds.width, bufferBounds.height);
			replay(targetGraphics);
			WfImage cached = targetRect.getCachedImage(core);
			// Pixels land in the cached image's own array, which the later passes change in place
			// before drawing it.
			PlayerTools.grabPixels(buffer, cached.getPixels(),
					bufferBounds);

			// does it have a hole in it?
			if (needsColorKey) {
				// render to buffer with white bg
				targetGraphics.setColor(Color.WHITE);
				targetGraphics.fillRect(0, 0, bufferBounds.width,
						bufferBounds.height);
				replay(targetGraphics);
				int[] alternatePixels = core._getTmpIntArray(bufferBounds.width
						* bufferBounds.height);
				PlayerTools.grabPixels(buffer, alternatePixels,
						bufferBounds);

				// blend
				blendPixels(cached.getPixels(), alternatePixels);
			} else {
				// key-colored pixels become transparent
				clearKeyPixels(cached.getPixels());
			}
			// and draw to target
			drawWfImage(cached, 0, 0);
		}
		// The Graphics is released each time, but scratchImage stays for the next createBuffer.
		targetGraphics.dispose();
		buffer = null;
		targetGraphics = null;
	}

	private void renderClipped() {
		// Target bounds in base-image coordinates after adding the offset; each clip rectangle is
		// intersected with this.
		Rectangle myBounds = targetRect.getIntBounds();
		myBounds.translate(offset.x, offset.y);

		for (Enumeration e = clipRects.elements(); e
				.hasMoreElements();) {
			// Clears the previous pass's clip so each clip rectangle is applied on its own.
			targetGraphics.setClip(null);
			Rectangle intersect = ((Rectangle) e.nextElement())
					.intersection(myBounds);
			if (!intersect.isEmpty()) {
				targetGraphics.setClip(intersect.x, intersect.y, intersect.width,
						intersect.height);
		
				// The child Graphics is translated to the target origin, so recorded coordinates
				// relative to the target rectangle land in the right place.
				Graphics clipped = targetGraphics.create(myBounds.x, myBounds.y, myBounds.width,
						myBounds.height);
				replay(clipped);
				clipped.dispose();

				// At reduced opacity the replay went into tmpImage; its target-sized region is
				// blended back with alpha 100, so only opacity scales it, restricted to this clip
				// intersection.
				if (opacity != 100.0) {
					Rectangle originalBounds = targetRect.getIntBounds();
					drawAxisAligned(tmpImage, 0, 0, originalBounds.width,
							originalBounds.height, originalBounds.x,
							originalBounds.y, originalBounds.x + originalBounds.width,
							originalBounds.y + originalBounds.height, intersect, 100);
				}
			}
		}

		// Temporary state is dropped only after all clip rectangles have been composited from the
		// same tmpImage.
		if (opacity != 100.0) {
			targetGraphics.dispose();
			targetGraphics = null;
			tmpImage = null;
		}
	}

	/*
	 * derives alpha from the key-color render (dst) and the white render (src);
	 * alpha comes from red, where the key color has none, and the key color's
	 * green and blue are taken off the other channels
	 */
	private void blendPixels(int dst[], int src[]) {
		int length = dst.length;
		for (int i = 0; i < length; i++) {
			int sR = ((src[i] >> 16) & 0xFF);
			int dR = ((dst[i] >> 16) & 0xFF);
			int dG = ((dst[i] >> 8) & 0xFF);
			int dB = ((dst[i]) & 0xFF);
			// A pixel drawn with color r at coverage a gives dR = a*r/255 on the key and sR =
			// a*r/255 + 255 - a on white, so dR + 255 - sR = a. Opaque red 200: dR = sR = 200, so
			// alpha 255 and R 200. Untouched: dR 0, sR 255, so alpha 0.
			int alpha = dR + 255 - sR;
			int R, G, B;
			// Zero coverage returns transparent black and also avoids dividing by zero below.
			if (alpha == 0) {
				R = 0;
				G = 0;
				B = 0;
			} else {
				R = dR * 255 / alpha;
				G = unblendKey(dG, (keyColor >> 8) & 0xFF, alpha);
				B = unblendKey(dB, keyColor & 0xFF, alpha);
			}
			dst[i] = (alpha << 24) | (R << 16) | (G << 8) | B;
		}
	}

	/* the drawn channel value, from one blended over the key's channel value */
	private static int unblendKey(int blended, int key, int alpha) {
		// Solves blended = value*alpha/255 + key*(255-alpha)/255 for value. With key 204 and alpha
		// 128, blended 101 gives (101 - 101) * 255 / 128 = 0. The clamp absorbs integer rounding
		// that can leave the 0 to 255 range.
		int value = (blended - (255 - alpha) * key / 255) * 255 / alpha;
		return Math.max(0, Math.min(255, value));
	}

	private void clearKeyPixels(int pixels[]) {
		int length = pixels.length;
		for (int i = 0; i < length; i++) {
			// Exact RGB match with alpha ignored; a matching pixel becomes 0, fully transparent,
			// which is only correct when nothing drew the key color, as needsColorKey records.
			if ((pixels[i] & 0xFFFFFF) == keyColor) {
				pixels[i] = 0;
			}
		}
	}

	private boolean sameCommands(Vector v1, Vector v2) {
		// A null list, such as a target rectangle that has never been finished, never matches.
		if (v1 == null || v2 == null || v1.size() != v2.size()) {
			return false;
		}
		for (int i = 0; i < v1.size(); i += 2) {
			String method1 = (String) v1.elementAt(i);
			String method2 = (String) v2.elementAt(i);
			if (!method1.equals(method2)) {
				return false;
			}
			Object args1[] = (Object[]) v1.elementAt(i + 1);
			Object args2[] = (Object[]) v2.elementAt(i + 1);
			if (args1.length != args2.length) {
				return false;
			}
			for (int n = 0; n < args1.length; n++) {
				Object o1 = args1[n];
				Object o2 = args2[n];
				// Recorded point arrays are always fresh copies, so they are compared element by
				// element; other arguments use equals, with two nulls counting as equal.
				if (o1 instanceof int[]) {
					int a1[] = (int[]) o1;
					int a2[] = (int[]) o2;
					if (a1.length != a2.length) {
						return false;
					}
					for (int a = 0; a < a1.length; a++) {
						if (a1[a] != a2[a]) {
							return false;
						}
					}
				} else {
					if (o1 == null ? o2 != null : !o1.equals(o2)) {
						return false;
					}
				}

			}
		}
		return true;
	}

	/**
	 * Copies the whole array, not just nPoints entries, so callers can reuse their arrays before
	 * replay and sameCommands sees the values as they were at call time.
	 */
	private static Object copyIntArray(Object array) {
		int[] a1 = (int[]) array;
		int[] a2 = new int[a1.length];
		System.arraycopy(array, 0, a2, 0, a2.length);
		return a2;
	}

	private void replay(Graphics target) {
		for (int i = 0; i < commands.size(); i += 2) {
			String method = (String) commands.elementAt(i);
			Object args[] = (Object[]) commands.elementAt(i + 1);

			// The anti-aliasing marker is not a Graphics method; it is applied through Java2Code
			// outside the buffered path and skipped otherwise.
			if (method.equals(xorDecode(""))) {
				if (!isJava11) {
					Java2Code.setAntialiasing(((Boolean) args[0]).booleanValue(),
							target);
				}

			} else {
				// Builds the exact parameter types for reflection: boxed Integer and Boolean map
				// back to primitives, images map to one looked-up class, and other non-null values
				// use their runtime class.
				Class types[] = new Class[args.length];
				for (int j = 0; j < args.length; j++) {
					Object o = args[j];
					if (o instanceof Integer) {
						types[j] = int.class;
					} else if (o instanceof Boolean) {
						types[j] = boolean.class;
					} else if (args[j] instanceof Image) {
						types[j] = (imageClass == null ? (imageClass = classForName(xorDecode("\024@\002e#\037V\000*D\023@\023a")))
								: imageClass);
					} else if (args[j] != null) {
						types[j] = args[j].getClass();
					} else if (method.equals(xorDecode("\032S\025sD\023@\023a"))) {
						types[j] = (defaultClass == null ? (defaultClass = classForName(xorDecode("\024@\002e#\037V\000*d\023@\023a#7L\025ch1C\007a\177\010D\006")))
								: defaultClass);
					} else {
						types[j] = (objectClass == null ? (objectClass = classForName(xorDecode("\024@\002e#\037V\000*^\026@\004a")))
								: objectClass);
					}

				}
				// Each command is looked up and invoked on a class resolved by name; a failure is
				// printed and the remaining commands still run.
				try {
					(graphicsClass == null ? (graphicsClass = classForName(xorDecode("\024@\002e#\037V\000*J\014@\004ld\035R")))
							: graphicsClass).getMethod(method, types).invoke(
							target, args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// =============================================
	// Graphics overridden methods
	// =============================================

	public void setAntiAliasing(boolean b) {
		// The field is updated immediately so drawRotated calls made during recording already use
		// the new setting.
		commands.addElement(xorDecode(""));
		commands.addElement(new Object[] { new Boolean(b) });
		antiAliasing = b;
	}

	public void clearRect(int x, int y, int width, int height) {
		// Each recorder appends the method name, then the boxed arguments in declared parameter
		// order, which is what replay needs to find the matching method.
		commands.addElement(xorDecode("\035M\021e\177,D\027p"));
		commands.addElement(new Object[] { new Integer(x), new Integer(y),
				new Integer(width), new Integer(height) });
	}

	public void clipRect(int x, int y, int width, int height) {
		commands.addElement(xorDecode("\035M\035t_\033B\000"));
		commands.addElement(new Object[] { new Integer(x), new Integer(y),
				new Integer(width), new Integer(height) });
	}

	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		commands.addElement(xorDecode("\035N\004}L\014D\025"));
		commands.addElement(new Object[] { new Integer(x), new Integer(y),
				new Integer(width), new Integer(height), new Integer(dx),
				new Integer(dy) });

	}

	public Graphics create() {
		return null;
	}

	public void dispose() {
	}

	public void drawArc(int x, int y, int width, int height, int startAngle,
			int arcAngle) {
		commands.addElement(xorDecode("\032S\025sL\014B"));
		commands.addElement(new Object[] { new Integer(x), new Integer(y),
				new Integer(width), new Integer(height),
				new Integer(startAngle), new Integer(arcAngle) });
	}

	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		// Images can hold partial alpha or key-colored pixels, so any recorded image forces the
		// two-pass blend.
		needsColorKey = true;
		commands.addElement(xorDecode("\032S\025sD\023@\023a"));
		// The observer is always recorded as null and true is returned before anything is drawn;
		// replay types that null by the method name.
		commands.addElement(new Object[] { img, new Integer(x), new Integer(y),
				null });
		return true;
	}

	public boolean drawImage(Image img, int x, int y, Color color,
			ImageObserver observer) {
		needsColorKey = true;
		commands.addElement(xorDecode("\032S\025sD\023@\023a"));
		commands.addElement(new Object[] { img, new Integer(x), new Integer(y),
				color, null });
		return true;
	}

	public boolean drawImage(Image img, int x, int y, int width, int height,
			ImageObserver observer) {
		needsColorKey = true;
		commands.addElement(xorDecode("\032S\025sD\023@\023a"));
		commands.addElement(new Object[] { img, new Integer(x), new Integer(y),
				new Integer(width), new Integer(height), null });
		return true;
	}

	public boolean drawImage(Image img, int x, int y, int width, int height,
			Color color, ImageObserver observer) {
		needsColorKey = true;
		commands.addElement(xorDecode("\032S\025sD\023@\023a"));
		commands.addElement(new Object[] { img, new Integer(x), new Integer(y),
				new Integer(width), new Integer(height), color, null });
		return true;
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
			int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
		needsColorKey = true;
		commands.addElement(xorDecode("\032S\025sD\023@\023a"));
		commands.addElement(new Object[] { img, new Integer(dx1),
				new Integer(dy1), new Integer(dx2), new Integer(dy2),
				new Integer(sx1), new Integer(sy1), new Integer(sx2),
				new Integer(sy2), null });
		return true;
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
			int sx1, int sy1, int sx2, int sy2, Color color,
			ImageObserver observer) {
		needsColorKey = true;
		commands.addElement(xorDecode("\032S\025sD\023@\023a"));
		commands.addElement(new Object[] { img, new Integer(dx1),
				new Integer(dy1), new Integer(dx2), new Integer(dy2),
				new Integer(sx1), new Integer(sy1), new Integer(sx2),
				new Integer(sy2), color, null });
		return true;
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		commands.addElement(xorDecode("\032S\025sA\027O\021"));
		commands.addElement(new Object[] { new Integer(x1), new Integer(y1),
				new Integer(x2), new Integer(y2) });
	}

	public void drawOval(int x, int y, int width, int height) {
		commands.addElement(xorDecode("\032S\025sB\010@\030"));
		commands.addElement(new Object[] { new Integer(x), new Integer(y),
				new Integer(width), new Integer(height) });
	}

	public void drawPolygon(int xPoints[], int yPoints[], int nPoints) {
		// Point arrays are copied because replay runs later, in _finish.
		commands.addElement(xorDecode("\032S\025s]\021M\015cb\020"));
		commands.addElement(new Object[] { copyIntArray(xPoints),
				copyIntArray(yPoints), new Integer(nPoints) });
	}

	public void drawPolyline(int xPoints[], int yPoints[], int nPoints) {
		commands.addElement(xorDecode("\032S\025s]\021M\015hd\020D"));
		commands.addElement(new Object[] { copyIntArray(xPoints),
				copyIntArray(yPoints), new Integer(nPoints) });
	}

	public void drawRoundRect(int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		commands.addElement(xorDecode("\032S\025s_\021T\032`_\033B\000"));
		commands.addElement(new Object[] { new Integer(x), new Integer(y),
				new Integer(width), new Integer(height),
				new Integer(arcWidth), new Integer(arcHeight) });
	}

	public void drawString(String str, int x, int y) {
		commands.addElement(xorDecode("\032S\025s^\012S\035jj"));
		commands.addElement(new Object[] { str, new Integer(x), new Integer(y) });
	}

	public void drawString(AttributedCharacterIterator iterator,
			int x, int y) {
	}

	public void fillArc(int x, int y, int width, int height, int startAngle,
			int arcAngle) {
		commands.addElement(xorDecode("\030H\030hL\014B"));
		commands.addElement(new Object[] { new Integer(x), new Integer(y),
				new Integer(width), new Integer(height),
				new Integer(startAngle), new Integer(arcAngle) });
	}

	public void fillOval(int x, int y, int width, int height) {
		commands.addElement(xorDecode("\030H\030hB\010@\030"));
		commands.addElement(new Object[] { new Integer(x), new Integer(y),
				new Integer(width), new Integer(height) });
	}

	public void fillPolygon(int xPoints[], int yPoints[], int nPoints) {
		commands.addElement(xorDecode("\030H\030h]\021M\015cb\020"));
		commands.addElement(new Object[] { copyIntArray(xPoints),
				copyIntArray(yPoints), new Integer(nPoints) });
	}

	public void fillRect(int x, int y, int width, int height) {
		commands.addElement(xorDecode("\030H\030h_\033B\000"));
		commands.addElement(new Object[] { new Integer(x), new Integer(y),
				new Integer(width), new Integer(height) });
	}

	public void fillRoundRect(int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		commands.addElement(xorDecode("\030H\030h_\021T\032`_\033B\000"));
		commands.addElement(new Object[] { new Integer(x), new Integer(y),
				new Integer(width), new Integer(height),
				new Integer(arcWidth), new Integer(arcHeight) });
	}

	public Shape getClip() {
		return null;
	}

	public Rectangle getClipBounds() {
		return null;
	}

	public Color getColor() {
		// Reads from the live Graphics, which setColor updates directly, so the result is the last
		// color set in this recording, or black from initGraphics.
		initGraphics();
		return targetGraphics.getColor();
	}

	public Font getFont() {
		initGraphics();
		return targetGraphics.getFont();
	}

	public FontMetrics getFontMetrics(Font f) {
		// Metrics come from the real target so text measured now matches how replay will draw it.
		initGraphics();
		return targetGraphics.getFontMetrics(f);
	}

	public void setClip(Shape shape) {
		// The Shape is stored as given and its runtime class is used to find the method at replay.
		commands.addElement(xorDecode("\015D\000Ga\027Q"));
		commands.addElement(new Object[] { shape });
	}

	public void setClip(int x, int y, int width, int height) {
		commands.addElement(xorDecode("\015D\000Ga\027Q"));
		commands.addElement(new Object[] { new Integer(x), new Integer(y),
				new Integer(width), new Integer(height) });
	}

	public void setColor(Color c) {
		// A null color is neither applied nor recorded.
		if (c==null){return;}
		initGraphics();
		// A stroke in the key color would be erased by clearKeyPixels, so it forces the two-pass
		// blend.
		if ((c.getRGB() & 0xFFFFFF) == keyColor) {
			needsColorKey = true;
		}
		targetGraphics.setColor(c);
		commands.addElement(xorDecode("\015D\000Gb\022N\006"));
		commands.addElement(new Object[] { c });
	}

	public void setFont(Font font) {
		initGraphics();
		targetGraphics.setFont(font);
		commands.addElement(xorDecode("\015D\000Bb\020U"));
		commands.addElement(new Object[] { font });
	}

	public void setPaintMode() {
		commands.addElement(xorDecode("\015D\000Tl\027O\000Ib\032D"));
		// An empty argument array makes replay look up the method with no parameters.
		commands.addElement(new Object[0]);
	}

	public void setXORMode(Color c) {
		commands.addElement(xorDecode("\015D\000\\B,l\033`h"));
		commands.addElement(new Object[] { c });
	}

	public void translate(int x, int y) {
		// Affects replayed commands only; the drawWfImage methods position images from targetRect
		// and offset and ignore it.
		commands.addElement(xorDecode("\012S\025j~\022@\000a"));
		commands.addElement(new Object[] { new Integer(x), new Integer(y) });
	}

	// EXTENDED METHODS

	private static final int blendRgb(int alpha, int rgb1, int rgb2) {
		// Linear blend rgb2 + (rgb1 - rgb2) * alpha / 256 on all four bytes, done in two
		// multiplies of two bytes each; alpha runs 0 to 256.
		return blendLerpRbGb(alpha, rgb1, rgb2) | blendLerpRbAg(alpha, rgb1, rgb2);
	}

	private static final int blendLerpRbGb(int alpha, int rgb1, int rgb2) {
		// Handles bytes 1 and 3 by shifting them into the low slots of each half, so each
		// product's high byte falls back in place. Because + binds tighter than &, rgb2 is added
		// before the mask keeps those bytes.
		return (((rgb1 >> 8) & 0xFF00FF) - ((rgb2 >> 8) & 0xFF00FF))
				* alpha + rgb2 & 0xFF00FF00;
	}

	private static final int blendLerpRbAg(int alpha, int rgb1, int rgb2) {
		// Handles bytes 0 and 2 in place. With alpha 128, rgb1 byte 200 and rgb2 byte 100: (100 *
		// 128) >>> 8 = 50, plus 100 gives 150.
		return ((((rgb1 & 0xFF00FF) - (rgb2 & 0xFF00FF)) * alpha) >>> 8)
				+ rgb2 & 0xFF00FF;
	}

	private static final int scaleColor(int rgb, int alpha) {
		// Multiplies every byte by alpha / 256, two bytes per multiply; a byte of 0x80 with alpha
		// 128 becomes 0x40. The premultiplied paths use it as dst * (256 - a) + src.
		return ((rgb & 0x00FF00FF) * alpha >> 8) & 0x00FF00FF
				| (((rgb >> 8) & 0x00FF00FF) * alpha) & 0xFF00FF00;
	}

	public void drawTiledWfImage(WfImage image, double x, double y,
			double width, double height, double alpha) {
		// The source region matches the destination size from the origin, and tiling skips source
		// clipping, so coordinates past the image edge wrap in drawRotated and the image repeats.
		drawImageImpl(image, x, y, x + width, y + height, 0, 0, width, height,
				alpha, true);
	}

	public void drawWfImage(WfImage image, double dx1, double dy1, double dx2,
			double dy2, double sx1, double sy1, double sx2, double sy2,
			double alpha) {
		drawImageImpl(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, alpha,
				false);
	}

	private void drawImageImpl(WfImage image, double dx1, double dy1,
			double dx2, double dy2, double sx1, double sy1, double sx2,
			double sy2, double alpha, boolean isTiled) {

		if (!isTiled) {
			// Trims a source rectangle that leaves the image and moves the destination edge by the
			// same amount scaled. For sx1 = -10, sx2 = 90, dx1 = 0, dx2 = 200 the scale is 2, so
			// dx1 becomes 20 and sx1 becomes 0.
			if (sx1 < 0) {
				dx1 -= sx1 * ((dx2 - dx1) / (sx2 - sx1));
				sx1 = 0;
			}
			if (sx2 > image.getWidth()) {
				dx2 -= (sx2 - image.getWidth()) * ((dx2 - dx1) / (sx2 - sx1));
				sx2 = image.getWidth();
			}
			if (sy1 < 0) {
				dy1 -= sy1 * ((dy2 - dy1) / (sy2 - sy1));
				sy1 = 0;
			}
			if (sy2 > image.getHeight()) {
				dy2 -= (sy2 - image.getHeight()) * ((dy2 - dy1) / (sy2 - sy1));
				sy2 = image.getHeight();
			}
		}

		boolean isRotated = (targetRect.getAngle() != 0);
		// Only integer-aligned, unscaled, unrotated, untiled draws use the fast copier; any scale,
		// fractional coordinate, angle or tiling goes through drawRotated.
		if (dx2 - dx1 != sx2 - sx1 || dy2 - dy1 != sy2 - sy1) {
			isRotated = true;
		}
		if (isFractional(dx1) || isFractional(dy1) || isFractional(dx2)
				|| isFractional(dy2) || isFractional(sx1) || isFractional(sy1)
				|| isFractional(sx2) || isFractional(sy2)) {
			isRotated = true;
		}
		if (isTiled) {
			isRotated = true;
		}

		// The image is drawn once per clip rectangle, each pass limited to that rectangle; empty
		// rectangles are skipped.
		for (Enumeration eclips = clipRects.elements(); eclips.hasMoreElements();) {
			Rectangle clip = (Rectangle) eclips.nextElement();
			if (!clip.isEmpty()) {
				if (isRotated) {
					drawRotated(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2,
							targetRect.getAngle(), clip, alpha);
				} else {
					drawAxisAligned(image, (int) dx1, (int) dy1, (int) dx2,
							(int) dy2, (int) sx1, (int) sy1, (int) sx2,
							(int) sy2, clip, alpha);
				}
			}
		}

	}

	private boolean isFractional(double d) {
		return Math.floor(d) != d;
	}

	private void drawRotated(WfImage image, double dx1, double dy1, double dx2,
			double dy2, double sx1, double sy1, double sx2, double sy2,
			double angle, Rectangle clip, double alpha) {

		int[] src = image.fetchPixels();
		int width = image.getWidth();
		boolean isPremultiplied = (image.getImageType() == WfImage._TYPE_INT_ARGB_PRE);
		boolean isOpaque = (image.getImageType() == WfImage.TYPE_INT_RGB);
		// Destination origin in base-image pixels: target rectangle origin plus offset plus the
		// requested position.
		double tdx1 = targetRect.getIntBounds().x + offset.x + dx1;
		double tdy1 = targetRect.getIntBounds().y + offset.y + dy1;

		// Only its width is used, as the destination row stride.
		Rectangle baseClip = new Rectangle(0, 0, baseImage.getWidth(),
				baseImage.getHeight());
		// For example opacity 50 and alpha 100 give 128; a result of zero or less means nothing
		// shows.
		int alphaInt = (int) (opacity * 2.56 * alpha / 100);
		if (alphaInt <= 0) {
			return;
		}

		if (xCorners == null) {
			xCorners = new double[4];
			yCorners = new double[4];
		}

		// Wrap limit for the source row coordinate: the anti-aliased path keeps srcY in 16.16, so
		// a 100x50 image gives 50 << 16; the other path wraps a pixel offset row * width, so the
		// limit is the array length.
		int wrapLength = (antiAliasing ? src.length / width << 16 : src.length);

		int[] dst = baseImage.fetchPixels();

		double correction = (antiAliasing ? .25 : .5); // compensate for pixel
														// centres

		xCorners[0] = xCorners[3] = tdx1;
		xCorners[1] = xCorners[2] = tdx1 + (dx2 - dx1);
		yCorners[0] = yCorners[1] = tdy1;
		yCorners[2] = yCorners[3] = tdy1 + (dy2 - dy1);
		// render minus whitespace
		double minInt = 1E20, maxInt = -1E20;
		int ymin = -1, ymax = -1;
		double cosA, sinA, tmpx, tmpy;
		boolean startsBeforeClipEnd = false;
		boolean endsAfterClipStart = false;

		sinA = Math.sin(-angle);
		cosA = Math.cos(-angle);

		// Each corner is rotated about the rectangle's centre and shifted by the correction; the
		// loop records the topmost and bottommost corner indices and whether any corner lies on
		// each side of the clip's x range.
		for (int i = 0; i < 4; i++) {
			double centerx = tdx1 + (dx2 - dx1) / 2.0;
			double centery = tdy1 + (dy2 - dy1) / 2.0;
			xCorners[i] -= centerx;
			yCorners[i] -= centery;
			tmpx = centerx + (xCorners[i] * cosA - yCorners[i] * sinA - correction);
			tmpy = centery + (xCorners[i] * sinA + yCorners[i] * cosA - correction);
			xCorners[i] = tmpx;
			yCorners[i] = tmpy;

			if (xCorners[i] >= clip.x) {
				endsAfterClipStart = true;
			}
			if (xCorners[i] < clip.x + clip.width) {
				startsBeforeClipEnd = true;
			}

			if (yCorners[i] < minInt) {
				minInt = yCorners[i];
				ymin = i;
			}
			if (yCorners[i] > maxInt) {
				maxInt = yCorners[i];
				ymax = i;
			}
		}

		// The draw is skipped when the shape lies wholly below the clip, when clip.y is negative,
		// or when every corner is left of the clip or right of it.
		if (!(minInt >= clip.y + clip.height) && clip.y >= 0 && endsAfterClipStart
				&& startsBeforeClipEnd) {

			// determine baseline translation
			double translateX = correction
					- (tdx1 + (dx2 - dx1) / 2.0);
			double translateY = correction
					- (tdy1 + (dy2 - dy1) / 2.0);
			// 16.16 steps per destination pixel: a destination twice the source width gives 32768,
			// half a source pixel per step.
			double scaleX = 65536.0 * (sx2 - sx1) / (dx2 - dx1);
			double scaleY = 65536.0 * (sy2 - sy1) / (dy2 - dy1);

			// source steps per destination pixel, 16.16 fixed point
			int srcXStepX = (int) (cosA * scaleX);
			int srcXStepY = (int) (sinA * scaleX);
			int srcYStepX = (int) (-sinA * scaleY);
			int srcYStepY = (int) (cosA * scaleY);

			// Source position, in 16.16, of destination pixel (0, 0); rows and columns are then
			// reached by adding multiples of the steps.
			int srcXOrigin = (int) (65536.0 * ((sx1 + sx2) / 2.0) + translateX
					* srcXStepX + translateY * srcXStepY);
			int srcYOrigin = (int) (65536.0 * ((sy1 + sy2) / 2.0) + translateX
					* srcYStepX + translateY * srcYStepY);

			// In this mode x counts half-pixel sub-positions, so the per-x steps are halved.
			if (antiAliasing) {
				srcXStepX /= 2;
				srcYStepX /= 2;
			}

			// Covers rows from the top corner's row through the bottom corner's, clamped to the
			// clip's vertical range.
			double loopy = (int) minInt;
			double looptotal = 1 + (int) maxInt;

			if (loopy < clip.y) {
				loopy = clip.y;
			}
			int dstoffset = baseClip.width * (int) loopy;
			int rClip = clip.x + clip.width;
			if (looptotal > clip.y + clip.height) {
				looptotal = clip.y + clip.height;
			}

			double halfPixel1 = correction / 2;
			// horizontal sub-pixels per destination pixel
			int subPixels = (antiAliasing ? 2 : 1);

			while (loopy < looptotal) {

				// The sentinel start 2000 and end 0 leave the row empty unless the edge test below
				// passes, matching yConstrain's out-of-range values.
				int startX = 1000 * 2;
				int endX = 0;
				int startX2 = 1000 * 2;
				int endX2 = 0;

				double xLeft, xRight;
				xLeft = (yConstrain(ymin, ymax, loopy, true) * subPixels);
				xRight = (yConstrain(ymin, ymax, loopy, false) * subPixels);
				// check for capped pixels
				if (xRight - xLeft > 0 && xLeft < rClip * subPixels
						&& xRight > clip.x * subPixels) {
					startX = (xLeft < clip.x * subPixels) ? clip.x * subPixels
							: 1 + (int) xLeft;
					endX = 1 + (int) xRight;

					// Edges that cover less than half a correction of the first or last pixel
					// leave that pixel out, which trims slivers along rotated edges.
					if (startX - xLeft < halfPixel1) {
						startX++;
					}
					if (endX - xRight > 1 - halfPixel1) {
						endX--;
					}
				}

				int srcX = (int) (srcXOrigin + srcXStepX * startX + srcXStepY * loopy);
				int srcY = (int) (srcYOrigin + srcYStepX * startX + srcYStepY * loopy);

				if (!antiAliasing) {
					/*
					 * render entire line with fixed point source stepping
					 */
					if (endX > rClip) {
						endX = rClip;
					}
					int cursor = startX + dstoffset;
					int lastCursor = endX + dstoffset;

					// The per-x row change is split into whole rows, srcStep, and a 16-bit
					// fraction, which adds one extra row each time it crosses zero; baseSrc stays
					// a row offset in pixels.
					int fraction = ((srcY & 0xFFFF) == 0) ? 0
							: (srcY & 0xFFFF) - 65536;
					int fractionStep = srcYStepX & 0xFFFF;
					int baseSrc = (srcY >> 16) * width;
					int srcStep = (srcYStepX >> 16) * width;
					// Decremented first because the loop pre-increments before each write.
					cursor--;
					int ix = width << 16;

					while (++cursor < lastCursor) {

						// Wrapping by modulo keeps lookups inside the source and makes tiled draws
						// repeat.
						if (srcX >= ix || srcX < 0) {
							srcX = (srcX + ix) % ix;
						}
						if (baseSrc >= wrapLength || baseSrc < 0) {
							baseSrc = (baseSrc + wrapLength) % wrapLength;
						}

						// scale alphaInt (optional)
						int pixel = (isPremultiplied && alphaInt < 256) ? scaleColor(
								src[(srcX >> 16) + baseSrc], alphaInt)
								: src[(srcX >> 16) + baseSrc];
						// force opaque
						if (isOpaque) {
							pixel |= 0xFF000000;
						}
						int pixelAlpha = (!isPremultiplied && alphaInt < 256) ? (pixel >>> 24)
								* alphaInt >> 8
								: pixel >>> 24;

						// Alpha 255 copies, alpha 0 leaves the destination, and values in between
						// blend by the pixel's format.
						if (pixelAlpha < 255) {
							if (pixelAlpha > 0) {
								dst[cursor] = (isPremultiplied) ? scaleColor(
										dst[cursor], 256 - pixelAlpha) + pixel
										: blendRgb(pixelAlpha,
												(pixel | 0xFF000000),
												dst[cursor]);
							}
						} else {
							dst[cursor] = pixel;
						}

						srcX += srcXStepX; // steps
						baseSrc += srcStep;
						if ((fraction += fractionStep) > 0) {
							fraction -= 65536;
							baseSrc += ix >> 16;
						}

					}
					width = ix >> 16;
				} else {

					/*
					 * render two half-pixel rows and average them into the
					 * destination line
					 */

					loopy += .5;
					double interpolate1, interpolate2;
					interpolate1 = (yConstrain(ymin, ymax, loopy, true) * subPixels);
					interpolate2 = (yConstrain(ymin, ymax, loopy, false) * subPixels);
					// check for capped pixels
					if (interpolate2 - interpolate1 > 0
							&& interpolate1 < rClip * subPixels
							&& interpolate2 > clip.x * subPixels) {
						startX2 = (interpolate1 < clip.x * subPixels) ? clip.x
								* subPixels : (1 + (int) interpolate1);
						endX2 = (1 + (int) interpolate2);

						if (startX2 - interpolate1 < halfPixel1) {
							startX2++;
						}
						if (endX2 - interpolate2 > 1 - halfPixel1) {
							endX2--;
						}
					}

					int srcX2 = (int) (srcXOrigin + srcXStepX * startX2 + srcXStepY * loopy);
					int srcY2 = (int) (srcYOrigin + srcYStepX * startX2 + srcYStepY * loopy);

					// Walks the union of both rows' spans, widened to whole destination pixels and
					// clamped to the clip's right edge in sub-pixels.
					int firstX = (startX < startX2) ? startX : startX2;
					int lastX = (endX > endX2) ? endX : endX2;

					int cursor = (firstX >> 1 << 1);
					if (lastX % 2 == 1) {
						lastX = ((lastX >> 1) + 1) << 1;
					}
					if (lastX > rClip << 1) {
						lastX = rClip << 1;
					}

					// Each sub-pixel adds a quarter of its top and bottom samples, and every
					// second sub-pixel writes the sum. Four samples with red 200 give 100 + 100 =
					// 200, halved to 100, and two such sub-pixels sum back to 200. The 0xFEFEFEFF
					// mask stops bits shifting into the byte below.
					int line2 = 0;
					int oddEven = 1;
					// The second row's offset was needed only to find its span and source start;
					// loopy goes back to the whole row before the write loop.
					loopy -= .5;

					while (cursor < lastX) {

						int background = dst[(cursor >> 1) + dstoffset];
						int pixelTop, pixelBt;

						// Outside a row's span that sample uses the destination pixel, so partly
						// covered edge pixels fade into the background.
						if (startX <= cursor && cursor < endX) {
							if (srcX >= width << 16 || srcX < 0) {
								srcX = (srcX + (width << 16)) % (width << 16);
							}
							if (srcY >= wrapLength || srcY < 0) {
								srcY = (srcY + wrapLength) % wrapLength;
							}

							int pixel = (isPremultiplied && alphaInt < 256) ? scaleColor(
									src[(srcX >> 16) + (srcY >> 16) * width],
									alphaInt)
									: src[(srcX >> 16) + (srcY >> 16) * width];
							if (isOpaque) {
								pixel |= 0xFF000000;
							}
							int pixelAlpha = (!isPremultiplied && alphaInt < 256) ? (pixel >>> 24)
									* alphaInt >> 8
									: pixel >>> 24;
							if (pixelAlpha == 0) {
								pixelTop = background;
							} else {
								pixelTop = pixel;
								if (pixelAlpha < 255) {
									pixelTop = (isPremultiplied) ? scaleColor(
											background, 256 - pixelAlpha) + pixel
											: blendRgb(pixelAlpha,
													(pixelTop | 0xFF000000),
													background);
								}
							}
							srcX += srcXStepX; // steps
							srcY += srcYStepX;
						} else {
							pixelTop = background;
						}

						if (startX2 <= cursor && cursor < endX2) {
							if (srcX2 >= width << 16 || srcX2 < 0) {
								srcX2 = (srcX2 + (width << 16)) % (width << 16);
							}
							if (srcY2 >= wrapLength || srcY2 < 0) {
								srcY2 = (srcY2 + wrapLength) % wrapLength;
							}

							int pixel = (isPremultiplied && alphaInt < 256) ? scaleColor(
									src[(srcX2 >> 16) + (srcY2 >> 16) * width],
									alphaInt)
									: src[(srcX2 >> 16) + (srcY2 >> 16) * width];
							if (isOpaque) {
								pixel |= 0xFF000000;
							}
							int pixelAlpha = (!isPremultiplied && alphaInt < 256) ? (pixel >>> 24)
									* alphaInt >> 8
									: pixel >>> 24;
							if (pixelAlpha == 0) {
								pixelBt = background;
							} else {
								pixelBt = pixel;
								if (pixelAlpha < 255) {
									pixelBt = (isPremultiplied) ? scaleColor(
											background, 256 - pixelAlpha) + pixel
											: blendRgb(pixelAlpha,
													(pixelBt | 0xFF000000),
													background);
								}
							}
							line2 += (((pixelTop & 0xFEFEFEFF) >>> 1) + ((pixelBt & 0xFEFEFEFF) >>> 1) & 0xFEFEFEFF) >>> 1;
							srcX2 += srcXStepX; // steps
							srcY2 += srcYStepX;
						} else {
							line2 += (((pixelTop & 0xFEFEFEFF) >>> 1) + ((background & 0xFEFEFEFF) >>> 1) & 0xFEFEFEFF) >>> 1;
						}
						if (oddEven == 1) {
							oddEven = 0;
						} else {
							dst[(cursor >> 1) + dstoffset] = line2;
							line2 = 0;
							oddEven = 1;
						}
						cursor++;
					}

				}
				// Advances one destination row and one row stride.
				loopy++;
				dstoffset += baseClip.width;
			}
		}
	}

	/**
	 * Returns the x position of the rotated outline at height yA. It starts at the top corner and
	 * walks by -1 (mod 4) when isCheckXMax is true, whose value serves as the left edge, or by +1
	 * otherwise. It stops at the first corner below yA and interpolates along that edge. For
	 * corners (0,0), (20,0), (20,10), (0,10) at y 5, the two directions give 0 and 20. Heights
	 * outside the outline return 2000 or 0, so the span is empty.
	 */
	private double yConstrain(int xA, int xB, double yA, boolean isCheckXMax) {

		int iA = xA;

		if (!(yA < yCorners[xA]) && !(yA > yCorners[xB])) {
			int previous;
			do {
				previous = iA;
				iA = (iA + (isCheckXMax ? 3 : 1)) % 4;
			} while (yA > yCorners[iA]);

			return xCorners[previous] + ((((yA - yCorners[previous]) / (yCorners[iA] - yCorners[previous])) * (xCorners[iA] - xCorners[previous])));
		}

		return (isCheckXMax ? 1000 * 2 : 0);

	}

	public void drawWfImage(WfImage image, double dx, double dy) {
		// Draws the whole image at its own size with no extra alpha, which takes the fast path
		// when the position is integral and there is no angle.
		drawWfImage(image, dx, dy, dx + image.getWidth(), dy
				+ image.getHeight(), 0, 0, image.getWidth(), image.getHeight(),
				100.0);
	}

	public void drawWfImage(WfImage image, double dx, double dy, double width,
			double height) {
		// Scales the whole image into the given size, which always takes the rotated path unless
		// the size equals the image's size.
		drawWfImage(image, dx, dy, dx + width, dy + height, 0, 0, image
				.getWidth(), image.getHeight(), 100.0);
	}

	private void drawAxisAligned(WfImage image, int dx1, int dy1, int dx2,
			int dy2, int sx1, int sy1, int sx2, int sy2, Rectangle clip,
			double alpha) {

		int[] src = image.fetchPixels();
		int width = image.getWidth();
		int inttemp;

		// Same alphaInt scale as drawRotated; 256 means no scaling, and 255 still goes through the
		// scaled loops.
		int alphaInt = (int) (opacity * 2.56 * alpha / 100);
		if (alphaInt <= 0) {
			return;
		}

		int tdx1 = targetRect.getIntBounds().x + offset.x + dx1;
		int tdy1 = targetRect.getIntBounds().y + offset.y + dy1;

		// The visible part must lie inside baseImage; only the clip rectangle limits it, since dst
		// indexes use the base width directly.
		Rectangle destRect = new Rectangle(tdx1, tdy1, dx2 - dx1, dy2 - dy1);
		Rectangle visibleDest = clip.intersection(destRect);
		if (visibleDest.isEmpty()) {
			return;
		}

		int[] dst = baseImage.fetchPixels();

		int height = image.getHeight();

		for (int dyloop = visibleDest.y; dyloop < visibleDest.y + visibleDest.height; dyloop++) {

			int dstIndex = visibleDest.x + dyloop * baseImage.getWidth();
			int dstEnd = dstIndex + visibleDest.width;
			// x copies one to one from sx1; the row maps proportionally and wraps by image height.
			// With destRect.y 10, sy1 5, sy2 25, height 20 and dyloop 13, the row is 5 + 3 * 20 /
			// 20 = 8.
			int srcIndex = sx1 + visibleDest.x - destRect.x
					+ ((sy1 + (dyloop - destRect.y) * (sy2 - sy1)
							/ destRect.height)
							% height * width);

			// Opaque sources get alpha forced to 255 and either copy directly or blend the whole
			// pixel by alphaInt.
			if (image.getImageType() == WfImage.TYPE_INT_RGB) {// OPAQUE
				if (alphaInt >= 255) {
					while (dstIndex < dstEnd) {

						dst[dstIndex] = src[srcIndex] | 0xFF000000;
						dstIndex++;
						srcIndex++;
					}
				} else {
					while (dstIndex < dstEnd) {
						dst[dstIndex] = blendRgb(alphaInt, (src[srcIndex] | 0xFF000000),
								dst[dstIndex]);
						dstIndex++;
						srcIndex++;
					}
				}

			} else if (image.getImageType() == WfImage.TYPE_INT_ARGB) {// TRANSPARENT
				// alpha=0-255
				if (alphaInt > 255) {
					// no second alphaInt
					while (dstIndex < dstEnd) {
						if ((src[srcIndex] >>> 24) == 255) {
							dst[dstIndex] = src[srcIndex];
						} else if ((src[srcIndex] >>> 24) > 0) {
							dst[dstIndex] = blendRgb((src[srcIndex] >>> 24),
									(src[srcIndex] | 0xFF000000), dst[dstIndex]);
						}
						dstIndex++;
						srcIndex++;
					}
				} else {
					if (image.getImageType() == WfImage.TYPE_INT_ARGB) {
						while (dstIndex < dstEnd) {
							inttemp = (((src[srcIndex] >>> 24) * alphaInt) >> 8);
							if (inttemp > 0) {
								dst[dstIndex] = blendRgb(inttemp, (src[srcIndex] | 0xFF000000), dst[dstIndex]);
							}
							dstIndex++;
							srcIndex++;
						}
					}
				}
			} else {// PREMULTIPLIED

				// alpha=0-255
				if (alphaInt > 255) {
					while (dstIndex < dstEnd) {
						if ((src[srcIndex] >>> 24) == 255) {
							dst[dstIndex] = src[srcIndex];
						} else if ((src[srcIndex] >>> 24) > 0) {
							dst[dstIndex] = scaleColor(dst[dstIndex], 256 - (src[srcIndex] >>> 24)) + src[srcIndex];
						}
						dstIndex++;
						srcIndex++;
					}
				} else {
					while (dstIndex < dstEnd) {
						inttemp = scaleColor(src[srcIndex], alphaInt);
						if ((inttemp >>> 24) > 0) {
							dst[dstIndex] = scaleColor(dst[dstIndex], 256 - (inttemp >>> 24)) + inttemp;
						}
						dstIndex++;
						srcIndex++;
					}
				}
			}
		}
	}
	


		/**
		 * Filled lazily by classForName the first time replay needs each type, then shared by all
		 * instances.
		 */
		static Class imageClass, defaultClass, objectClass, graphicsClass;
	   static Class classForName(String str) {
	       try {
	           return Class.forName(str);
	       } catch(ClassNotFoundException noClass) {
	           // The checked exception becomes an unchecked error, so callers of classForName need
	           // no exception handling.
	           throw new NoClassDefFoundError(noClass.getMessage());
	       }
	   } 
	
		   private static String xorDecode(String s){
			    // Each character is XORed with keyBuffer of its position, so applying the same
			    // call to its output gives back the input.
			    char[] a = s.toCharArray();
			    for (int i=0; i<a.length; i++){
			      a[i] = (char)(a[i] ^ keyBuffer(i));
			    }
			    return new String(a);
			  }
			  
			  private static int keyBuffer(int i){
			    // Yields a cycle of five values selected by i % 5.
			    switch (i%5){
			      case 0: return 126;
			      case 1: return 33;
			      case 2: return 116;
			      case 3: return 4;
			      default: return 13;
			    }
			  }
	 
}
