import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Static class for loading resources stored in the JAR file as read-only byte
 * streams.
 */

public final class ResourceLoader {

    /** Index of the string the locale stream is positioned at; -2 means invalid. */
    private static int lastStringIndex = -2;

    /** Resource file offset table. */
    private static int[] offsets;

    /** Locale file offset table. */
    private static int[] stringOffsets;

    /** Current open resource stream. */
    private static DataInputStream stream;

    /** Current resource stream position; -2 means invalid. */
    private static int streamPos = -2;

    /** Name of resource being read from. */
    private static String resourceName;

    /** Current open locale stream. */
    private static DataInputStream localeStream;

    /** Short-lived cache of loaded images. */
    private static Image[] images;

    /** Short-lived cache of loaded strings. */
    private static String[] strings;

    /** Long-lived cache of loaded raw resources. */
    private static byte[][] rawEntries;

    private static String[] localeNames;

    private static String[] localeCodes;

    /**
     * Number of the "l" file whose strings are currently loaded.
     */
    private static int localeIndex = 0;

    private static ResourceLoader instance;

    // Make constructor private to prevent instances
    private ResourceLoader() {
        // Private constructor so this class cannot be instantiated
    }

    /**
     * Instantiates the configured default locale and prepares this class for
     * loading resources.
     */
    public static final void load() {
        if (instance == null) {
            // The instance exists only to give getClass() for resource lookups, so load() must run
            // before any other loading method.
            instance = new ResourceLoader();
        }
        try {
            // Load additional runtime configuration values from the "p" resource
            loadConfig();

            int resourceId;

            resourceName = "r0";

            // Open resource file and load the resources
            InputStream resPak = instance.getClass().getResourceAsStream(resourceName);
            stream = new DataInputStream(resPak);
            offsets = new int[87];
            for (int i = 0; i < offsets.length; i++)
                offsets[i] = stream.readInt();
            // The table holds 87 four-byte ints, so the stream is now at byte 348 of "r0".
            streamPos = offsets.length * 4;
            int fileIndex = 0;

            // Load and cache images
            images = new Image[77];
            for (int i = 0; i < 77; i++) {
                if (offsets[i] >= 0) {
                    // An offset of 0 marks the first entry of the next pack file, so the pack
                    // number advances before this entry's id is built.
                    if (offsets[i] == 0)
                        fileIndex++;
                    // Resource ids pack the entry index into the low 15 bits and the pack number
                    // from bit 16 up, so entry 5 in pack 2 becomes 5 | 2 << 16 = 0x20005.
                    resourceId = i | fileIndex << 16;
                    images[i] = getImage(resourceId);
                }
            }
            // This is allocated before the raw-entry loop, because loadBytes reads the cache slot
            // before loading.
            rawEntries = new byte[9][];

            // Load and cache long-lived data blocks in separate pack files
            for (int i = 77; i < 86; i++) {
                if (offsets[i] >= 0) {
                    if (offsets[i] == 0)
                        fileIndex++;
                    resourceId = i | fileIndex << 16;
                    rawEntries[i - 77] = loadBytes(resourceId);
                }
            }

            // Load extra-resource entries
            for (int i = 0; i < 77; i++) {
                if (offsets[i] < 0) {
                    // The sign bit marks an entry kept in its own file, named by its decimal index
                    // (entry 12 is read from "12"). These entries are loaded after all pack
                    // entries so that the shared pack stream is not closed and reopened between
                    // ascending reads.
                    resourceId = i | 0x80000000;
                    images[i] = getImage(resourceId);
                }
            }
            for (int i = 77; i < 86; i++) {
                if (offsets[i] < 0) {
                    resourceId = i | 0x80000000;
                    rawEntries[i - 77] = loadBytes(resourceId);
                }
            }

            // Prepare locale loading
            lastStringIndex = -2;
            strings = new String[194];
            stringOffsets = new int[194];
            loadLocale(AppConfig.getInt(2));
        } catch (Exception e1) {
            // Ignored
        } // catch Exception
    } // load

    /**
     * Returns a byte array containing a resource of any kind.
     * 
     * @param resourceId
     *            the identifier of the resource to load
     * @return a byte array containing the requested resource, or null if the
     *         resource does not exist
     */
    public static final byte[] loadBytes(int resourceId) {
        DataInputStream in = null;
        byte[] b = null;
        if (resourceId != -1) {
            if ((resourceId & 0x7fff) >= 77)
                b = rawEntries[(resourceId & 0x7fff) - 77];
            if (b == null) {
                try {
                    int pack = (resourceId & 0x7fffffff) >> 16;
                    // The open pack stream is reused only when it is the same pack, the target
                    // lies at or ahead of the current position, and the entry is not a separate
                    // file. A backward seek would need a reopen, so the stream is closed and
                    // reopened instead.
                    if (streamPos != -2
                            && offsets[resourceId & 0x7fff] >= streamPos
                            && resourceName.equals("r" + pack)
                            && ((resourceId & 0x80000000) == 0)) {
                        stream.skipBytes(offsets[resourceId & 0x7fff]
                                - streamPos);
                        in = stream;
                    } else {
                        if (stream != null) {
                            stream.close();
                            stream = null;
                        }
                        resourceName = "r" + pack;
                        in = openStream(resourceId);
                    } // if not stream
                    b = new byte[getSize(resourceId)];
                    in.readFully(b);
                    // The pack stream is kept open at the end of this entry, so the next entry in
                    // ascending order needs only a short skip. Separate files are closed and the
                    // cached position is invalidated.
                    if ((resourceId & 0x80000000) == 0) {
                        streamPos = offsets[resourceId & 0x7fff]
                                + b.length;
                        stream = in;
                    } else {
                        streamPos = -2;
                        in.close();
                    }
                } catch (Exception e) {
                    // Ignored
                }
            } // if (b == null)
        } // if (resourceId != -1)
        return b;
    } // loadBytes

    /**
     * Opens an input stream for reading a specified resource as raw bytes. The
     * stream must be closed manually.
     * 
     * @param resourceId
     *            the resource identifier
     * @return a DataInputStream for reading the resource, or null if the stream
     *         could not be opened
     */
    public static final DataInputStream openStream(int resourceId) {
        DataInputStream in = null;
        if (resourceId != -1) {
            try {
                if ((resourceId & 0x7fff) >= 77) {
                    int ri = (resourceId & 0x7fff) - 77;
                    if (rawEntries[ri] != null)
                        in = new DataInputStream(new ByteArrayInputStream(
                                rawEntries[ri]));
                } // if long-lived
                if (in == null) {
                    String res;
                    if ((resourceId & 0x80000000) != 0)
                        res = "" + (resourceId & 0x7fff);
                    else
                        res = "r" + ((resourceId & 0x7fffffff) >> 16);
                    InputStream resPak = instance.getClass().getResourceAsStream(res);
                    in = new DataInputStream(resPak);
                    if ((resourceId & 0x80000000) == 0)
                        in.skipBytes(offsets[resourceId & 0x7fff]);
                }
            } catch (Exception e) {
                // Ignored
            }
        } // if
        // The returned stream is separate from the cached one, so the cached position is
        // invalidated and the next loadBytes call reopens its pack.
        streamPos = -2;
        return in;
    } // openStream

    /**
     * Loads the specified resource as an image.
     * 
     * @param resourceId
     *            the identifier of the image resource to load
     * @return an Image object, or null if the resource does not exist
     */
    public static final Image getImage(int resourceId) {
        byte[] ib;
        Image img = null;
        if (resourceId != -1) {
            img = images[resourceId & 0x7fff];
            if (img == null) {
                ib = loadBytes(resourceId);
                try {
                    // A missing resource gives a null array. The resulting exception is caught and
                    // null is returned.
                    img = Image.createImage(ib, 0, ib.length);
                } catch (Exception e) {
                    // Ignores missing or corrupt image
                }
            } // if null
        } // if
        return img;
    } // getImage

    /**
     * Returns the size of the specified resource.
     * 
     * @param resourceId
     *            the identifier of the resource
     * @return the resource size, in bytes
     */
    public static final int getSize(int resourceId) {
        int size = 0;
        if (resourceId != -1) {
            int i = (resourceId & 0x7fff);
            if ((resourceId & 0x80000000) == 0) {
                int next;
                // Negative offsets belong to separate files, so they are stepped over to find the
                // next entry in the same pack. For example, offsets 100 and then 250 give 150
                // bytes.
                for (next = i + 1; offsets[next] < 0; next++)
                    ;
                if (next < 86 && offsets[next] > offsets[i])
                    size = offsets[next] - offsets[i];
                else
                    size = offsets[86 + ((resourceId & 0x7fffffff) >> 16)] - offsets[i];
            } else {
                // Separate-file entries store their size negated, so -512 means 512 bytes.
                size = -offsets[i];
            } // if ext
        } // if != -1
        return size;
    } // getSize

    /**
     * Closes the cached resource and locale streams.
     */
    public static final void close() {
        try {
            if (stream != null) {
                // Invalidating the positions forces the next read to reopen its file.
                streamPos = -2;
                stream.close();
                stream = null;
            } // if !null
            if (localeStream != null) {
                lastStringIndex = -2;
                localeStream.close();
                localeStream = null;
            } // if (localeStream != null)
        } catch (Exception e) {
            // Ignored
        } // catch Exception
    } // close

    /**
     * Loads the supported locale identifiers and corresponding names from the
     * locale files.
     */
    public static final String[] loadLocaleNames() {
        if (localeNames == null) {
            int i = 0;
            InputStream resPak;
            Vector vNames = new Vector();
            Vector vCodes = new Vector();
            try {
                // Locale files are numbered from "l0" and scanned until the first missing number.
                while ((resPak = instance.getClass().getResourceAsStream("l" + i)) != null) {
                    localeStream = new DataInputStream(resPak);
                    // Read locale identifier
                    vCodes.addElement(localeStream.readUTF());
                    // Read locale name
                    vNames.addElement(localeStream.readUTF());
                    localeStream.close();
                    localeStream = null;
                    i++;
                } // while
            } catch (IOException e) {
                // Ignored
            }
            localeNames = new String[vNames.size()];
            for (i = 0; i < localeNames.length; i++)
                localeNames[i] = (String) vNames.elementAt(i);
            localeCodes = new String[vCodes.size()];
            for (i = 0; i < localeCodes.length; i++) {
                // Keep only the first two characters of the identifier
                localeCodes[i] = ((String) vCodes.elementAt(i)).substring(0, 2);
            }
            // The locale stream field was reused above, so any cached string position no longer
            // holds.
            lastStringIndex = -2;
        } // if (localeNames == null)
        return localeNames;
    } // loadLocaleNames

    /**
     * Searches for a supported locale that matches the device's current locale.
     * 
     * @return the index of the matching locale in the lXX resource set, or -1 if
     *         none could be found
     */
    public static final int findLocaleIndex() {
        int i = -1;
        try {
            int fileIndex = 0;
            InputStream resPak;
            String loc = System.getProperty("microedition.locale");
            if (loc != null) {
                while ((resPak = instance.getClass().getResourceAsStream("l" + fileIndex)) != null) {
                    localeStream = new DataInputStream(resPak);
                    // Read locale identifier
                    String id = localeStream.readUTF();
                    localeStream.close();
                    localeStream = null;
                    // Only the first two characters, the language, are compared, so "en-US"
                    // matches an identifier starting with "en". The first match in file order
                    // wins.
                    if (id.substring(0, 2).equals(loc.substring(0, 2))) {
                        i = fileIndex;
                        break;
                    }
                    fileIndex++;
                } // while
            } // if
            lastStringIndex = -2;
        } catch (Exception e) {
            // Ignored
        }
        return i;
    } // findLocaleIndex

    /**
     * Loads the specified locale file.
     * 
     * @param index
     *            the index of the locale file, the number in its name
     */
    public static final void loadLocale(int index) {
        try {
            InputStream resPak;
            if ((resPak = instance.getClass().getResourceAsStream("l" + index)) == null)
                return;
            if (localeStream != null)
                localeStream.close();
            localeStream = new DataInputStream(resPak);
            // The identifier is written as a UTF string, so these 7 bytes cover its 2-byte length
            // and 5 bytes of text. The following readUTF skips the locale name.
            localeStream.skipBytes(7);
            localeStream.readUTF();
            for (int i = 0; i < stringOffsets.length; i++)
                stringOffsets[i] = localeStream.readInt();
            for (int i = 0; i < strings.length; i++)
                strings[i] = localeStream.readUTF();
            // The locale stream is left positioned after all strings, so the cached index is reset
            // to force a reopen on a lazy read.
            lastStringIndex = -2;
            // The locale index changes only after the whole file has been read without an
            // exception.
            localeIndex = index;
        } catch (Exception e) {
            // Ignored
        } // catch Exception
    } // loadLocale

    private static String replace(String src, String org, String repl) {
        String rs = src;
        int idx;
        // If the marker is absent, the source string is returned unchanged.
        if ((idx = src.indexOf(org)) >= 0) {
            StringBuffer sb = new StringBuffer(rs.substring(0, idx));
            sb.append(repl);
            sb.append(rs.substring(idx + org.length()));
            rs = sb.toString();
            sb = null;
        }
        return rs;
    }

    public static final synchronized String getString(int index) {
        return getFormattedString(index, null);
    } // getString

    public static final synchronized String getFormattedString(int index,
            String[] args) {
        String str = null;
        if (index != -1) {
            try {
                str = strings[index];
                if (str == null) {
                    // Strings are read in file order, so after reading one the stream sits at the
                    // start of the next. A forward request skips by the offset difference, and
                    // anything else reopens the locale file and skips from its start.
                    if (lastStringIndex != -2 && index >= lastStringIndex)
                        localeStream.skipBytes(stringOffsets[index]
                                - stringOffsets[lastStringIndex]);
                    else {
                        if (localeStream != null) {
                            localeStream.close();
                            localeStream = null;
                        } // if (localeStream != null)
                        InputStream resPak = instance.getClass().getResourceAsStream("l" + localeIndex);
                        localeStream = new DataInputStream(resPak);
                        localeStream.skipBytes(stringOffsets[index]);
                    } // if forward seek
                    str = localeStream.readUTF();
                    // The last string has no successor, so the position is marked invalid.
                    if (index < 193)
                        lastStringIndex = index + 1;
                    else
                        lastStringIndex = -2;
                    strings[index] = str;
                } // if in locale file
                if (args != null) {
                    // A single argument replaces "%U", while several replace "%0U", "%1U" and so
                    // on. Only the first occurrence of each marker is replaced.
                    if (args.length == 1) {
                        str = replace(str, "%U", args[0]);
                    } else {
                        for (int i = 0; i < args.length; i++) {
                            str = replace(str, "%" + i + "U", args[i]);
                        }
                    }
                } // if args != null
            } catch (Exception e) {
                // Ignored
            }
        }
        return str;
    } // getFormattedString

    public static final String[] getLocaleCodes() {
        if (localeCodes == null)
            loadLocaleNames();
        return localeCodes;
    } // getLocaleCodes

    private static void loadConfig() {
        InputStream resPak;
        if ((resPak = instance.getClass().getResourceAsStream("p")) != null) {
            DataInputStream in = new DataInputStream(resPak);
            try {
                while (true) {
                    // Each record is a tag byte followed by its value, and the loop ends at end of
                    // file. An unknown tag reads no value, so the byte after it is taken as the
                    // next tag.
                    switch (in.readByte()) {
                    case 0x01:
                        AppConfig.configString1 = in.readUTF();
                        break;
                    case 0x02:
                        AppConfig.defaultLocale = in.readUTF();
                        break;
                    case 0x03:
                        AppConfig.configFlag3 = in.readBoolean();
                        break;
                    case 0x04:
                        AppConfig.configString4 = in.readUTF();
                        break;
                    case 0x05:
                        AppConfig.configString5 = in.readUTF();
                        break;
                    case 0x06:
                        AppConfig.configFlag6 = in.readBoolean();
                        break;
                    case 0x07:
                        AppConfig.configString7 = in.readUTF();
                        break;
                    case 0x08:
                        AppConfig.configString8 = in.readUTF();
                        break;
                    }
                } // while
            } catch (EOFException e) {
                // Finished
            } catch (IOException e1) {
                // Ignored
            }
            try {
                in.close();
            } catch (IOException e) {
                // Ignored
            }
        } // if !null
    } // loadConfig
} // ResourceLoader
