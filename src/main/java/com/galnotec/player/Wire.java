/*
 * Links a driver port of one wob to a load port of another, optionally carrying a constant cargo
 * wob, and registers itself in both ports' wire lists. Wires are built either through connect or
 * read from a stream as port indices plus an optional typed value, and disconnect removes them
 * from both lists.
 */
package com.galnotec.player;

import java.io.DataInputStream;

import wobs.bool.player.BoolWob;
import wobs.color.player.ColorWob;
import wobs.number.player.NumberWob;
import wobs.number2d.player.Number2DWob;
import wobs.text.player.TextWob;

/**
 * Data channel carrying info between ports.
 */
public class Wire {

	protected Port sourcePort;

	protected Port targetPort;

	/** Permanent wire cargo. */
	protected Wob wob;

	/** Creates an unconnected wire. */
	public Wire() {
	}

	/** Connect input and output ports through a wob. */
	public void connect(Port driver, Port load, Wob cargo) {
		// Disconnecting first keeps a reused wire from staying listed in its old ports.
		disconnect();
		attach(driver, load, cargo);
	}

	/** Remove this Wire's ports' dependence on other ports. */
	public void disconnect() {
		// attach sets both ports together, so checking the source port is enough.
		if (sourcePort != null) {
			sourcePort.remove(this);
			targetPort.remove(this);
			sourcePort = null;
			targetPort = null;
		}
	}

	protected Wire(DataInputStream input, Wob parent, Wob[] wobs) {
		try {
			// Stream layout: driver port index on parent, index into wobs, load port index, a
			// flag, then an optional type byte and value.
			short driverIndex = input.readShort();
			Wob loadWob = wobs[input.readShort()];
			short loadIndex = input.readShort();

			Wob cargo = null;
			boolean autoValued = input.readBoolean();
			if (autoValued) {
				byte valueType = input.readByte();
				// Type codes: 0 number, 1 boolean, 2 text, 3 colour; any other code reads two
				// doubles as a 2D number.
				if (valueType == 0) {
					cargo = new NumberWob(input.readDouble());
				} else if (valueType == 1) {
					cargo = new BoolWob(input.readBoolean());
				} else if (valueType == 3) {
					cargo = new ColorWob(input.readInt());
				} else if (valueType == 2) {
					cargo = new TextWob(input.readUTF());
				} else {
					cargo = new Number2DWob(input.readDouble(), input.readDouble());
				}
			}
			attach(parent.getPort(driverIndex, true),
					loadWob.getPort(loadIndex, false), cargo);
		} catch (Exception e) {
			// On a read failure the wire stays unconnected and the stream may be left part-way
			// through this record.
			e.printStackTrace();
		}
	}

	private void attach(Port driver, Port load, Wob cargo) {
		sourcePort = driver;
		targetPort = load;
		wob = cargo;

		driver.wires.addElement(this);
		load.wires.addElement(this);
	}

	/**
	 * The clone shares ports and cargo but is not added to either port's wire list.
	 */
	protected Object clone() {
		Wire thisWire = new Wire();
		thisWire.sourcePort = sourcePort;
		thisWire.targetPort = targetPort;
		thisWire.wob = wob;
		return thisWire;
	}
}
