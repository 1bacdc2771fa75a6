/*
 * Reads either a finished byte array or a Resource that is still being filled. Live reads wait by
 * sleeping 15 ms at a time, and closing a live stream unregisters it from its resource.
 */
package com.galnotec.player;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceInputStream extends InputStream
{
	private Resource resource;
	private int position=0;
	private ByteArrayInputStream buffered=null;
	protected int bufferSize;
	private boolean buffering;

	protected ResourceInputStream(Resource res)
	{
		this.resource=res;
	}

	protected ResourceInputStream(byte[] data)
	{
		buffered=new ByteArrayInputStream(data);
	}

	public int available()
	{
		if (buffered!=null)
			return buffered.available();
		else
			return resource.size-position;
	}

	public boolean isBuffering()
	{
		if (buffered!=null)
			return false;
		else
			return buffering;
	}

	public void setBufferSize(int size)
	{
		bufferSize=size;
	}

	public void close()
	{
		try
		{
			if (buffered!=null)
				buffered.close();
			else
				resource.removeStream(this);
		}
		catch (Exception ex)
		{
		}
	}

	public int read() throws IOException
	{
		if (buffered!=null)
			return buffered.read();
		if (position>=resource.data.length && resource.isComplete())
			return -1;
		// With no unread byte, the stream waits until bufferSize bytes lie ahead or loading ends,
		// and reports isBuffering meanwhile: at position 10000 with bufferSize 4096 it waits for
		// size 14096.
		while (position>resource.size-1)
		{
			if (resource.isComplete())
				return -1;
			else
			{
			   try { Thread.sleep(15); } catch (InterruptedException e) { };
				while(available()<bufferSize)
				{
					if (resource.isComplete())
						break;
					buffering=true;
				   try { Thread.sleep(15); } catch (InterruptedException e) { };
				}
				buffering=false;
			}
		}
		return resource.data[position++] & 0xFF;
	}
}
