/*
 * Holds an image as an int pixel array with a width, a height and an ARGB or RGB type, set up in
 * one of three ways: from given pixels, as a blank size whose array is allocated on first use
 * (with an optional deferred fill colour), or lazily decoded from a named resource of the resource
 * manager. Copies made with the copy constructor read through to their source's pixels and size,
 * and take a private copy through detachFromSource before any write, releasing one reference on
 * the shared resource image. fetchPixels records the core's frame number in lastFrame, which
 * ResourceManager.flushStaleImages compares to decide which pixels to flush.
 */
package com.galnotec.player;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;

/**
 * Contains a non-accelerated image backed by an int pixel array.
 */
public class WfImage {

	/**
	 * Row-major array, indexed y * width + x; null until decoded, allocated by ensurePixels, or
	 * copied in detachFromSource.
	 */
	private int[] pixels = null;

	/**
	 * Shared image this copy reads through; set back to null once detachFromSource has taken a
	 * private copy.
	 */
	private WfImage sourceImage = null;

	/**
	 * A value of -1 marks a size not known yet; getWidth, getHeight and getImageType use it to
	 * decide whether to decode first.
	 */
	private int width = -1;

	private int height = -1;

	private Core core;

	protected int lastFrame = -1;

	private WfGraphics graphics = null;

	/**
	 * Colour recorded by _fill while pixels is null; ensurePixels applies it as soon as it
	 * allocates the array.
	 */
	private int fillValue;

	private boolean fillPending = false;

	public static final int TYPE_INT_ARGB = 0, TYPE_INT_RGB = 1,
			_TYPE_INT_ARGB_PRE = 2;

	private int imageType = TYPE_INT_RGB;

	/**
	 * Lazy image: no size or pixels until loadPixels decodes the named resource on first demand.
	 */
	protected WfImage(Core core, String resourceName) {
		this.core = core;
		this.resourceName = resourceName;
		lazyLoad = true;
	}

	/**
	 * The resource name is kept so that detachFromSource and _flush can release this copy's
	 * reference count in the resource manager.
	 */
	protected WfImage(WfImage sourceImage) {
		this.sourceImage = sourceImage;
		this.core = sourceImage.core;
		this.width = sourceImage.width;
		this.height = sourceImage.height;
		this.imageType = sourceImage.imageType;
		this.resourceName = sourceImage.resourceName;
	}

	public WfImage(int[] pixels, int width, int height, Core core, int imageType) {
		this.pixels = pixels;
		this.width = width;
		this.height = height;
		this.core = core;
		this.imageType = imageType;
	}

	/**
	 * Blank image; the array is only allocated by ensurePixels, so an image that is just filled
	 * costs no pixel memory until it is read.
	 */
	public WfImage(int width, int height, Core core, int imageType) {
		this.width = width;
		this.height = height;
		this.core = core;
		this.imageType = imageType;
	}

	private String resourceName = null;

	private boolean lazyLoad = false;

	/**
	 * Acts only on lazy images with no pixels, polling every 10 ms until the resource is complete;
	 * returns false and leaves pixels null if the resource is unknown or decoding throws.
	 */
	private boolean loadPixels() {
		if (lazyLoad && pixels == null) {
			// ARGB is set before decoding so that _setTypeToRGBIfOpaque at the end scans the
			// decoded pixels and drops to RGB only when every pixel is opaque.
			_setImageType(TYPE_INT_ARGB);
			Resource r = core._getResourceManager().getResource(resourceName);
			if (r == null) {
				System.out
						.println(resourceName
								+ decodeString(""));
				return false;
			}
			while (!r.isComplete()) {
				core.sleepMillis(10L);
			}
			byte[] data = r.data;

			try {
				// For names with a certain suffix, on runtimes passing a system property test or
				// when PlayerTools._isJava11 is set, the bytes go through a decoder class loaded
				// by reflection; all other images are decoded by AWT.
				if (resourceName.toLowerCase().endsWith(
						decodeString("NqYX"))
						&& ((System.getProperty(
								decodeString("\012`A^s\026dY[2\022")))
								.startsWith(decodeString("-hTM2\023nQK")) || PlayerTools._isJava11)) {
					// decode through a dynamically loaded decoder
					Object decoder = Class.forName(
							decodeString("")).newInstance();

					// decoderClass caches the parameter type so it is looked up once per run.
					Class[] params = new Class[] { (decoderClass == null ? (decoderClass = loadClass(decodeString(""))) : decoderClass) };
					// result: [0] width and height, [1] pixels,
					// [2] alpha, which can be null
					int[][] dims;

					dims = (int[][]) decoder.getClass().getMethod(
							decodeString(""),
							params).invoke(decoder, new Object[] { new ByteArrayInputStream(data) });
					pixels = dims[1];
					int[] alpha = dims[2];
					if (alpha != null) {
						// create ARGB values from dims[1] and dims[2]
						for (int i = 0; i < pixels.length; i++) {
							// Example: a pixel 0x00123456 with alpha 0x80 becomes 0x80123456; only
							// the low byte of each alpha entry is used.
							pixels[i] = (pixels[i] & 0x00FFFFFF)
									| ((alpha[i] & 0x000000FF) << 24);
						}
					}
					width = dims[0][0];
					height = dims[0][1];
					imageType = TYPE_INT_ARGB;
				} else {
					// MediaTracker blocks until the image is fully loaded, so width and height are
					// valid before the width * height array is allocated and filled.
					Image image = Toolkit.getDefaultToolkit().createImage(data);
					MediaTracker tracker = new MediaTracker(core.getDisplay()
							.getAwtContainer());
					tracker.addImage(image, 0);
					tracker.waitForID(0);
					width = image.getWidth(core.getDisplay().getAwtContainer());
					height = image.getHeight(core.getDisplay().getAwtContainer());
					pixels = new int[width * height];

					PlayerTools.grabPixels(image, pixels,
							new Rectangle(0, 0, width, height));
				}

				_setTypeToRGBIfOpaque();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Copies the low (blue) byte of alphaImage's pixels into the alpha byte of this image,
	 * stretched over targetRect by nearest-neighbour sampling; colour bits are kept, and with no
	 * loaded mask only the detach and the switch to ARGB happen.
	 */
	public void setAlphaFromBlueMask(WfImage alphaImage, Rectangle targetRect) {
		detachFromSource();
		_setImageType(WfImage.TYPE_INT_ARGB);
		int[] targetPixels = getPixels();
		int width = getWidth();

		// if image loaded and alpha image specified
		if (alphaImage != null && alphaImage._pixelsInitiated()) {

			// get mask source pixels
			int[] alphaPixels = alphaImage.fetchPixels();
			int sourceWidth = alphaImage.getWidth();

			// calculate scaling fix point numbers as factor << 16
			int fpnX = alphaImage.getWidth() * 65536 / targetRect.width;
			// Scale factors are 16.16 fixed point: a 100-pixel-wide mask over a 200-wide rect
			// gives 100 * 65536 / 200 = 32768, so target column x samples source column (x *
			// 32768) >> 16 = x / 2.
			int fpnY = alphaImage.getHeight() * 65536 / targetRect.height;

			for (int y = targetRect.y; y < targetRect.y + targetRect.height; y++) {
				int targetIndex = y * width;
				// offset of the sampled source row
				int sampleIndex = ((fpnY * (y - targetRect.y)) >> 16)
						* sourceWidth;
				int sampleXfpn = 0;

				// Rows outside the image are skipped and columns clipped to 0..width-1, while the
				// sample row still follows the unclipped position.
				if (y >= 0 && y < height) {
					int clipLeft = targetRect.x;
					int clipRight = Math.min(width, targetRect.x
							+ targetRect.width);
					// Skipped columns still advance the sample: for clipLeft = -3, sampleXfpn
					// starts at 3 * fpnX, so column 0 samples what it would have had the rect been
					// drawn whole.
					if (clipLeft < 0) {
						sampleXfpn -= fpnX * clipLeft;
						clipLeft = 0;
					}

					for (int x = clipLeft; x < clipRight; x++) {
						targetPixels[targetIndex + x] = (targetPixels[targetIndex
								+ x] & 0x00FFFFFF)
								| (alphaPixels[sampleIndex + (sampleXfpn >> 16)] << 24);
						sampleXfpn += fpnX;
					}
				}
			}
		}
	}

	public void setAlphaFromBlueMask(WfImage alphaImage) {
		setAlphaFromBlueMask(alphaImage, new Rectangle(0, 0, getWidth(),
				getHeight()));
	}

	/**
	 * Wraps an array from core._getTmpIntArray sized width * height with this image's size and
	 * type; its contents are not set here.
	 */
	public WfImage _getCompatibleTmpImage() {
		return new WfImage(core._getTmpIntArray(getWidth() * getHeight()),
				getWidth(), getHeight(), core, getImageType());
	}

	public void _setTypeToRGBIfOpaque() {
		detachFromSource();
		// if not known at creation time, check for any pixel transparencies
		if (imageType == TYPE_INT_ARGB && pixels != null) {
			imageType = TYPE_INT_RGB;
			for (int i = 0; i < pixels.length; i++) {
				if ((pixels[i] & 0xFF000000) != 0xFF000000) {
					imageType = TYPE_INT_ARGB;
					break;
				}
			}
		} else if (pixels == null && fillPending) {
			// if same pixels could represent either ARGB or RGB, prioritize
			// latter
			if ((fillValue & 0xFF000000) == 0xFF000000) {
				// A pending opaque fill makes the still unallocated pixels opaque, so RGB is
				// chosen.
				imageType = TYPE_INT_RGB;
			}
		}
	}

	/**
	 * Copies report their source's type; an undecoded lazy image decodes first so the type
	 * reflects the data.
	 */
	public int getImageType() {
		if (sourceImage != null) {
			return sourceImage.getImageType();
		}
		if (lazyLoad && width == -1) {
			loadPixels();
		}
		return imageType;
	}

	public void _setImageType(int imageType) {
		detachFromSource();
		this.imageType = imageType;
	}

	public void _fill(int color) {
		detachFromSource();
		if (pixels == null) {
			fillPending = true;
			fillValue = color;
		} else {
			int size = width * height;
			for (int i = 0; i < size; i++) {
				pixels[i] = color;
			}
			fillPending = false;
		}
	}

	/**
	 * Both arrays are indexed with this image's width, so the images must share a width and
	 * areaToCopy must lie inside both; nothing is clipped.
	 */
	public void _copyRectFromCompatibleImage(WfImage sourceImage,
			Rectangle areaToCopy) {
		detachFromSource();
		int[] sourcePixels = sourceImage.getPixels();
		int[] targetPixels = getPixels();
		int limitY = areaToCopy.y + areaToCopy.height - 1;
		for (int y = areaToCopy.y; y <= limitY; y++) {
			int startX = (y * width) + areaToCopy.x;
			int limitX = startX + areaToCopy.width - 1;
			for (int x = startX; x <= limitX; x++) {
				targetPixels[x] = sourcePixels[x];
			}
		}
	}

	private void ensurePixels() {
		// prepare pixels, loading them or taking the source's size
		if (pixels == null) {
			if (lazyLoad) {
				loadPixels();
			} else if (sourceImage != null) {
				// For a copy only the source is decoded and its size and type taken; pixels stays
				// null because reads go through the source.
				sourceImage.loadPixels();
				width = sourceImage.width;
				height = sourceImage.height;
				imageType = sourceImage.imageType;
			} else {
				pixels = new int[width * height];
				if (fillPending) {
					_fill(fillValue);
				}
			}
		}
	}

	public int[] getPixels() {
		detachFromSource();
		ensurePixels();
		return pixels;
	}

	/**
	 * Copies the source's array so later writes leave the shared image untouched, then releases
	 * one reference so releaseImage can flush the shared pixels when the count reaches zero.
	 */
	private void detachFromSource() {
		if (sourceImage != null) {
			int[] srcPixels = sourceImage.fetchPixels();
			int[] tmpPixels = new int[srcPixels.length];
			System.arraycopy(srcPixels, 0, tmpPixels, 0, srcPixels.length);
			pixels = tmpPixels;
			width = sourceImage.width;
			height = sourceImage.height;
			imageType = sourceImage.imageType;
			core._getResourceManager().releaseImage(resourceName);
			sourceImage = null;
			resourceName = null;
		}
	}

	/**
	 * A lazy image drops its pixels, which loadPixels decodes again on the next ensurePixels; a
	 * copy releases its reference.
	 */
	public void _flush() {
		if (lazyLoad) {
			pixels = null;
		} else if (sourceImage != null) {
			core._getResourceManager().releaseImage(resourceName);
		}
	}

	/**
	 * Read path that does not detach: for copies it returns the source's own array, so callers
	 * must not write to it.
	 */
	protected int[] fetchPixels() {
		ensurePixels();
		if (core != null) {
			lastFrame = core.getFrameNumber();
		}
		if (sourceImage != null) {
			return sourceImage.fetchPixels();
		}
		return pixels;
	}

	public int getWidth() {
		if (sourceImage != null) {
			if (sourceImage.width == -1) {
				sourceImage.loadPixels();
			}
			return sourceImage.width;
		}
		return width;
	}

	public int getHeight() {
		if (sourceImage != null) {
			if (sourceImage.height == -1) {
				sourceImage.loadPixels();
			}
			return sourceImage.height;
		}
		return height;
	}

	/**
	 * Four bytes per int pixel; copies still reading through their source report 0.
	 */
	public int getMemoryUsage() {
		if (pixels != null) {
			return pixels.length * 4;
		} else {
			return 0;
		}
	}

	/**
	 * Also true for lazy images not decoded yet, since they carry a resource name.
	 */
	public boolean _pixelsInitiated() {
		return pixels != null || resourceName != null;
	}

	protected boolean hasSource() {
		return sourceImage != null;
	}

	public WfGraphics _getGraphics() {
		detachFromSource();
		if (graphics == null) {
			graphics = new WfGraphics(this, core);
		}
		return graphics;
	}

	/**
	 * Each result pixel holds the source's alpha byte in its low byte, e.g. 0x80123456 gives 0x80;
	 * the result is typed RGB.
	 */
	public WfImage _createAlpha() {
		if (sourceImage != null) {
			return sourceImage._createAlpha();
		}
		ensurePixels();

		// alpha value of each pixel
		int[] destPixels = new int[pixels.length];

		for (int i = 0; i < pixels.length; i++) {
			destPixels[i] = pixels[i] >>> 24;
		}

		return new WfImage(destPixels, width, height, core, TYPE_INT_RGB);
	}

	static Class decoderClass;

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static String decodeString(String s) {
		char[] chars = s.toCharArray();
		int length = chars.length;
		for (int i = 0; i < length; i++) {
			int index = i;
			chars[index] = (char) (chars[index] ^ new int[] { 96, 1, 55, 63, 93 }[i % 5]);
		}
		return new String(chars);
	}
}
