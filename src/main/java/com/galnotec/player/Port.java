/*
 * Numbered connection point of a Wob, holding its owner, a target wob and its wires.
 */
package com.galnotec.player;

import java.util.Vector;

public class Port
{
	protected Wob owner;

	public int portNo;
	protected Wob target;
	protected Vector wires=new Vector();

	protected void remove(Wire wire)
	{
		wires.remove(wire);
	}

	protected Port(Wob owner, int nr)
	{
		super();
		this.owner=owner;
		this.portNo=nr;
	}
}
