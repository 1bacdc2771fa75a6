/*
 * AWT event carrying one argument object, with IDs 2000 to 2003, just above AWT's reserved range;
 * every instance shares one static source object.
 */
package com.galnotec.player;

import java.awt.AWTEvent;

public class PlayerEvent extends AWTEvent
{
	public static final long PLAYER_EVENT_MASK=-2147483648L;

	private Object arg;
	private static final Object source=new Object();

	public static final int FRAME_EVENT=1000 + 1000;
	public static final int KEY_EVENT=1001+1000;
	public static final int EXTERNAL_MESSAGE_EVENT=1002+1000;
	public static final int START_EVENT=1003+1000;

	public Object getArg()
	{
		return arg;
	}

	protected PlayerEvent(int type, Object arg)
	{
		super(source, type);
		this.arg=arg;
	}
}
