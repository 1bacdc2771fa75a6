/*
 * Adds nothing to Wob; its constructor only calls the superclass constructor.
 */
package wobs.folder.player;

import com.galnotec.player.Wob;

public class FolderWob extends Wob {

	public FolderWob() {
		super();
	}

}
