/*
 * Reads entries of one resource archive from the jar's classpath. The archive name is a path
 * prefix, and each entry is the resource at that prefix plus the entry name. readBytes does all
 * the reading, and the other methods build on it: findEntry turns its result into 0 or -1,
 * getImage decodes it, and readText turns it into a string. Every failure is caught and becomes
 * null or "".
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A resource archive. The archive "/x.pak" is the folder of its entries in the jar: the entry
 * "/m8.png" is the resource "/x.pak/m8.png". A missing archive or entry gives null (images and
 * bytes) or "" (text), and nothing throws.
 */
public class PakArchive {
    private final String name;

    /** The flag is true at every caller. */
    public PakArchive(String name, boolean flag) {
        this.name = name;
    }

    /** 0 when the entry is present, -1 when it is absent. */
    public int findEntry(String entry) {
        // The whole entry is read only to test for it, so the cost grows with the entry's size.
        return readBytes(entry) == null ? -1 : 0;
    }

    public byte[] readBytes(String entry) {
        // A null entry counts as absent and is never passed on to getResourceAsStream.
        if (entry == null) {
            return null;
        }
        // The entry already starts with "/", so plain concatenation gives the full resource path.
        InputStream in = getClass().getResourceAsStream(name + entry);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // The entry is copied in 1024-byte chunks until read returns -1.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public Image getImage(String entry) {
        byte[] data = readBytes(entry);
        if (data == null) {
            return null;
        }
        try {
            // If the bytes are not an image the platform can decode, the result is null, the same
            // as for a missing entry.
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    public String readText(String entry) {
        byte[] data = readBytes(entry);
        if (data == null) {
            return "";
        }
        try {
            // "" stands for both a missing entry and one that can't be decoded, so callers can't
            // tell the two apart.
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
