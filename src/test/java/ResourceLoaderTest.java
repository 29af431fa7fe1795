/*
 * Tests ResourceLoader on the shipped resources under JUnit, using a MicroEmulator J2SE device
 * that is installed once so Image.createImage works outside a phone. Every test starts from a
 * fresh ResourceLoader.load(), just as the program does. Most checks identify which entry came
 * back from its PNG width, which is the entry index plus 1, and ids with OWN_FILE set address
 * entries kept in their own files. A second copy of ResourceLoader, defined by
 * ShortReadClassLoader with its own static state, checks that loading still returns whole entries
 * when streams hand back fewer bytes than requested.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/**
 * Tests of {@link ResourceLoader} on the shipped resources, as the program
 * calls it: {@link ResourceLoader#load()} first.
 */

public class ResourceLoaderTest {

    /** Marks a resource id as an entry kept in its own file. */
    private static final int OWN_FILE = 0x80000000;

    /**
     * Sets up a MicroEmulator device, which Image.createImage needs.
     */
    @BeforeClass
    public static void setUpDevice() {
        // Only the display and the font manager are real objects in this context; the other
        // methods return null or false, because none of them is called when decoding images
        // without a window.
        J2SEDevice device = new J2SEDevice();
        device.init(new EmulatorContext() {
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return null;
            }

            public InputMethod getDeviceInputMethod() {
                return null;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return null;
            }

            public boolean platformRequest(String url) {
                return false;
            }
        });
        // The device is registered statically, so a single setup serves every test in the class.
        DeviceFactory.setDevice(device);
    } // setUpDevice

    @Before
    public void setUp() {
        // Reloading before each test resets the shared static state, such as
        // AppConfig.defaultLocale, that earlier tests may have changed.
        ResourceLoader.load();
    } // setUp

    /** Width in the header of a PNG, which is entry index + 1 for the shipped images. */
    private static int pngWidth(byte[] png) {
        // The width is the big-endian int at bytes 16 to 19: an 8-byte signature, a 4-byte IHDR
        // length and the 4-byte chunk type come first. Masking with 0xff stops sign extension, so
        // the bytes 00 00 00 4d give 77.
        return (png[16] & 0xff) << 24 | (png[17] & 0xff) << 16 | (png[18] & 0xff) << 8 | (png[19] & 0xff);
    } // pngWidth

    /**
     * Defines its own copy of ResourceLoader, whose resource streams give at
     * most 64 bytes a read, as a stream is free to do.
     */
    private static class ShortReadClassLoader extends ClassLoader {

        ShortReadClassLoader() {
            super(ResourceLoaderTest.class.getClassLoader());
        }

        /**
         * Only ResourceLoader is redefined; every other class, including AppConfig, comes from the
         * parent, so both copies share the parent's AppConfig statics.
         */
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.equals("ResourceLoader"))
                return super.loadClass(name, resolve);
            // Returns a copy that is already defined, because calling defineClass twice for the
            // same name throws LinkageError.
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    // Paths.get on the resource URL works only when the class is a plain file, not
                    // inside a jar; any failure is rethrown as ClassNotFoundException with its
                    // cause.
                    byte[] b = Files.readAllBytes(Paths.get(getParent().getResource(name + ".class").toURI()));
                    c = defineClass(name, b, 0, b.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            return c;
        } // loadClass

        /**
         * Resources found through this loader come back wrapped, and a missing resource still
         * yields null, as from the parent.
         */
        public InputStream getResourceAsStream(String name) {
            InputStream in = getParent().getResourceAsStream(name);
            return in == null ? null : new FilterInputStream(in) {
                public int read(byte[] b, int off, int len) throws IOException {
                    // Caps each bulk read at 64 bytes, so a request for 1000 bytes returns at most
                    // 64, while single-byte reads pass through unchanged.
                    return super.read(b, off, Math.min(len, 64));
                }
            };
        } // getResourceAsStream
    } // ShortReadClassLoader

    /**
     * readFully loops until size bytes arrive and throws EOFException if the stream ends sooner,
     * which fails the test.
     */
    private static byte[] readAll(DataInputStream in, int size) throws Exception {
        byte[] b = new byte[size];
        in.readFully(b);
        in.close();
        return b;
    } // readAll

    @Test
    public void loadReadsSettingsTableCachesAndDefaultLocale() {
        assertEquals("0", AppConfig.defaultLocale);
        // assertSame proves the object is cached by identity, not merely rebuilt as an equal one.
        assertSame(ResourceLoader.getImage(3), ResourceLoader.getImage(3));
        assertSame(ResourceLoader.loadBytes(80), ResourceLoader.loadBytes(80));
        assertSame(ResourceLoader.loadBytes(85 | OWN_FILE), ResourceLoader.loadBytes(85 | OWN_FILE));
        assertEquals("English 0", ResourceLoader.getString(0));
    } // loadReadsSettingsTableCachesAndDefaultLocale

    @Test
    public void resourceBytesOfPackOwnFileAndLongLivedEntries() throws Exception {
        // Entry 5 is a PNG of width 6, and its getSize and openStream bytes must match what
        // loadBytes returns.
        byte[] pack = ResourceLoader.loadBytes(5);
        assertEquals(6, pngWidth(pack));
        assertEquals(pack.length, ResourceLoader.getSize(5));
        assertArrayEquals(pack, readAll(ResourceLoader.openStream(5), pack.length));

        byte[] own = ResourceLoader.loadBytes(76 | OWN_FILE);
        assertEquals(77, pngWidth(own));
        assertEquals(own.length, ResourceLoader.getSize(76 | OWN_FILE));
        assertArrayEquals(own, readAll(ResourceLoader.openStream(76 | OWN_FILE), own.length));

        // Entry 77 holds the plain ASCII text "block77", 7 bytes, rather than an image.
        assertEquals("block77", new String(ResourceLoader.loadBytes(77), "US-ASCII"));
        assertEquals(7, ResourceLoader.getSize(77));
        assertEquals("block77", new String(readAll(ResourceLoader.openStream(77), 7), "US-ASCII"));
        assertEquals("block85", new String(ResourceLoader.loadBytes(85 | OWN_FILE), "US-ASCII"));

        // The copy's statics start empty, so its own load() must run through reflection before
        // loadBytes, and the result must equal what the normal copy read.
        Class<?> shortReads = new ShortReadClassLoader().loadClass("ResourceLoader");
        shortReads.getMethod("load").invoke(null);
        assertArrayEquals(pack, (byte[]) shortReads.getMethod("loadBytes", int.class).invoke(null, 5));
        assertArrayEquals(own, (byte[]) shortReads.getMethod("loadBytes", int.class).invoke(null, 76 | OWN_FILE));
    } // resourceBytesOfPackOwnFileAndLongLivedEntries

    @Test
    public void imagesFromPackAndOwnFile() {
        Image pack = ResourceLoader.getImage(40);
        assertEquals(41, pack.getWidth());
        assertEquals(1, pack.getHeight());
        assertEquals(77, ResourceLoader.getImage(76 | OWN_FILE).getWidth());
        // -1 is not an entry, and the loader returns null rather than throwing.
        assertNull(ResourceLoader.getImage(-1));
    } // imagesFromPackAndOwnFile

    @Test
    public void localeNamesAndCodes() {
        assertArrayEquals(new String[] { "English", "Deutsch" }, ResourceLoader.loadLocaleNames());
        assertArrayEquals(new String[] { "en", "de" }, ResourceLoader.getLocaleCodes());
    } // localeNamesAndCodes

    @Test
    public void phoneLocaleFoundByLanguage() {
        // The old value is saved so it can be restored afterwards; clearProperty is used when the
        // property was unset, because setProperty throws on a null value.
        String old = System.getProperty("microedition.locale");
        try {
            // Only the language part has to match, so "de-AT" finds "de" at index 1, while "fr" is
            // not shipped and gives -1.
            System.setProperty("microedition.locale", "de-AT");
            assertEquals(1, ResourceLoader.findLocaleIndex());
            System.setProperty("microedition.locale", "fr-FR");
            assertEquals(-1, ResourceLoader.findLocaleIndex());
        } finally {
            if (old == null)
                System.clearProperty("microedition.locale");
            else
                System.setProperty("microedition.locale", old);
        }
    } // phoneLocaleFoundByLanguage

    @Test
    public void switchingLocaleAndMissingLocaleFile() {
        ResourceLoader.loadLocale(1);
        assertEquals("Deutsch 0", ResourceLoader.getString(0));
        // There is no locale file 9, yet getString still returns the German string, so a failed
        // switch keeps the previously loaded locale.
        ResourceLoader.loadLocale(9);
        assertEquals("Deutsch 193", ResourceLoader.getString(193));
    } // switchingLocaleAndMissingLocaleFile

    @Test
    public void stringsWithOneAndSeveralArguments() {
        assertEquals("English 7", ResourceLoader.getString(7));
        // The arguments are appended in order after the string, each preceded by a space.
        assertEquals("English 1 x", ResourceLoader.getFormattedString(1, new String[] { "x" }));
        assertEquals("English 2 x y", ResourceLoader.getFormattedString(2, new String[] { "x", "y" }));
    } // stringsWithOneAndSeveralArguments

    @Test
    public void readsAfterCloseReopenTheirFiles() throws Exception {
        ResourceLoader.loadBytes(10);
        ResourceLoader.close();
        // Reads after close() still succeed, for both images and strings.
        assertEquals(21, pngWidth(ResourceLoader.loadBytes(20)));
        assertEquals("English 3", ResourceLoader.getString(3));
    } // readsAfterCloseReopenTheirFiles

    @Test
    public void settingsGiveTheDefaultLocaleNumber() {
        // The shipped "0" and a null both read as 0; this test leaves defaultLocale null, and the
        // next test's setUp load restores it.
        assertEquals(0, AppConfig.getInt(2));
        AppConfig.defaultLocale = "1";
        assertEquals(1, AppConfig.getInt(2));
        AppConfig.defaultLocale = null;
        assertEquals(0, AppConfig.getInt(2));
    } // settingsGiveTheDefaultLocaleNumber

    @Test
    public void sizeStepsOverOwnFileSlotsAndEndsOnThePackLength() throws Exception {
        // Entry 75 sits just before own-file slot 76, so its computed size must stop at its own
        // end and must not run into what follows.
        byte[] beforeOwnFile = ResourceLoader.loadBytes(75);
        assertEquals(76, pngWidth(beforeOwnFile));
        // A whole PNG ends with the CRC of its IEND chunk, ae 42 60 82.
        assertEquals((byte) 0x82, beforeOwnFile[beforeOwnFile.length - 1]);
        assertEquals((byte) 0x60, beforeOwnFile[beforeOwnFile.length - 2]);
        assertEquals(beforeOwnFile.length, ResourceLoader.getSize(75));
        // Slot 85 is an own-file entry, so the size of entry 84 has to come from the pack length,
        // which here is 7 bytes.
        assertEquals(7, ResourceLoader.getSize(84));
        assertEquals("block84", new String(ResourceLoader.loadBytes(84), "US-ASCII"));
    } // sizeStepsOverOwnFileSlotsAndEndsOnThePackLength

    @Test
    public void packEntriesReadForwardAndBackward() {
        // Reads entry 10, skips ahead to 30, reads 30 again, then goes back to 5, checking each
        // result by its width.
        assertEquals(11, pngWidth(ResourceLoader.loadBytes(10)));
        assertEquals(31, pngWidth(ResourceLoader.loadBytes(30)));
        assertEquals(31, pngWidth(ResourceLoader.loadBytes(30)));
        assertEquals(6, pngWidth(ResourceLoader.loadBytes(5)));
    } // packEntriesReadForwardAndBackward
} // ResourceLoaderTest
