/*
 * Reads an InputStream into a growing byte array on its own thread, while ResourceInputStreams
 * read the bytes already stored. The manager's pending list orders loading: a resource waits while
 * other resources are pending and it is not among them. It leaves the list when it completes or
 * when its last live stream closes.
 */
package com.galnotec.player;

import java.awt.Image;
import java.io.InputStream;
import java.util.Vector;

public class Resource implements Runnable
{
	private Core core;
	private InputStream source;
	private String fileName;
	protected byte[] data;
	protected volatile int size;
	private volatile boolean complete=false;
	private ResourceManager manager;
	private Vector streams=new Vector();
	protected static int maxSize=Integer.MAX_VALUE;

	protected Resource(Core core, InputStream source, ResourceManager manager, String fileName)
	{
		this.core=core;
		this.source=source;
		this.manager=manager;
		this.fileName=fileName;
		data=new byte[2048];
	}

	public boolean isComplete()
	{
		return complete;
	}

	protected void removeStream(InputStream stream)
	{
		streams.removeElement(stream);
		if (streams.size()==0)
			manager.pending.removeElement(this);
	}

	public ResourceInputStream getInputStream()
	{
		if (complete)
		{
			return new ResourceInputStream(data);
		}
		else
		{
			ResourceInputStream rin=new ResourceInputStream(this);
			streams.addElement(rin);
			return rin;
		}
	}

	public Image getImage()
	{
		return manager.getImage(fileName);
	}

	public String getFileName()
	{
		return fileName;
	}

	public WfImage getWfImage()
	{
		return manager.getWFImage(fileName);
	}

	protected void readAll()
	{
		try
		{
		   int read;
			// Each read asks for up to 2048 bytes at offset size. The array doubles whenever fewer
			// than 2048 free bytes would remain, so 2048 bytes read into a 2048-byte array grow it
			// to 4096.
			while ((read=source.read(data, size, 2048))!=-1)
			{
				// Both early returns stop reading at once and skip the trim and completion steps
				// below.
				if (core.destroyed)
					return;
				if (size>maxSize)
				{
				   return;
				}
				while (!manager.pending.contains(this) && manager.pending.size()>0)
					core.sleepMillis(100);

				if (size+read+2048>data.length)
				{
					byte[] tmp=new byte[data.length*2];
					System.arraycopy(data, 0, tmp, 0, data.length);
					data=tmp;
				}
				size+=read;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// a read error ends the resource where it broke
		byte[] tmp=new byte[size];
		System.arraycopy(data, 0, tmp, 0, size);
		// data is replaced before the volatile complete flag is set, so a reader that sees
		// complete also sees the trimmed array.
		data=tmp;
		complete=true;
		manager.pending.removeElement(this);
		streams.removeAllElements();
	}

	public void run()
	{
		readAll();
		try { source.close(); } catch (Exception e) { }
	}
}
