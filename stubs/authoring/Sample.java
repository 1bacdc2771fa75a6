/*
 * Stand-in for the authoring tool's export of the sample presentation: writes sample.zip,
 * holding the content file, into the folder given (the one of stubs/sample/index.html).
 */
package authoring;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

public final class Sample {

    /** The name under which the player looks for its content file. */
    public static final String CONTENT = "content.wm";

    public static void main(String[] args) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(args[0], "sample.zip"))) {
            out.write(ContentWriter.zip(Collections.singletonMap(CONTENT, content().toBytes()), false));
        }
    }

    /**
     * A main scene with a coloured child scene that holds a smaller scene; the child moves
     * to a click on it, and starts where a 2D number sent on start puts it.
     */
    public static ContentWriter content() {
        final ContentWriter w = new ContentWriter();
        final ContentWriter.Wob main = w.scene(320, 240, 0x336699, 0, false);
        final ContentWriter.Wob child = w.scene(80, 60, 0xFFCC00, 0, false).area(0, 0, 80, 60);
        final ContentWriter.Wob inner = w.scene(16, 16, 0xCC3300, 0, false).area(4, 4, 16, 16);
        final ContentWriter.Wob start = w.number2D(100, 80, true);
        child.fixPoint = 0;
        child.wire(29107, child, 29004);
        start.wire(1, child, 29004);
        main.add(child).add(start);
        child.add(inner);
        return w;
    }
}
