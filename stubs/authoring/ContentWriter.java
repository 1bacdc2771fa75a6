/*
 * Stand-in for the authoring tool: writes content files (shared/content-format.md) and zip
 * archives, plain or scrambled. Like the tool it stands in for, it exports tryout content
 * (licence type 3, tryout set, nothing bypassed) unless a field says otherwise.
 */
package authoring;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ContentWriter {

    public String buildId = "";
    public boolean tryout = true;
    public boolean showNoWdLogo = false;
    public int licenceType = 3;
    public boolean bypassSleep = false;
    /** Resource names queued for background loading. */
    public final List<String> queued = new ArrayList<>();

    private final List<Wob> wobs = new ArrayList<>();

    /** One wob of the content; the first one made is the main scene. */
    public final class Wob {
        public final int index;
        final String className;
        public String name = "";
        boolean hasArea;
        int x, y, width, height;
        public float opacity = 100;
        public boolean visible = true;
        /** 0 places the centre. */
        public int fixPoint = 1;
        final ByteArrayOutputStream refs = new ByteArrayOutputStream();
        int refCount;
        final ByteArrayOutputStream wires = new ByteArrayOutputStream();
        int wireCount;
        /** What the wob's readData reads. */
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final List<Wob> children = new ArrayList<>();

        Wob(String className) {
            this.className = className;
            this.index = wobs.size();
            wobs.add(this);
        }

        public Wob area(int x, int y, int width, int height) {
            hasArea = true;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Wob add(Wob child) {
            children.add(child);
            return this;
        }

        /** A reference, under the id, to another wob, such as a scene whose picture this wob shows. */
        public Wob ref(int id, Wob target) {
            final DataOutputStream out = new DataOutputStream(refs);
            try {
                out.writeShort(id);
                out.writeShort(target.index);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            refCount++;
            return this;
        }

        /** A wire from this wob's out-port to the target's in-port. */
        public Wob wire(int outPort, Wob target, int inPort) {
            return wire(outPort, target, inPort, null);
        }

        /**
         * A wire that carries a constant: a Double, Boolean, String, Integer (colour) or
         * double[2] (a 2D number).
         */
        public Wob wire(int outPort, Wob target, int inPort, Object constant) {
            final DataOutputStream out = new DataOutputStream(wires);
            try {
                out.writeShort(outPort);
                out.writeShort(target.index);
                out.writeShort(inPort);
                out.writeBoolean(constant != null);
                if (constant instanceof Double) {
                    out.writeByte(0);
                    out.writeDouble((Double) constant);
                } else if (constant instanceof Boolean) {
                    out.writeByte(1);
                    out.writeBoolean((Boolean) constant);
                } else if (constant instanceof String) {
                    out.writeByte(2);
                    out.writeUTF((String) constant);
                } else if (constant instanceof Integer) {
                    out.writeByte(3);
                    out.writeInt((Integer) constant);
                } else if (constant != null) {
                    out.writeByte(4);
                    out.writeDouble(((double[]) constant)[0]);
                    out.writeDouble(((double[]) constant)[1]);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            wireCount++;
            return this;
        }

        void write(DataOutputStream out) throws IOException {
            out.writeUTF(name);
            out.writeFloat(0); // no resource aliases
            out.writeBoolean(hasArea);
            if (hasArea) {
                out.writeShort(x);
                out.writeShort(y);
                out.writeShort(width);
                out.writeShort(height);
                out.writeFloat(opacity);
                out.writeBoolean(visible);
                out.writeBoolean(false); // no stamp
                out.writeShort(fixPoint);
                out.writeShort(14); // the default cursor
            }
            out.writeShort(refCount);
            out.write(refs.toByteArray());
            out.writeShort(wireCount);
            out.write(wires.toByteArray());
            out.write(data.toByteArray());
            out.writeShort(children.size());
            for (Wob child : children) {
                out.writeShort(child.index);
                child.write(out);
            }
        }
    }

    /** A wob of any class, whose data is written to its data stream. */
    public Wob wob(String className) {
        return new Wob(className);
    }

    /** A scene; renderMode 0 is buffered, 1 is drawn into the parent scene. */
    public Wob scene(int width, int height, int rgb, int renderMode, boolean notifyOnPresent) {
        final Wob w = new Wob("wobs.scene.player.SceneWob");
        final DataOutputStream d = new DataOutputStream(w.data);
        try {
            d.writeBoolean(notifyOnPresent);
            d.writeShort(width);
            d.writeShort(height);
            d.writeInt(rgb);
            d.writeShort(renderMode);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return w;
    }

    public Wob number(double value, boolean sendOnStart) {
        return data("wobs.number.player.NumberWob", value, sendOnStart);
    }

    public Wob text(String value, boolean sendOnStart) {
        return data("wobs.text.player.TextWob", value, sendOnStart);
    }

    public Wob bool(boolean value, boolean sendOnStart) {
        return data("wobs.bool.player.BoolWob", value, sendOnStart);
    }

    public Wob color(int rgb, boolean sendOnStart) {
        return data("wobs.color.player.ColorWob", rgb, sendOnStart);
    }

    public Wob number2D(double x, double y, boolean sendOnStart) {
        return data("wobs.number2d.player.Number2DWob", new double[] { x, y }, sendOnStart);
    }

    public Wob folder() {
        return new Wob("wobs.folder.player.FolderWob");
    }

    private Wob data(String className, Object value, boolean sendOnStart) {
        final Wob w = new Wob(className);
        final DataOutputStream d = new DataOutputStream(w.data);
        try {
            if (value instanceof Double) {
                d.writeDouble((Double) value);
            } else if (value instanceof String) {
                d.writeUTF((String) value);
            } else if (value instanceof Boolean) {
                d.writeBoolean((Boolean) value);
            } else if (value instanceof Integer) {
                d.writeInt((Integer) value);
            } else {
                d.writeDouble(((double[]) value)[0]);
                d.writeDouble(((double[]) value)[1]);
            }
            d.writeBoolean(sendOnStart);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return w;
    }

    /** The content file; wob 0, the main scene, holds all the others. */
    public byte[] toBytes() {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF("content written by the authoring stand-in");
            out.writeUTF(buildId);
            out.writeBoolean(tryout);
            out.writeBoolean(showNoWdLogo);
            out.writeByte(licenceType);
            out.writeShort(queued.size());
            for (String name : queued) {
                out.writeUTF(name);
            }
            out.writeLong(20); // frame duration in ms
            out.writeInt(wobs.size());
            for (Wob w : wobs) {
                out.writeUTF(w.className);
            }
            wobs.get(0).write(out);
            if (tryout) {
                out.writeBoolean(bypassSleep);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** A zip archive of the entries; a scrambled one has every byte XORed with 0xAA. */
    public static byte[] zip(Map<String, byte[]> entries, boolean scrambled) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final byte[] data = bytes.toByteArray();
        if (scrambled) {
            for (int i = 0; i < data.length; i++) {
                data[i] ^= 0xAA;
            }
        }
        return data;
    }
}
