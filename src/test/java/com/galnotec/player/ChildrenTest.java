/*
 * Checks getChild on a running presentation. A folder finds its own child and the scene it
 * references by name, and returns null for an unknown name. A folder that references another
 * folder does not find that folder.
 */
package com.galnotec.player;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import authoring.ContentWriter;

/** A wob's children by name, and the wob it references. */
public class ChildrenTest {

    @Test
    public void aWobFindsItsChildrenAndItsReferencedSceneByTheirNamesAndNothingElse() throws Exception {
        final ContentWriter w = new ContentWriter();
        final ContentWriter.Wob main = w.scene(320, 240, 0, 0, false);
        final ContentWriter.Wob scene = w.scene(10, 10, 0xFFCC00, 0, false).area(0, 0, 10, 10),
                child = w.folder(), showing = w.folder(), other = w.folder(), referencingAFolder = w.folder();
        scene.name = "scene";
        child.name = "child";
        other.name = "other";
        scene.add(w.scene(1, 1, 0, 0, false).area(0, 0, 1, 1));
        // showing holds child and references scene through ref 1. referencingAFolder references
        // the folder other in the same way.
        main.add(scene).add(showing.add(child).ref(1, scene)).add(referencingAFolder.add(w.folder()).ref(1, other))
                .add(other);
        final Player player = new Player(w).started();
        try {
            final Wob wob = player.core.wobs[showing.index];
            assertSame(player.core.wobs[child.index], wob.getChild("child"));
            assertSame(player.core.wobs[scene.index], wob.getChild("scene"));
            assertNull(wob.getChild("none"));
            assertNull(player.core.wobs[referencingAFolder.index].getChild("other"));
        }
        finally {
            player.close();
        }
    }
}
