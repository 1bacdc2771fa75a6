/*
 * Holds an x/y pair of doubles that can be set together or per axis from plain numbers. It is sent
 * as a pair or per axis. readData loads both values and a flag that makes _presentationStarted
 * send the pair at start.
 */
package wobs.number2d.player;

import com.galnotec.player.Wob;

import java.io.DataInputStream;

import wobs.number.player.NumberWob;

public class Number2DWob extends Wob {
	private boolean sendOnStart = false;
	public double _x, _y;


	public Number2DWob(double x, double y)
	{
		_x = x;
		_y = y;
	}


	public double getValue1()
	{
		return _x;
	}


	public double getValue2()
	{
		return _y;
	}


	public void _presentationStarted()
	{
		if (sendOnStart)
			sendNumber2D(_x, _y, 1);
	}

	public String toString()
	{
		return "["+_x+","+_y+"]";
	}

	public void processInportEvent(Wob source, int portNumber)
	{
		switch (portNumber)
		{
		case 1: // Set
		{
			Number2DWob n = (Number2DWob) source;
			_x = n._x;
			_y = n._y;
		}
			break;
		case 2: // Set X
			_x = ((NumberWob) source)._value;
			break;
		case 3: // Set y
			_y = ((NumberWob) source)._value;
			break;
		case 4: // push
			// The pair goes out with port argument 1, while x and y alone use 2 and 3 as plain
			// numbers.
			sendNumber2D(_x, _y, 1);
			break;
		case 5: // push X
			sendNumber(_x, 2);
			break;
		case 6: // push y
			sendNumber(_y, 3);
			break;
		}
	}

	public void readData(DataInputStream inFile)
	{
		try
		{
			// Stream order is x, y, then the start flag; a failure part-way keeps the fields
			// already read.
			_x = inFile.readDouble();
			_y = inFile.readDouble();
			sendOnStart = inFile.readBoolean();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public Number2DWob()
	{
	}
}
