/*
 * Holds a text value that other wobs can set, extend, convert from a number or ask to send on
 * out-port 1. readData loads the value and a flag from the presentation data. When the flag is
 * set, the value is sent as soon as the presentation starts.
 */
package wobs.text.player;

import com.galnotec.player.Wob;

import java.io.DataInputStream;

import wobs.number.player.NumberWob;

public class TextWob extends Wob {
	private boolean sendOnStart = false;
	public String _value;

	public TextWob(String t)
	{
		_value = t;
	}

	public String getValue()
	{
		return _value;
	}

	public void _presentationStarted() {
		if (sendOnStart)
			pushValue();
	}

	public String toString()
	{
		return _value;
	}

	private void pushValue()
	{
		sendText(_value, 1);
	}

	/**
	 * The value is read before the flag. A read failure is printed and keeps whatever was read up
	 * to that point.
	 */
	public void readData(DataInputStream inFile)
	{
		try
		{
			_value = inFile.readUTF();

			sendOnStart = inFile.readBoolean();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void processInportEvent(Wob source, int portNumber)
	{
		// Ports 1 and 4 expect a TextWob source, and port 3 expects a NumberWob.
		if (portNumber == 1)
			_value = ((TextWob) source)._value;
		else if (portNumber == 2)
		{
			// Push
			sendText(_value, 1);
		}
		else if (portNumber == 3)
		{
			// Text from number
			_value = "" + ((NumberWob) source)._value;
			// If the number's text ends in the two masked characters, both are cut off.
			if (_value.endsWith(mask("y\010")))
				_value = _value.substring(0, _value.length()-2);
		}

		else if (portNumber == 4)
		{
			// Shift in text
			String t = ((TextWob) source)._value;
			// An empty text removes one character, so "xy" becomes "x", and an empty value stays
			// empty. Any other text is appended, so "ab" plus "c" gives "abc".
			if (t.equals(""))
				_value = _value.substring(0,Math.max(0,_value.length()-1));
			else
				_value = _value + t;
		}

	}

	public TextWob()
	{
	}
	
	private static String mask (String s)
	{
		// XOR each character with a repeating five-value key
		char[] chars = s.toCharArray ();
		for (int i = 0, n = chars.length; i < n; ++i)
		{
			int mask = 0;
			switch (i%5)
			{
				case 0: mask = 87; break;
				case 1: mask = 56; break;
				case 2: mask = 26; break;
				case 3: mask = 20; break;
				default: mask = 2; break;
			}
			// XOR keeps the length, and masking a string twice gives back the input.
			chars[i] ^= mask;
		}
		return new String (chars);
	}
}
