package com.galnotec.player;

import java.awt.Rectangle;
import java.util.Vector;

/** A bounds rectangle for drawing operations. */
public class TargetRectangle {

	/** Cached image matching the integer bounds, created on demand. */
	private WfImage cachedImage = null;

	/**
	 * Returns this target rectangle's cached image, or creates it if null.
	 */
	protected WfImage getCachedImage(Core core) {
		if (cachedImage == null) {
			cachedImage = new WfImage(getIntBounds().width, getIntBounds().height, core,
					WfImage.TYPE_INT_ARGB);
		}
		return cachedImage;
	}

	/** Horizontal coordinate of the left edge of the rectangle. */
	private double x;

	/** Vertical coordinate of the top edge of the rectangle. */
	private double y;

	/** Width of the rectangle. */
	private double width;

	/** Height of the rectangle. */
	private double height;

	/** Current rotation angle. */
	private double angle = 0.0;

	/** Anchorage fix point for this target rectangle; 0 keeps it centered. */
	private int fixPoint = 1;

	/** Alter size of the rectangle, possibly adjusting position. */
	public void setSize(double aWidth, double aHeight, boolean updateOffsets) {
		synchronized (Wob._containsLock) {
			if (updateOffsets && fixPoint == 0) {
				double wChange = (aWidth - getWidth()) / 2;
				double hChange = (aHeight - getHeight()) / 2;
				x -= wChange;
				y -= hChange;
			}
			width = aWidth;
			height = aHeight;
			cachedImage = null;
		}
	}

	/**
	 * Alter location of the rectangle; with a centered fix point the given
	 * coordinates are taken as the center.
	 */
	public void setLocation(double aX, double aY, boolean updateOffsets) {
		synchronized (Wob._containsLock) {
			if (updateOffsets && fixPoint == 0) {
				double xChange = aX - (getX() + getWidth() / 2);
				double yChange = aY - (getY() + getHeight() / 2);
				setLocation(x + xChange, y + yChange, false);
			} else {
				x = aX;
				y = aY;
			}
		}
	}

	/** Alter location and size of the rectangle. */
	public void setBounds(double aX, double aY, double aWidth, double aHeight) {
		synchronized (Wob._containsLock) {
			x = aX;
			y = aY;
			width = Math.max(1, aWidth);
			height = Math.max(1, aHeight);
			cachedImage = null;
		}
	}

	/** Returns the rectangle as an integer-based java.awt.Rectangle object. */
	public Rectangle getIntBounds() {
		int roundingX = (int) Math.floor(x);
		int roundingY = (int) Math.floor(y);
		int itemWidth = ((int) Math.ceil(x + width)) - roundingX;
		int itemHeight = ((int) Math.ceil(y + height)) - roundingY;
		return new Rectangle(roundingX, roundingY, itemWidth, itemHeight);
	}

	/** Alter total rectangle rotation angle. */
	public void setAngle(double angle) {
		synchronized (Wob._containsLock) {
			this.angle = angle;
		}
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public double getAngle() {
		return angle;
	}

	/** Alter fix point for this target rectangle. */
	public void setFixPoint(int aFixPoint) {
		fixPoint = aFixPoint;
	}

	/** The drawing commands last recorded for this rectangle. */
	protected Vector recordedCommands = new Vector();

}
