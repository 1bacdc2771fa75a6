/*
 * Implements a scene that redraws only the rectangles marked dirty since the last frame, using a
 * back and a front pixel buffer. _updateArea clips each change to the scene and merges it into a
 * list of rectangles so that overlapping areas are not stored twice. A scene with renderMode 1
 * keeps no buffers of its own and forwards its rectangles, shifted by its offset, to the real
 * scene that does. render repaints affected widgets, paints stamped children into the back buffer,
 * copies the dirty parts of it into the front buffer and paints visible children over them. It
 * then swaps the dirty list into spareRegions for the next frame.
 */
package com.galnotec.player;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

abstract public class SceneWobBase extends Wob{
	/**
	 * Scene area in its own coordinates, always with origin 0,0; the width and height come from
	 * the compatible buffer or from readData.
	 */
	protected Rectangle bounds;
	/**
	 * Holds persistent "stamped" content: children are painted here only while their stamp request
	 * is pending.
	 */
	private WfImage backBuffer = null;
	/**
	 * Composite shown to the outside: the dirty parts of the back buffer are copied here, then
	 * visible children are painted over them.
	 */
	private WfImage frontBuffer = null;
	protected int fillColor;
	/**
	 * Frame number of the last render that processed dirty regions; read by
	 * _wasModifiedInThisFrame.
	 */
	private int lastRenderedFrame = -1;
	private boolean notifyOnPresent;
	/**
	 * Rectangles still to be redrawn in this frame, in scene coordinates; only buffered scenes
	 * fill it, since map scenes forward to the real scene.
	 */
	private Vector dirtyRegions = new Vector();
	/**
	 * Receives the previous dirty list on each swap, so subclasses can still read what the last
	 * render drew.
	 */
	private Vector spareRegions = new Vector();
	/**
	 * Set only while the debug view is on; keeps the real dirty list so paint can outline it after
	 * the whole scene has been redrawn.
	 */
	private Vector debugRegions = null;
	private boolean showDirtyRegions = false;
	/**
	 * Value 1 marks a map scene that draws into the real scene's buffers; any other value gives
	 * the scene its own buffers.
	 */
	private int renderMode;
	/**
	 * Frame number of the last back-to-front copy, so that paint copies at most once per frame.
	 */
	private int lastCopyFrame = -1;
	
	protected SceneWobBase() {
	}
	
	/**
	 * Builds a buffered scene around an existing buffer that becomes the back buffer. Only the
	 * front buffer is then allocated, filled with fillColor, which is still its default 0 here.
	 * The whole area is marked dirty, so the first render paints everything.
	 */
	protected SceneWobBase(Core owner, WfImage compatibleBuffer) {
		super();
		this.core = owner;
		setName(xorDecode2(""));
		bounds = new Rectangle(0,0,compatibleBuffer.getWidth(),compatibleBuffer.getHeight());	
		if(_container==null){
			// Child wobs live in this AWT container; getChildAt casts each component back to
			// AwtArea to reach its wob.
			_container = new AwtArea(this); // Creating AwtArea as Container
		}
		backBuffer = compatibleBuffer;
		createBuffers();
		_updateArea(new Rectangle(0,0,bounds.width,bounds.height),null);
	}
	
	public void _setOriginInfo(String info){ 
		this.path = info;
	}
	
	/**
	 * Allocates only the buffers that are still null, both sized to bounds and pre-filled with
	 * fillColor. The pixel type depends on whether the display class name contains a given
	 * substring.
	 */
	private void createBuffers(){
		boolean isMidpDisplay = getCore().getDisplay().getClass().getName().indexOf(xorDecode2("")) != -1;
		int backBufferType = WfImage.TYPE_INT_RGB;
		if(isMidpDisplay)
			backBufferType = WfImage.TYPE_INT_ARGB;
		
		if(frontBuffer==null){
			frontBuffer = new WfImage(bounds.width, bounds.height, getCore(), backBufferType);
			frontBuffer._fill(fillColor);
		}
		if(backBuffer==null){
			backBuffer = new WfImage(bounds.width, bounds.height, getCore(), backBufferType);
			backBuffer._fill(fillColor);
		}
	}
	
	public Dimension getStageDimension(){
		return bounds.getSize();
	}
	
	/**
	 * True only if render processed dirty regions during the current frame number.
	 */
	public boolean _wasModifiedInThisFrame(){
		return lastRenderedFrame==getCore().getFrameNumber();
	}
	
	/**
	 * Returns the back buffer only when it has pixels and the front buffer has none yet; in every
	 * other case it returns the front buffer.
	 */
	public WfImage getStageImage(){
		return backBuffer._pixelsInitiated()&&!frontBuffer._pixelsInitiated() ? backBuffer : frontBuffer;
	}
	
	public int getMemoryUsage(){
		int tmpMemUsage = 0;
		
		// Backbuffer
		tmpMemUsage += backBuffer.getMemoryUsage();
		
		// Frontbuffer
		tmpMemUsage += frontBuffer.getMemoryUsage();
		
		return tmpMemUsage;
	}
	
    public void printMemoryUsageInfo(PrintStream target) {
    	// Each figure is the buffer's usage divided by 1048576 (2^20) and cut to three decimals.
    	target.println(xorDecode2("") + PlayerTools.cutDecimals(frontBuffer.getMemoryUsage() / (double)1048576, 3) + xorDecode2(""));
    	target.println(xorDecode2("") + PlayerTools.cutDecimals(backBuffer.getMemoryUsage() / (double)1048576, 3) + xorDecode2(""));
    }	
	
	private Wob getChildAt(int index){
		return ((AwtArea)_container.getComponent(index)).getWob();
	}

	/**
	 * Merges r into the dirty list. Each stored rectangle that overlaps r is handled by splitting:
	 * if r is covered it is dropped; if only one uncovered piece remains it replaces r and the
	 * scan goes on; with several pieces, the side that splits into fewer pieces is the one broken
	 * up. Example: r=(0,0,10,10) and a stored (2,2,4,4) give four pieces for r but none for the
	 * stored one, so the stored one is removed and r is added whole.
	 */
	public void _updateArea(Rectangle r, Wob triggeredBy){
		// Limiting updateAreas to sceneBounds
		if(!isInside(bounds,r)){
			// Changes are clipped to the scene; a rectangle fully outside becomes empty and the
			// next check drops it.
			r = r.intersection(bounds);
		}
		if(r.isEmpty()){
			return;
		}
		// if this scene is an map, report to real scene
		if(!isBufferedScene()){
			Rectangle adjustedR = new Rectangle(r);
			adjustedR.translate(getOffsetInRealScene().x,getOffsetInRealScene().y);
			_getRealScene()._updateArea(adjustedR,triggeredBy);
			return;
		}
		for(int i=0; i<dirtyRegions.size(); i++){
			Rectangle currentDirtyRect = (Rectangle)dirtyRegions.elementAt(i);
			if(isInside(currentDirtyRect,r)){
				return;
			} else if(r.intersects(currentDirtyRect)){
				Rectangle[] splittedArea = splitDirtyRect(r, currentDirtyRect);
				// An overlap with no uncovered piece of nonzero size means nothing new to add.
				if(splittedArea.length==0){
					System.out.println(xorDecode2(""));
					return;
				}
				if(splittedArea.length==1){
					// The remaining piece lies inside r, so it cannot touch the rectangles already
					// checked; the loop goes on with the smaller area.
					r=splittedArea[0];
				} else if(splittedArea.length>1){
					Rectangle[] splittedCompareRect = splitDirtyRect(currentDirtyRect, r);
					// Breaking up the stored rectangle yields fewer pieces, so it is replaced by
					// its parts outside r and r is merged again from the start.
					if(splittedCompareRect.length<splittedArea.length){
						dirtyRegions.removeElementAt(i);
						for(int l=0; l<splittedCompareRect.length; l++){
							dirtyRegions.addElement(splittedCompareRect[l]);
						}
						_updateArea(r,triggeredBy);
						return;
					}
					// Otherwise each piece of r is merged on its own, and each may be split
					// further against later rectangles.
					for(int k=0; k<splittedArea.length; k++){
						_updateArea(splittedArea[k],triggeredBy);						
					}
					return;
				}
			}
		}
		dirtyRegions.addElement(r);	
		
		// On a special display the root scene also records what changed: a null trigger flags both
		// background and foreground for update, otherwise the triggering wob is queued.
		if(getCore().specialDisplay&&getCore()._getRootScene()==this){
			if(triggeredBy==null){
				getCore()._updateBgInOGL=true;
				getCore()._updateFgInOGL=true;
			} else {
				getCore().dirtyWobs.addElement(triggeredBy);
			}
		}
	}
	

	
	public void _presentationStarted(){
		if(notifyOnPresent){
			send(this,0);
		}
	}
	
    /**
     * Mode 0 or a scene without a parent hit-tests its whole bounds. Other scenes count a point
     * only when it lies in bounds and also hits a child that has a target area, tested in that
     * child's own coordinates.
     */
    public boolean contains(int x, int y){
    	if(renderMode==0 || getParent()==null){
    		return bounds.contains(x,y);
    	}
    	if(!bounds.contains(x,y)){
    		return false;
    	}
    	Wob currentChild;
		Enumeration children = this.getChildren();
		if(children!=null){
			while(children.hasMoreElements()){
				currentChild = (Wob)children.nextElement();
				if(currentChild.targetArea!=null){
					Rectangle rect = currentChild.getBounds();
					if(currentChild.contains(x-rect.x,y-rect.y)){
						return true;
					}
				}
			}
		}
    	return false;
    }
    
    /**
     * Current dirty rectangles become the spare list and the old spare Vector is cleared and
     * reused, so no new Vector is built per frame. Visible child scenes swap as well.
     */
    private void swapDirtyRegions(){
    	Vector tmpVector = spareRegions;
    	spareRegions = dirtyRegions;
    	dirtyRegions = tmpVector;
    	dirtyRegions.removeAllElements();
		for(int i=0; i<_container.getComponentCount(); i++){
			Wob child = getChildAt(i);
			if(child.isVisible() && child instanceof SceneWobBase){
				((SceneWobBase)child).swapDirtyRegions();
			}
		}
    }

	protected Vector getSpareRegions(){
    	return spareRegions;
    }
    
    /**
     * For each dirty rectangle the front buffer gets the back buffer's pixels, or fillColor if the
     * back buffer has none yet. Map scenes have no buffers and skip it.
     */
    private void copyDirtyRegions(){
    	if(isBufferedScene()){
    		lastCopyFrame = getCore().getFrameNumber();
    		// Copy each dirty rect from the backbuffer into the frontbuffer
    		for(int i=0; i<dirtyRegions.size(); i++){
    			Rectangle drawRect = (Rectangle)dirtyRegions.elementAt(i);
    			if(backBuffer._pixelsInitiated()){
    				frontBuffer._copyRectFromCompatibleImage(backBuffer,drawRect);
    			} else {
    				PlayerTools.fillRect(frontBuffer.getPixels(),drawRect,bounds.width,fillColor);
    			}
    		}
    	}
    }
        
    private boolean hasDirtyRegions(){
    	return !dirtyRegions.isEmpty();
    }
    
	protected boolean isBufferedScene(){
		return renderMode != 1;
	}
	
    /**
     * Walks the bits of traceVisitor from the lowest up, one recursion per bit, with the low bit
     * choosing the shift used for the next step. When the value reaches 0, a flag of 0 paints
     * target under _containsLock and a nonzero flag copies the dirty regions instead. Example: 6
     * goes 6, 3, 1, 0.
     */
    protected void paintChildTree(Wob target, WfGraphics g, int traceVisitor, int flag){
		if(traceVisitor==0){
			if(flag==0){
				synchronized(_containsLock){
					// An exception from one widget's paint is printed so the rest of the scene
					// still draws.
					try{
				      target.paint(g);
					}catch(Exception ex){
					  ex.printStackTrace();
					}
				}
			} else {
				copyDirtyRegions();			
			}
			return;
		}
		if((traceVisitor&0x01)==0){
			paintChildTree(target,g, traceVisitor >> 1, flag);
		} else {
			paintChildTreeUnsigned(target, g, traceVisitor >> 1, flag);
		}
	}
	
	/**
	 * Same walk as paintChildTree, but this step shifts without sign extension.
	 */
	protected void paintChildTreeUnsigned(Wob target, WfGraphics g, int traceVisitor, int flag){
		if(traceVisitor==0){
			if(flag==0){
				synchronized(_containsLock){
					try{
				      target.paint(g);
					}catch(Exception ex){
					  ex.printStackTrace();
					}
				}
			} else {
				copyDirtyRegions();			
			}
			return;
		}
		if((traceVisitor&0x01)==0){
			paintChildTree(target,g, traceVisitor >>> 1, flag);
		} else {
			paintChildTreeUnsigned(target, g, traceVisitor >>> 1, flag);
		}
		
	}
	
    /**
     * Visits children from last to first, descending into visible map scenes, and pushes each
     * visible widget that asks for a full repaint. Because the stack pops in reverse order, the
     * widgets are repainted from the lowest index up.
     */
    private void collectRepaintTargets(Stack target){
    	for(int i=_container.getComponentCount()-1; i>=0; i--){
    		Wob currentChild = getChildAt(i);
    		boolean childIsScene = currentChild instanceof SceneWobBase && ((SceneWobBase)currentChild).renderMode==1;
    		if(currentChild.isVisible()){
    			if(childIsScene){
    				((SceneWobBase)currentChild).collectRepaintTargets(target);
    			} else if(currentChild._isFullRepaintRequired()){
    				target.push(currentChild);
    			}
    		}
    	}
    }

    /**
     * Frame step for buffered scenes; map scenes are drawn by their real scene instead. The back
     * pass runs with initialized true and paints only stamped children; the front pass runs with
     * initialized false and paints every visible child. Without dirty regions nothing is redrawn
     * and the lists are not swapped.
     */
    public void render(){
    	if(!isBufferedScene()){
    		return;
    	}
    	// With no children and an unallocated front buffer there is nothing to draw; the dirty
    	// list is still swapped so it does not grow from frame to frame.
    	if(_container.getComponentCount()==0 && !frontBuffer._pixelsInitiated()){
    		// No children and no front buffer pixels yet
    		if(hasDirtyRegions()){
    			lastRenderedFrame = getCore().getFrameNumber();
    		}
    		swapDirtyRegions();
    		return;
    	}
    	// Called before the dirty check, so a subclass may still add dirty areas here.
    	prepareForSceneRender();
    	// Continuing only if changes are to be processed
    	if(hasDirtyRegions()){
    		// Collecting widgets that request repaint
        	Stack widgetsToRepaint = new Stack();
        	collectRepaintTargets(widgetsToRepaint);
			// repaints the collected widgets
			Wob targetWidget = null;
			while(!widgetsToRepaint.isEmpty()){
				targetWidget = (Wob)widgetsToRepaint.pop();
				if(targetWidget.isVisible()){
					Point offset = getOffsetInRealScene();
					Rectangle wobRect = targetWidget.getRotatedBounds();
					wobRect.translate(offset.x,offset.y);
					// Repainting collected widgets only if they are in the dirty region
					if(intersectsAny(wobRect,dirtyRegions)){
						targetWidget.repaint();
					}
				}				
			}
			// checking for and keeping copy of dirty region for debugging
			if(showDirtyRegions && getCore()._getActiveScene()==this){
				// The real dirty list is kept for the outline, and the whole scene is made dirty
				// so that everything is redrawn.
				debugRegions = dirtyRegions;
				dirtyRegions = new Vector();
				dirtyRegions.addElement(bounds);
			}
			WfGraphics g = backBuffer._getGraphics();
			g.initialized = true;
			// Paint self directly into the backbuffer
			paint(g);
			
			// Copy dirty regions into the front buffer if it already has pixels
			if(frontBuffer._pixelsInitiated()){
				// A front buffer that already has pixels first gets the back buffer's dirty areas,
				// so the stamped content underlies the children painted next.
				paintChildTree(this,null,getId(),1);
			}
			// Paint self into the front buffer
			g = frontBuffer._getGraphics();
			g.initialized = false;
			paint(g);
			// Swapping must follow both passes, since paint reads the dirty list of the real
			// scene.
			swapDirtyRegions();
			lastRenderedFrame = getCore().getFrameNumber();
		}
    }
	
	/**
	 * A map scene returns its position inside the real scene; a buffered scene draws into its own
	 * buffer at 0,0.
	 */
	protected Point getOffsetInRealScene(){
		if(!isBufferedScene()){
			return _getBoundsInRealScene().getLocation();
		} else {
			return new Point(0,0);
		}
	}
	
    /**
     * For a map scene, intersects its own area with the parent's visible clip, going up until a
     * buffered scene returns its bounds; the parent must be a SceneWobBase.
     */
    protected Rectangle getVisibleClipInRealScene(){
		if(!isBufferedScene()){
			Rectangle mapScene = new Rectangle(getOffsetInRealScene().x,getOffsetInRealScene().y,bounds.width,bounds.height);			
			Rectangle parentClip = ((SceneWobBase)getParent()).getVisibleClipInRealScene();
			return parentClip.intersection(mapScene);
		} else {		
			return bounds;
		}
    }
	
    /**
     * Has two roles. Drawn into a graphics that owns neither buffer, a buffered scene with a
     * target area just copies its finished front buffer, or back buffer if only that has pixels.
     * Otherwise it paints its children into the given graphics, limited to the real scene's dirty
     * rectangles.
     */
    public void paint(Graphics g){
    	WfGraphics outerGraphics = (WfGraphics)g;
    	if(isBufferedScene() && _getTargetRectangle()!=null && outerGraphics._getImage() != backBuffer && outerGraphics._getImage() != frontBuffer){
    		// if scene has own area draw buffered image
    		if(frontBuffer._pixelsInitiated()){
    			outerGraphics.drawWfImage(frontBuffer,0.0,0.0);
    		} else if(backBuffer._pixelsInitiated()) {
    			outerGraphics.drawWfImage(backBuffer,0.0,0.0);
    		}
    	} else {
	    	Vector dirtyRegionsToUse = _getRealScene().dirtyRegions;
	    	Vector dirtyRegionsTmp = null;
			// Map: Filter for visible dirty regions
	    	if(!isBufferedScene()){
				Rectangle visibleClipInRealScene = getVisibleClipInRealScene();
	    		dirtyRegionsTmp = new Vector();
	    		Enumeration en = dirtyRegionsToUse.elements();
	    		while(en.hasMoreElements()){
	    			Rectangle curDirtyRect = (Rectangle)en.nextElement();
	    			if(curDirtyRect.intersects(visibleClipInRealScene)){
	    				Rectangle intersection = curDirtyRect.intersection(visibleClipInRealScene);
	    				if(!intersection.isEmpty())
	    					dirtyRegionsTmp.addElement(intersection);
	    			}
	    		}
	    		dirtyRegionsToUse = dirtyRegionsTmp;
	    	}
	    	
			// Paint Widgets
			for(int i=_container.getComponentCount()-1; i>=0; i--){
				Wob child = getChildAt(i);
				boolean childIsScene = child instanceof SceneWobBase && ((SceneWobBase)child).renderMode==1;
				boolean stampRequired = child._isStampRequested() && outerGraphics.initialized;
				// Since && binds before ||, a child is painted when it is visible on a front pass,
				// when its stamp is pending on a back pass, or when it is a visible map scene.
				if(child.isVisible() && !outerGraphics.initialized || stampRequired || child.isVisible() && childIsScene || childIsScene && stampRequired){
					
					// Part of dirty region?
					Point offset = getOffsetInRealScene();
					if(intersectsAny(child.getRotatedBounds(),dirtyRegionsToUse)){
						// Stamping a child scene: paint it without stamping
						if(childIsScene && stampRequired){
							outerGraphics.initialized = false;
						}
						// Copy dirty regions into the front buffer if not done in this frame yet
						if(getCore().getFrameNumber() != lastCopyFrame && !outerGraphics.initialized){
							paintChildTree(this,null,getId(),1);
						}
						// Paint child
						outerGraphics.reset(child._getTargetRectangle(),offset,child._getOpacityInRealScene(), dirtyRegionsToUse);
						paintChildTree(child, outerGraphics, child.getId(), 0);
						outerGraphics._finish();
						// Restore stamping
						if(childIsScene && stampRequired){
							outerGraphics.initialized=true;
						}
						// Stamp request complete
						if(outerGraphics.initialized){
							// Only a back pass fulfils a stamp request; a front pass leaves it
							// pending.
							child._clearStampRequest();						
						}
					}
				}
			}
    	}
		// Debugging dirty region (optional)
		if(debugRegions!=null && !outerGraphics.initialized){
	    	WfGraphics specialG = new WfGraphics(outerGraphics._getImage(),core);
	    	Rectangle dirtyRect;
	    	Enumeration en = debugRegions.elements();
	    	while(en.hasMoreElements()){
	    		dirtyRect = (Rectangle)en.nextElement();
	    		specialG.setColor(Color.red);
	    		specialG.drawRect(dirtyRect.x,dirtyRect.y,dirtyRect.width-1,dirtyRect.height-1);
	    	}
	    	getCore()._pause(true);
	    	try{
	    		Thread.sleep(500);
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	getCore()._pause(false);
	    	specialG._finish();
		}
    }
    
    /**
     * Shifts target by this scene's offset into real-scene coordinates before testing it against
     * each rectangle; an empty list gives false.
     */
    private boolean intersectsAny(Rectangle target, Vector areas){
    	Rectangle clipRect = new Rectangle(target);
    	Rectangle currentRect;
    	clipRect.translate(getOffsetInRealScene().x,getOffsetInRealScene().y);
    	Enumeration en = areas.elements();
    	while(en.hasMoreElements()){
    		currentRect = (Rectangle)en.nextElement();
    		if(clipRect.intersects(currentRect)){
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Resets the back buffer to fillColor when it has pixels, then marks the whole scene dirty so
     * the next render redraws it.
     */
    protected void clearSurface(){
    	if(backBuffer._pixelsInitiated()){
    		int[] pixels = backBuffer.getPixels();
    		for(int i=0; i<pixels.length; i++){
    			pixels[i] = fillColor;
    		}
    	}
    	_updateArea(bounds,null);
    }
    
    /**
     * Reads, in this order: notify flag, width and height as shorts, fill color as an int, render
     * mode as a short. The color is forced opaque: 0x00336699 becomes 0xff336699. On a read
     * failure the exception is printed and fields read so far stay set.
     */
    public void readData(DataInputStream dis){
		try{
			notifyOnPresent = dis.readBoolean();
			bounds = new Rectangle(0,0,dis.readShort(),dis.readShort());
			fillColor = 0xff000000 | dis.readInt();
			renderMode = dis.readShort();			
			if(_container==null){
				_container = new AwtArea(this); // Creating AwtArea
			}
			this.createBuffers();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
    
    
	
	public void processInportEvent(Wob carry, int portId) {
	  // Input on port 0 makes the scene send itself on output 0 before the default handling runs.
	  if(portId==0){
		  send(this,0);
	  }
	  super.processInportEvent(carry,portId);
	}
	
	public void _ancestorDeactivated(){
		// Marks the whole scene dirty, so it is fully redrawn when shown again.
		_updateArea(bounds, null);
		super._ancestorDeactivated();
	}
	
	/**
	 * True when checkArea lies entirely within areaToClip, edges included.
	 */
	private static final boolean isInside(Rectangle areaToClip, Rectangle checkArea){
		if(checkArea.x>=areaToClip.x && checkArea.x+checkArea.width<=areaToClip.x+areaToClip.width && checkArea.y>=areaToClip.y && checkArea.y+checkArea.height<=areaToClip.y+areaToClip.height){
			return true;
		}
		return false;
	}	
	
	/**
	 * Returns the parts of areaToClip not covered by checkArea, as up to four rectangles with
	 * nonzero size. It returns none when the two do not overlap or checkArea covers areaToClip.
	 * Example: areaToClip (0,0,10,10) and checkArea (3,3,4,4) give left (0,0,3,10), top (3,0,4,3),
	 * bottom (3,7,4,3) and right (7,0,3,10).
	 */
	protected static Rectangle[] splitDirtyRect(Rectangle areaToClip, Rectangle checkArea) {
		if(checkArea==null || !areaToClip.intersects(checkArea)){
			return new Rectangle[0];
		}
		if(isInside(checkArea,areaToClip)){
			return new Rectangle[0];
		}
		Rectangle tmpRect = new Rectangle();
		Rectangle r1 = null;
		Rectangle r2 = null;
		Rectangle r3 = null;
		Rectangle r4 = null;
		int availableAreas = 0;
		// checkArea lies fully inside, so up to four bands surround it: full-height left and right
		// strips plus top and bottom strips of checkArea's width.
		if(isInside(areaToClip,checkArea)){
			// 4 areas
			// left
			tmpRect.x = areaToClip.x;
			tmpRect.y = areaToClip.y;
			tmpRect.width = checkArea.x-areaToClip.x;
			tmpRect.height = areaToClip.height;
			if(tmpRect.width>0 && tmpRect.height>0){
				r1 = new Rectangle(tmpRect);
				availableAreas++;
			}
			// top
			tmpRect.x = checkArea.x;
			tmpRect.y = areaToClip.y;
			tmpRect.width = checkArea.width;
			tmpRect.height = checkArea.y-areaToClip.y;
			if(tmpRect.width>0 && tmpRect.height>0){
				r2 = new Rectangle(tmpRect);
				availableAreas++;
			}
			// bottom
			tmpRect.x = checkArea.x;
			tmpRect.y = checkArea.y+checkArea.height;
			tmpRect.width = checkArea.width;
			tmpRect.height = areaToClip.y+areaToClip.height-(checkArea.y+checkArea.height);
			if(tmpRect.width>0 && tmpRect.height>0){
				r3 = new Rectangle(tmpRect);
				availableAreas++;
			}
			// right
			tmpRect.x = checkArea.x+checkArea.width;
			tmpRect.y = areaToClip.y;
			tmpRect.width = areaToClip.x+areaToClip.width-(checkArea.x+checkArea.width);
			tmpRect.height = areaToClip.height;
			if(tmpRect.width>0 && tmpRect.height>0){
				r4 = new Rectangle(tmpRect);
				availableAreas++;
			}
		} else if(checkArea.x<=areaToClip.x && checkArea.y<=areaToClip.y){
			// TopLeft corner
			if(checkArea.x+checkArea.width>areaToClip.x+areaToClip.width){
				// 1 dirty rect
				tmpRect.x = areaToClip.x;
				tmpRect.y = checkArea.y+checkArea.height;
				tmpRect.width = areaToClip.width;
				tmpRect.height = areaToClip.y+areaToClip.height-(checkArea.y+checkArea.height);
				if(tmpRect.width>0 && tmpRect.height>0){
					r1 = tmpRect;
					availableAreas++;
				}
			} else if(checkArea.y+checkArea.height>areaToClip.y+areaToClip.height){
				tmpRect.setBounds(checkArea.x+checkArea.width,areaToClip.y,areaToClip.x+areaToClip.width-(checkArea.x+checkArea.width),areaToClip.height);
				if(tmpRect.width>0 && tmpRect.height>0){
					r1 = tmpRect;
					availableAreas++;
				}
			} else {
				tmpRect.setBounds(checkArea.x+checkArea.width,areaToClip.y,areaToClip.x+areaToClip.width-(checkArea.x+checkArea.width),checkArea.y+checkArea.height-areaToClip.y);
				if(tmpRect.width>0 && tmpRect.height>0){
					r1 =  new Rectangle(tmpRect);
					availableAreas++;
				}
				tmpRect.setBounds(areaToClip.x,checkArea.y+checkArea.height,areaToClip.width,areaToClip.y+areaToClip.height-(checkArea.y+checkArea.height));
				if(tmpRect.width>0 && tmpRect.height>0){
					r2 = new Rectangle(tmpRect);
					availableAreas++;
				}
			}
		} else if(checkArea.x<=areaToClip.x && checkArea.y+checkArea.height>=areaToClip.y+areaToClip.height){
			// BottomLeft corner
			if(checkArea.x+checkArea.width>areaToClip.x+areaToClip.width){
				// 1 dirty rect
				tmpRect.setBounds(areaToClip.x,areaToClip.y,areaToClip.width,checkArea.y-areaToClip.y);
				if(tmpRect.width>0 && tmpRect.height>0){
					r1 = tmpRect;
					availableAreas++;
				}
			} else {
				// 2 dirty rects
				tmpRect.setBounds(areaToClip.x,areaToClip.y,areaToClip.width,checkArea.y-areaToClip.y);
				if(tmpRect.width>0 && tmpRect.height>0){
					r1 =  new Rectangle(tmpRect);
					availableAreas++;
				}
				tmpRect.setBounds(checkArea.x+checkArea.width,checkArea.y,areaToClip.x+areaToClip.width-(checkArea.x+checkArea.width),areaToClip.y+areaToClip.height-checkArea.y);
				if(tmpRect.width>0 && tmpRect.height>0){
					r2 =  new Rectangle(tmpRect);
					availableAreas++;
				}
			}
		} else if(checkArea.x<=areaToClip.x){
			if(checkArea.x+checkArea.width>=areaToClip.x+areaToClip.width){
				// 2 dirty rects
				// top
				tmpRect.setBounds(areaToClip.x,areaToClip.y,areaToClip.width,checkArea.y-areaToClip.y);
				if(tmpRect.width>0 && tmpRect.height>0){
					r1 =  new Rectangle(tmpRect);
					availableAreas++;
				}
				// bottom
				tmpRect.setBounds(areaToClip.x,checkArea.y+checkArea.height,areaToClip.width,areaToClip.y+areaToClip.height-(checkArea.y+checkArea.height));
				if(tmpRect.width>0 && tmpRect.height>0){
					r2 =  new Rectangle(tmpRect);
					availableAreas++;
				}
			} else {
				// 3 dirty rect
				// top
				tmpRect.setBounds(areaToClip.x,areaToClip.y,areaToClip.width,checkArea.y-areaToClip.y);
				if(tmpRect.width>0 && tmpRect.height>0){
					r1 =  new Rectangle(tmpRect);
					availableAreas++;
				}
				// right
				tmpRect.setBounds(checkArea.x+checkArea.width,checkArea.y,areaToClip.x+areaToClip.width-(checkArea.x+checkArea.width),checkArea.height);
				if(tmpRect.width>0 && tmpRect.height>0){
					r2 =  new Rectangle(tmpRect);
					availableAreas++;
				}
				// bottom
				tmpRect.setBounds(areaToClip.x,checkArea.y+checkArea.height,areaToClip.width,areaToClip.y+areaToClip.height-(checkArea.y+checkArea.height));
				if(tmpRect.width>0 && tmpRect.height>0){
					r3 =  new Rectangle(tmpRect);
					availableAreas++;
				}
			}
		} else if(checkArea.x<=areaToClip.x+areaToClip.width && checkArea.x+checkArea.width>areaToClip.x+areaToClip.width){
			if(checkArea.y<=areaToClip.y && checkArea.y+checkArea.height>areaToClip.y+areaToClip.height){
				// 1 dirty rect on the left
				tmpRect.setBounds(areaToClip.x,areaToClip.y,checkArea.x-areaToClip.x,areaToClip.height);
				if(tmpRect.width>0 && tmpRect.height>0){
					r1 =  tmpRect;
					availableAreas++;
				}
			} else if(checkArea.y<=areaToClip.y){
				// 2 dirty rects (top shorter, bottom full width)
				// Top
				tmpRect.setBounds(areaToClip.x, areaToClip.y, checkArea.x-areaToClip.x, checkArea.y + checkArea.height - areaToClip.y);
				if(tmpRect.width>0 && tmpRect.height>0){
					r1 =  new Rectangle(tmpRect);
					availableAreas++;
				}
				// Bottom
				tmpRect.setBounds(areaToClip.x, checkArea.y+checkArea.height, areaToClip.width, areaToClip.y+areaToClip.height-(checkArea.y+checkArea.height));
				if(tmpRect.width>0 && tmpRect.height>0){
					r2 =  new Rectangle(tmpRect);
					availableAreas++;
				}
			} else if(checkArea.y+checkArea.height>areaToClip.y+areaToClip.height){
				// 2 rects (top full width, bottom shorter)
				// top
				tmpRect.setBounds(areaToClip.x,areaToClip.y,areaToClip.width,checkArea.y-areaToClip.y);
				if(tmpRect.width>0 && tmpRect.height>0){
					r1 =  new Rectangle(tmpRect);
					availableAreas++;
				}
				// bottom
				tmpRect.setBounds(areaToClip.x,checkArea.y,checkArea.x-areaToClip.x, areaToClip.y+areaToClip.height-(checkArea.y));
				if(tmpRect.width>0 && tmpRect.height>0){
					r2 =  new Rectangle(tmpRect);
					availableAreas++;
				}
			} else {
				// 3 rects (top, left, bottom)
				// top
				tmpRect.setBounds(areaToClip.x,areaToClip.y,areaToClip.width, checkArea.y-areaToClip.y);
				if(tmpRect.width>0 && tmpRect.height>0){
					r1 =  new Rectangle(tmpRect);
					availableAreas++;
				}
				// left
				tmpRect.setBounds(areaToClip.x,checkArea.y,checkArea.x-areaToClip.x, checkArea.height);
				if(tmpRect.width>0 && tmpRect.height>0){
					r2 =  new Rectangle(tmpRect);
					availableAreas++;
				}
				// bottom
				tmpRect.setBounds(areaToClip.x,checkArea.y+checkArea.height,areaToClip.width, areaToClip.y+areaToClip.height-(checkArea.y+checkArea.height));
				if(tmpRect.width>0 && tmpRect.height>0){
					r3 =  new Rectangle(tmpRect);
					availableAreas++;
				}
			}
		} else if(checkArea.x>=areaToClip.x && checkArea.x+checkArea.width<=areaToClip.x+areaToClip.width){
			if(checkArea.y<=areaToClip.y && checkArea.y+checkArea.height>areaToClip.y+areaToClip.height){
				// 2 wide dirty rects (left and right)
				// left
				tmpRect.setBounds(areaToClip.x, areaToClip.y, checkArea.x - areaToClip.x, areaToClip.height);
				if(tmpRect.width>0 && tmpRect.height>0){
					r1 =  new Rectangle(tmpRect);
					availableAreas++;
				}
				// right
				tmpRect.setBounds(checkArea.x + checkArea.width, areaToClip.y, areaToClip.x + areaToClip.width - (checkArea.x + checkArea.width), areaToClip.height);
				if(tmpRect.width>0 && tmpRect.height>0){
					r2 =  new Rectangle(tmpRect);
					availableAreas++;
				}
			} else if(checkArea.y<=areaToClip.y){
				// 3 rects (left, bottom center, right)
				// Left
				tmpRect.setBounds(areaToClip.x, areaToClip.y, checkArea.x-areaToClip.x, areaToClip.height);
				if(tmpRect.width>0 && tmpRect.height>0){
					r1 =  new Rectangle(tmpRect);
					availableAreas++;
				}
				// Bottom Center
				tmpRect.setBounds(checkArea.x, checkArea.y+checkArea.height, checkArea.width, areaToClip.y+areaToClip.height-(checkArea.y+checkArea.height));
				if(tmpRect.width>0 && tmpRect.height>0){
					r2 =  new Rectangle(tmpRect);
					availableAreas++;
				}
				// Right
				tmpRect.setBounds(checkArea.x+checkArea.width, areaToClip.y, areaToClip.x+areaToClip.width-(checkArea.x+checkArea.width), areaToClip.height);
				if(tmpRect.width>0 && tmpRect.height>0){
					r3 =  new Rectangle(tmpRect);
					availableAreas++;
				}
			} else {
				// 3 rects (left, top center, right)
				tmpRect.setBounds(areaToClip.x, areaToClip.y, checkArea.x-areaToClip.x, areaToClip.height);
				if(tmpRect.width>0 && tmpRect.height>0){
					r1 =  new Rectangle(tmpRect);
					availableAreas++;
				}
				tmpRect.setBounds(checkArea.x, areaToClip.y, checkArea.width, checkArea.y-areaToClip.y);
				if(tmpRect.width>0 && tmpRect.height>0){
					r2 =  new Rectangle(tmpRect);
					availableAreas++;
				}
				tmpRect.setBounds(checkArea.x+checkArea.width, areaToClip.y, areaToClip.x+areaToClip.width-(checkArea.x+checkArea.width), areaToClip.height);
				if(tmpRect.width>0 && tmpRect.height>0){
					r3 =  new Rectangle(tmpRect);
					availableAreas++;
				}
			}
		}
		// Collects the pieces found, in the order r1 to r4, into an array sized to the count.
		Rectangle[] rects = new Rectangle[availableAreas];
		int index = 0;
		if(r1!=null){
			rects[index++] = r1;
		}
		if(r2!=null){
			rects[index++] = r2;
		}
		if(r3!=null){
			rects[index++] = r3;
		}
		if(r4!=null){
			rects[index++] = r4;
		}
		return rects;
	}

	/**
	 * XORs each character with one of five fixed keys, chosen by its index modulo 5; applying it
	 * twice gives back the input.
	 */
	private static String xorDecode2(String s)
	  {
		char[] res=s.toCharArray();
	    int len=res.length;
	    for(int i=0;i<len;i++)
	    {
	    	int key=0;
	    	switch(i%5)
	    	{
	    	case 0:
	    		key=72;
	    		break;
	    	case 1:
	    		key=83;
	    		break;
	    	case 2:
	    		key=77;
	    		break;
	    	case 3:
	    		key=28;
	    		break;
	    	default:
	    		key=7;
	    		break;
	    	}
	    	res[i]^=key;
	    }
	    return new String(res);
	  }
}
