/*
 * Holds one boolean that other objects can set or ask to be sent, dispatched by input port number.
 * readData loads the value and a start flag, and _presentationStarted uses that flag to push once.
 */
package wobs.bool.player;

import com.galnotec.player.Wob;

import java.io.DataInputStream;

public class BoolWob extends Wob {
	private boolean sendOnStart = false;
	public boolean _value;

	public BoolWob(boolean v)
	{
		_value = v;
	}

	public boolean getValue()
	{
		return _value;
	}

	public void _presentationStarted()
	{
		if (sendOnStart)
			pushValue();
	}

	public String toString()
	{
		return _value + "";
	}

	public void pushValue()
	{
		sendBoolean(_value, 1);
	}

	public void processInportEvent(Wob source, int portNumber)
	{
		switch (portNumber)
		{
		case 1: // set
			// A source that is not a BoolWob throws ClassCastException here.
			_value = ((BoolWob) source)._value;
			break;
		case 2: // push
			pushValue();
			break;
		}
	}

	public void readData(DataInputStream inFile)
	{
		try
		{
			_value = inFile.readBoolean();
			sendOnStart = inFile.readBoolean();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public BoolWob()
	{
	}
}
