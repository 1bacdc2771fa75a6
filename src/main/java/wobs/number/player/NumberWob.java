/*
 * Holds one double that can be set from another number or parsed from text, and sent on request.
 * readData loads the value and a flag that makes _presentationStarted push it once at start.
 */
package wobs.number.player;

import com.galnotec.player.Wob;

import java.io.DataInputStream;

import wobs.text.player.TextWob;

public class NumberWob extends Wob {

	public double _value;
	private boolean sendOnStart = false;

	public double getValue() {
		return _value;
	}

	public void _presentationStarted() {
		if (sendOnStart){
			pushValue();
		}
	}

	public NumberWob(double n)
	{
		_value = n;
	}

	public String toString()
	{
		return _value + "";
	}

	private void pushValue(){
		sendNumber(this._value, 1);
	}

	public void processInportEvent(Wob source, int portNumber)
	{
		if (portNumber == 1)
		{
			_value = ((NumberWob) source)._value;
		}
		else if (portNumber == 2)
		{
			// Push!
			pushValue();
		}
		else if (portNumber == 3)
		{
			// Number from text
			try
			{
				// Unparseable or null text, or a source that is not a TextWob, throws and is
				// ignored, so _value stays unchanged.
				_value = new Double(((TextWob)source)._value);
			}
			catch (Exception e)
			{
			}
		}
	}

	public void readData(DataInputStream inFile)
	{
		try
		{
			_value = inFile.readDouble();
			sendOnStart = inFile.readBoolean();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public NumberWob() {
	}
}
