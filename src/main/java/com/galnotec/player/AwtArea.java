/*
 * Puts a Wob into the AWT component tree as a Container, passing focus, key, component and mouse
 * events on to the wob and to the Core's display. Child areas are ordered by their layer field,
 * and findInsertIndex, moveToLayer and moveInLayer keep the members of one layer next to each
 * other. When the core has an AWT component, an event that arrives on any thread other than
 * dispatchThread is handed to a new thread through the static pendingEvent, and the caller polls
 * until that thread clears dispatchThread. The handling itself runs while holding the Core's
 * monitor.
 */
package com.galnotec.player;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

public final class AwtArea extends Container implements Runnable
{
	private Wob wob;
	private boolean mouseEnabled=false;
	protected boolean inputEnabled=false;
	protected boolean defaultCursor=true;
	protected int layer=0;
	private static Thread dispatchThread=null;
	private static AWTEvent pendingEvent=null;

	/**
	 * Snapshot of the children taken by cacheComponents, read only on the thread created in
	 * processEvent.
	 */
	private Component[] cachedComponents=null;

	protected AwtArea(Wob wob)
	{
		this.wob=wob;
		enableEvents(AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.ACTION_EVENT_MASK);
		setLayout(null);
	}

	protected void cacheComponents() {
		cachedComponents=getComponents();
	}

	public Component getComponent(int index) {
		// The snapshot is used only when the current thread's name matches the name processEvent
		// gives its dispatch thread; every other thread sees the live children.
		if (cachedComponents!=null && Thread.currentThread().getName().equals(S("")))
			return cachedComponents[index];
		else
			return super.getComponent(index);
	}

	public int getComponentCount() {
		if (cachedComponents!=null && Thread.currentThread().getName().equals(S("")))
			return cachedComponents.length;
		else
			return super.getComponentCount();
	}

	protected Component childAt(int index) { return null; }

	protected Wob getWob()
	{
		return wob;
	}

	protected void addChildArea(AwtArea area)
	{
		// AWT paints lower indexes in front, so a new child starts above its siblings.
		super.add(area, 0);
		area.fitToParent();
		area.layer=0;
		area.wob.repaint();
	}

	protected void moveToLayer(int layer, int subIndex)
	{
		AwtArea parent=(AwtArea)getParent();
		// Removing first keeps this area out of the scan in findInsertIndex, so its old position
		// cannot shift the result.
		parent.remove(this);
		int newPlace=parent.findInsertIndex(layer, subIndex);
		parent.addImpl(this, null, newPlace);
		this.layer=layer;
		wob.repaint();
	}

	protected void moveInLayer(boolean up)
	{
		AwtArea parent=(AwtArea)getParent();
		Component[] comps=parent.getComponents();
		for (int i=0;i<comps.length;i++)
		{
			if (comps[i]==this)
			{
				// Up means towards a lower index. The area swaps only with a neighbour of the same
				// layer, so it never leaves its layer; adding a child that is already present
				// moves it to the new index.
				if (up)
				{
					if (i>0)
					if (((AwtArea)comps[i-1]).layer==layer)
						parent.add(this, i-1);
				}
				else
				{
					if (i<comps.length-1)
					if (((AwtArea)comps[i+1]).layer==layer)
						parent.add(this, i+1);
				}
				wob.repaint();
				return;
			}
		}
	}

	/**
	 * Assumes children are ordered by descending layer. levelStart is the first child with the
	 * requested layer and levelEnd the first child with a lower one; sub counts from levelStart,
	 * and -1 or a sub past the layer gives levelEnd. With layers [5,5,3,3,1] and layer 3,
	 * levelStart=2 and levelEnd=4, so sub 1 gives 3, and sub -1 or 5 gives 4; layer 0 with [5,3]
	 * finds neither and gives count, 2.
	 */
	private	int findInsertIndex(int layer, int sub)
	{
		int levelStart=-1;
		int levelEnd=-1;
		int count=super.getComponentCount();
		for (int i=0;i<count;i++)
		{
			int testLayer=((AwtArea)super.getComponent(i)).layer;
			if (levelStart==-1)
			{
				if (testLayer==layer)
					levelStart=i;
			}
			if (testLayer<layer)
			{
				if (i==0)						//is the first one
					levelStart=levelEnd=0;
				else
					levelEnd=i;
				break;
			}
		}
		if (levelStart==-1 && levelEnd==-1)
			return count;
		if (levelStart!=-1 && levelEnd==-1)
			levelEnd=count;
		if (levelEnd!=-1 && levelStart==-1)
			levelStart=levelEnd;

		if (sub==-1)
			return levelEnd;
		else
		if (sub>-1 && levelStart+sub<=levelEnd)
			return levelStart+sub;
		else
			return levelEnd;
	}

	public boolean isFocusTraversable()
	{
		return wob.isFocusable();
	}

	public void transferFocus()
	{
		wob.sendPulse(29121);
	}

	public void transferFocusBackward()
	{
		wob.sendPulse(29122);
	}

	protected void fitToParent()
	{
		if (getParent()==null)
			return;
		Dimension dim=getParent().getSize();
		setBounds(0, 0, dim.width, dim.height);
		// The cast fails for any child that is not an AwtArea.
		for (int i=0;i<getComponentCount();i++)
			((AwtArea)getComponent(i)).fitToParent();
	}

	protected final void enableInputEvents(long mask)
	{
		// Mouse button events also bring motion events, and either kind marks the area as taking
		// input.
		if ((mask&AWTEvent.MOUSE_EVENT_MASK)>0)
			mask|=AWTEvent.MOUSE_MOTION_EVENT_MASK;
		if ((mask&AWTEvent.MOUSE_EVENT_MASK)>0 || (mask&AWTEvent.MOUSE_MOTION_EVENT_MASK)>0)
			inputEnabled=true;
		enableEvents(mask);
	}

	protected final void disableInputEvents(long mask)
	{
		disableEvents(mask);
	}

	protected void activate()
	{
		// Only this method sets mouseEnabled, which sendMouseEvent needs before it sends anything
		// to the wob.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
		inputEnabled=true;
		mouseEnabled=true;
	}

	public boolean contains(int x, int y)
	{
		// Hits are refused while the display has no rectangle or the debugger is paused; otherwise
		// the point is turned into wob coordinates under the shared lock and tested by the wob.
		if (wob.getCore().getDisplay()._getDisplayRect()==null)
			return false;
		if (Core.debuggerPaused)
			return false;
		synchronized (Wob._containsLock)
		{
			double[] local=wob.parentToLocal(x, y);
			x=(int)local[0];
			y=(int)local[1];
			return wob.contains(x, y);
		}
	}

	public synchronized void setCursor(Cursor cursor)
	{
		defaultCursor=cursor==null;
		super.setCursor(cursor);
	}

	public void setBounds(int x, int y, int w, int h)
	{
		super.setBounds(x, y, w, h);
		Component comps[]=getComponents();
		for (int i=0;i<comps.length;i++)
			comps[i].setBounds(0, 0, getSize().width, getSize().height);
	}

	public void run()
	{
		// Runs on the thread started in processEvent and handles the event stored in the static
		// field.
		processEvent(pendingEvent);
	}

	protected void processEvent(AWTEvent event)
	{
		// An event arriving while another is being handed over, or while the debugger is paused,
		// is not processed. The caller sleeps in 10 ms steps until the finally block below clears
		// dispatchThread.
		if (wob.getCore().awtComponent!=null && Thread.currentThread()!=dispatchThread)
		{
			// hand the event over to a separate thread and wait until it has been handled
			if (!Core.debuggerPaused && dispatchThread==null)
			{
				pendingEvent=event;
				dispatchThread=new Thread(this, S(""));
				dispatchThread.start();
				try {
					while (!Core.debuggerPaused && dispatchThread!=null)
						Thread.sleep(10);
				}
				catch (Exception e) { e.printStackTrace(); }
			}
		}
		else
		synchronized(wob.getCore())
		{
			try {						// even after an exception the event thread stops waiting for this one
			if (event instanceof FocusEvent)
			{
				wob.processEvent(event);
				processFocusEvent((FocusEvent)event);
			}
			else
			if (event instanceof MouseEvent)
			{
				MouseEvent me=(MouseEvent)event;
				handleMouse(me);
				double[] local=wob.getCore()._getActiveScene().parentToLocal(me.getX(), me.getY());
				wob.getCore().setMousePosition((int)local[0], (int)local[1]);
			}
			else
			if (event instanceof KeyEvent)
			{
				wob.getCore().getDisplay().processKeyEvent((KeyEvent)event);
				wob.processEvent(event);
				processKeyEvent((KeyEvent)event);
			}
			else
			if (event instanceof ComponentEvent)
			{
				wob.processEvent(event);
				processComponentEvent((ComponentEvent)event);
			}
			}
			finally { dispatchThread=null; }
		}
	}

	private void sendMouseEvent(MouseEvent event, int x, int y)
	{
		if (!mouseEnabled)
			return;
		if (wob.getParent()==null)
			return;
		// Press maps to 29105, release to 29106 and click to 29107, so a right-button press sends
		// 29115. Wheel events send the rotation amount in place of coordinates.
		int select=-1;
		switch (event.getID())
		{
			case MouseEvent.MOUSE_PRESSED:select=29105;break;
			case MouseEvent.MOUSE_RELEASED:select=29106;break;
			case MouseEvent.MOUSE_CLICKED:select=29107;break;

			case MouseEvent.MOUSE_ENTERED:select=29103;break;
			case MouseEvent.MOUSE_EXITED:select=29104;break;

			case MouseEvent.MOUSE_MOVED:select=29101;break;
			case MouseEvent.MOUSE_DRAGGED:select=29102;break;

			case MouseEvent.MOUSE_WHEEL: select=29120; break;
			default: return;
		}
		// right button: only press, release and click are sent, shifted by 10
		if ((event.getModifiers() & java.awt.event.InputEvent.BUTTON3_MASK) != 0)
		{

			if (select==29106 || select==29105 || select==29107)
				wob.sendNumber2D(x, y, select+10);
		}
		else
		{
			if (select==29120)
				wob.sendNumber(Java2Code.wheelRotation(event), select);
			else
				wob.sendNumber2D(x, y, select);
		}
	}

	private void handleMouse(MouseEvent event)
	{
		int x=event.getX();
		int y=event.getY();
		// The event point is in the coordinates of the wob's parent's parent; this converts it
		// into the wob's parent, which is what the pulses carry.
		double[] local=wob.getParent().parentToLocal(x, y);
		double localX=local[0];
		double localY=local[1];

		sendMouseEvent(event, (int)localX, (int)localY);
		local=wob.parentToLocal(localX, localY);
		// Shifts the event into wob-local coordinates for the listeners below: x=100 with a local
		// x of 40.4 gives diffX=-60 and an event x of 40. The final step moves it back.
		int diffX=Math.round((float)local[0]-event.getX());
		int diffY=Math.round((float)local[1]-event.getY());
		event.translatePoint(diffX, diffY);

		try {																			// take care of the keyboard
			if (event.getID()==MouseEvent.MOUSE_PRESSED)
			if (wob.getCore().getDisplay().getAwtContainer()!=null)
			{
				Component comp=this;
				while (comp.getParent()!=null && !(comp.getParent() instanceof Window))
					comp=comp.getParent();
				if (comp instanceof Window)
				{
					Window win=(Window)comp;
					boolean focusInDisplay=false;
					Component focusOwner=win.getFocusOwner();
					if (focusOwner!=null)
					{
						comp=focusOwner;
						while (comp.getParent()!=null)
						{
							if (comp==wob.getCore().getDisplay().getAwtContainer())
							{
								focusInDisplay=true;
								break;
							}
							comp=comp.getParent();
						}
					}
					if (!focusInDisplay)
						wob.getCore().getDisplay().getAwtContainer().requestFocus();
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
		wob.processEvent(event);							// std send (usual process)

		// Button and crossing events go to AWT mouse listeners and the display's popup check,
		// motion events to motion listeners, and wheel events to processWheel.
		switch (event.getID())
		{
			case MouseEvent.MOUSE_ENTERED:
			case MouseEvent.MOUSE_EXITED:
			case MouseEvent.MOUSE_CLICKED:
			case MouseEvent.MOUSE_PRESSED:
			case MouseEvent.MOUSE_RELEASED:
				super.processMouseEvent(event);
				wob.getCore().getDisplay()._decidePopup(event);
				break;
			case MouseEvent.MOUSE_MOVED:
			case MouseEvent.MOUSE_DRAGGED:
				super.processMouseMotionEvent(event);
				break;
			case MouseEvent.MOUSE_WHEEL:
				 Java2Code.forwardWheelToArea(event, this);
				break;
		}
		event.translatePoint(-diffX, -diffY);						// restore the event position for the AWT
	}

	protected void processWheel(MouseWheelEvent event)
	{
		super.processMouseWheelEvent(event);
	}
	// ********************************************************************************************
	private static String S(String s) {
	char[] c=s.toCharArray();
	final int n=c.length;
	for (int i=0;i<n;i++)
		switch (i%5) {
			case 0: c[i]^='-'; break;
			case 1: c[i]^='\031'; break;
			case 2: c[i]^='\023'; break;
			case 3: c[i]^='\025'; break;
			default: c[i]^='\027'; break;
	}
	return new String(c); }

}
