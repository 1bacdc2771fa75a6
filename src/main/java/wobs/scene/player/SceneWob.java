/*
 * Only forwards its constructors to SceneWobBase, passing the core and image on unchanged.
 */
package wobs.scene.player;

import com.galnotec.player.Core;
import com.galnotec.player.SceneWobBase;
import com.galnotec.player.WfImage;

public class SceneWob extends SceneWobBase{
	public SceneWob(){}

	public SceneWob(Core core, WfImage image){
		super(core, image);
	}
}
