/*
 * Small shared utilities: a flag computed once from a system property, a size report over a table,
 * decimal rounding, pixel grabbing and a rectangle fill on packed int pixels.
 */
package com.galnotec.player;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class PlayerTools
{
	public static final boolean _isJava11=System.getProperty(S("\022\031=\022\034\016\0359\000[\027\026"))
			.startsWith(S("IVz"));

	protected static void printLargest(Hashtable table, int minSizeK, PrintStream ps)
	{
		// Works on a clone, so the caller's table keeps its entries. Each pass prints the largest
		// remaining size of at least minSizeK as that value divided by 1024 and cut to two
		// decimals (1536 gives 1.5), then removes it; smaller entries are dropped during the scan.
		Hashtable cp=(Hashtable)table.clone();
		while (!cp.isEmpty())
		{
			String largest=null;
			int largestSize=0;
			Enumeration en=cp.keys();
			while (en.hasMoreElements())
			{
				String key=(String)en.nextElement();
				int size=((Integer)cp.get(key)).intValue();
				if (size>=minSizeK)
				{
					if (largest==null || size>largestSize)
					{
						largestSize=size;
						largest=key;
					}
				}
				else
					cp.remove(key);
			}
			if (largest!=null)
			{
				ps.println(cutDecimals(largestSize / 1024., 2) + S("") + ResourceManager.stripNumericPrefix(largest) + "" + largest + "");
				cp.remove(largest);
			}
		}
	}

	public static double cutDecimals(double v, int decimalNo)
	{
		double mult=Math.pow(10, decimalNo);
		return (double)Math.round(v*mult) / mult;
	}

	protected static void grabPixels(Image img, int[] pixels, Rectangle rt)
	{
		// Copies a block of rt.width by rt.height from the image origin; rt.x and rt.y are not
		// used.
		PixelGrabber pg = new PixelGrabber(img, 0, 0, rt.width, rt.height, pixels, 0, rt.width);
		try
		{
		    pg.grabPixels();
		}
		catch (InterruptedException e)
		{
			 e.printStackTrace();
		}
	}

	public static final void fillRect(int[] pixels, Rectangle rt, int wd, int color)
	{
	   // Rows are wd ints apart. The first loop writes eight values per turn while at least eight
	   // remain, and the second fills the rest: a width of 10 writes 8 then 2, and a width of 3
	   // writes 3.
	   for (int j=0;j<rt.height;j++)
	   {
		  int base=rt.x + (rt.y+j)*wd;
		  int baseEnd=base + rt.width - 1;
		  int x=base-1;
		  final int syncCount=8;
		  baseEnd=baseEnd-(syncCount);
		  while (x<baseEnd)
		  {
				pixels[++x]=color;pixels[++x]=color;pixels[++x]=color;pixels[++x]=color;
				pixels[++x]=color;pixels[++x]=color;pixels[++x]=color;pixels[++x]=color;
		  }
		  baseEnd+=syncCount;
		  while (x<baseEnd) pixels[++x]=color;
	   }
	}

	// ********************************************************************************************
	private static String S(String s) {
	char[] c=s.toCharArray();
	final int n=c.length;
	for (int i=0;i<n;i++)
		switch (i%5) {
			case 0: c[i]^='x'; break;
			case 1: c[i]^='x'; break;
			case 2: c[i]^='K'; break;
			case 3: c[i]^='s'; break;
			default: c[i]^='2'; break;
	}
	return new String(c); }
}
