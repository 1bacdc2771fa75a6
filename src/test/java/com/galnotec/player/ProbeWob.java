package com.galnotec.player;

import java.awt.Event;
import java.awt.event.MouseEvent;
import java.util.Vector;

import wobs.folder.player.FolderWob;

/**
 * A wob for tests: it can take the focus, listens for player events and for system
 * events 2 (destroy) and 3 (key), and keeps what reaches it. Like a faulty wob, it throws
 * when a mouse button is pressed on it.
 */
public class ProbeWob extends FolderWob {

    /** The PlayerEvents and system Events that reached it. */
    final Vector received = new Vector();

    boolean ancestorDeactivated;

    /** The first PlayerEvent or system Event with the id that reached it, or null. */
    Object first(int id) {
        for (Object o : received) {
            if (o instanceof PlayerEvent ? ((PlayerEvent) o).getID() == id : ((Event) o).id == id) {
                return o;
            }
        }
        return null;
    }

    public void init() {
        enableEvents(PlayerEvent.PLAYER_EVENT_MASK);
        _enableSysEv(2);
        _enableSysEv(3);
    }

    public boolean isFocusable() {
        return true;
    }

    public void _ancestorDeactivated() {
        ancestorDeactivated = true;
        super._ancestorDeactivated();
    }

    protected void processPlayerEvent(PlayerEvent pe) {
        if (pe.getID() != PlayerEvent.FRAME_EVENT) {
            received.addElement(pe);
        }
    }

    protected void processMouseEvent(MouseEvent me) {
        if (me.getID() == MouseEvent.MOUSE_PRESSED) {
            throw new IllegalStateException("a press on the probe");
        }
    }

    public void _handleSysEv(Event e) {
        received.addElement(e);
    }
}
