/*
 * Static helpers between the player and AWT or Swing: running work on the event dispatch thread,
 * showing an error dialog that includes the maximum heap size, wrapping a WfImage's pixel array so
 * Java2D can draw into it, switching antialiasing, and casting mouse events to wheel events for
 * AwtArea and Wob.
 */
package com.galnotec.player;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;

import javax.swing.JOptionPane;

public final class Java2Code
{
	/**
	 * On the dispatch thread the task runs at once; from any other thread it is queued, and this
	 * returns without waiting.
	 */
	protected static void runOnEventThread(Runnable r)
	{
		if (EventQueue.isDispatchThread())
			r.run();
		else
			try { EventQueue.invokeLater(r); } catch (Exception e) { e.printStackTrace(); }
	}

	protected static boolean isEventThread()
	{
		return EventQueue.isDispatchThread();
	}

	protected static void showMemoryDialog(Component comp)
	{
		// maxMemory is shown in MiB rounded up: 200000000 bytes gives 190.73, shown as 191.
		JOptionPane.showMessageDialog(comp, S("") + (int)Math.ceil(Runtime.getRuntime().maxMemory() / 1048576d) + 
				S(""), S(""), JOptionPane.ERROR_MESSAGE);
	}

	protected static Graphics createGraphicsFor(WfImage wfimage)
	{
		DirectColorModel dcm;
		if (wfimage.getImageType()==WfImage.TYPE_INT_ARGB)
			dcm=new DirectColorModel(32, 0x00FF0000, 0x0000FF00, 0x000000FF,0xFF000000);
		else
			dcm=new DirectColorModel(24, 0x00FF0000, 0x0000FF00, 0x000000FF);
		// DataBufferInt uses the given array directly, so drawing through the returned Graphics
		// changes the WfImage's pixels. The scanline stride equals the width, so pixel (x, y) sits
		// at index y*width+x. The masks match the colour model, with alpha in the top byte only
		// for ARGB.
		DataBuffer dbuffer=new DataBufferInt(wfimage.getPixels(), wfimage.getPixels().length);
		int[] mask;
		if (wfimage.getImageType()==WfImage.TYPE_INT_ARGB)
			mask=new int[]{0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000};
		else
			mask=new int[]{0x00FF0000, 0x0000FF00, 0x000000FF};
		WritableRaster wr= Raster.createWritableRaster(new SinglePixelPackedSampleModel(
			  dbuffer.getDataType(), wfimage.getWidth(),
			  wfimage.getHeight(), wfimage.getWidth(), mask), dbuffer, new Point(0, 0));
		BufferedImage img = new BufferedImage(dcm, wr, false,null);
		return img.createGraphics();
	}

	protected static void setAntialiasing(boolean on, Graphics g)
	{
		if (on)
		{
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING ,RenderingHints.VALUE_ANTIALIAS_ON);
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING ,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}
		else
		{
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING ,RenderingHints.VALUE_ANTIALIAS_OFF);
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING ,RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		}
	}

	/**
	 * Throws ClassCastException unless the event is a MouseWheelEvent; AwtArea calls it only for
	 * MOUSE_WHEEL.
	 */
	protected static void forwardWheelToArea(MouseEvent event, AwtArea area)
	{
		area.processWheel((MouseWheelEvent)event);
	}

	protected static void forwardWheelToWob(MouseEvent event, Wob wob)
	{
		wob.processMouseWheelEvent((MouseWheelEvent)event);
	}

	protected static int wheelRotation(MouseEvent event)
	{
		return ((MouseWheelEvent)event).getWheelRotation();
	}

	// ********************************************************************************************
	private static String S(String s) {
	char[] c=s.toCharArray();
	final int n=c.length;
	for (int i=0;i<n;i++)
		switch (i%5) {
			case 0: c[i]^='Q'; break;
			case 1: c[i]^='\017'; break;
			case 2: c[i]^='\034'; break;
			case 3: c[i]^=74; break;
			default: c[i]^='\026'; break;
	}
	return new String(c); }
}
