/*
 * Holds a packed RGB colour that can be set whole, set from hex text, or set one channel at a time
 * from a number. Pushing sends it both as a colour and as hex text. readData sets whether it is
 * pushed when the presentation starts.
 */
package wobs.color.player;

import com.galnotec.player.Wob;

import java.io.DataInputStream;

import wobs.number.player.NumberWob;
import wobs.text.player.TextWob;

public class ColorWob extends Wob {
	private boolean sendOnStart = false;
	public int _color;


	public ColorWob(int c)
	{
		_color = c;
	}


	public int getValue()
	{
		return _color;
	}


	public void _presentationStarted()
	{
		if (sendOnStart)
			pushValue();
	}

	private void pushValue()
	{
		sendColor(_color, 1);
		// The low 24 bits are written in hex with no padding, so 0xff8800 gives "#ff8800" but
		// 0x0000ff gives "#ff".
		sendText("#"+Long.toString(_color&0xffffffL, 16), 2);
	}

	public void processInportEvent(Wob source, int portNumber)
	{
		switch (portNumber)
		{
		case 1: // Set
			_color = ((ColorWob) source)._color;
			break;
		case 2: // Push color
			pushValue();
			break;
		case 3: // shift in red
		case 4: // shift in green
		case 5: // shift in blue
		{
			// Port 3 gives shift 16 (red), 4 gives 8 (green) and 5 gives 0 (blue); that byte is
			// cleared, then the number is clamped to 0–255, truncated and added back.
			int shift = (5-portNumber) * 8;
			_color = _color & (0xffffff - (0xff << shift));
			double v = ((NumberWob) source)._value;
			int component = (int)Math.min (255.0, Math.max (v, 0.0));
			_color += component << shift;
		}
			break;
		case 6: // set with Text
		{
			try
			{
				String s = ((TextWob)source)._value;
				if (s.startsWith("#"))
					s = s.substring(1);
				// Bad or non-hex text throws; _color keeps its old value.
				_color = Integer.parseInt(s, 16);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
			break;
		}
	}

	public void readData(DataInputStream inFile)
	{
		try
		{
			_color = inFile.readInt();
			sendOnStart = inFile.readBoolean();
		}
		catch (Exception e)
		{
		}
	}
	public ColorWob()
	{
	}
}
