/*
 * Runs every ResourceLoader entry point once when the MIDlet starts and prints each result to
 * standard output, as a quick look at the shipped resources. load() has to run before any other
 * loader call, and close() runs after the last read, just before notifyDestroyed ends the MIDlet.
 * Between them, loadLocale(1) switches the locale, so the second getString(0) reads from the newly
 * chosen locale.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Short MIDlet that sets the resource loader going and prints what each of its
 * calls gives for the shipped resources.
 */

public final class ExampleMIDlet extends MIDlet {

    /**
     * Loads the resources, calls each loader method once and prints the
     * results, then ends the MIDlet.
     */
    protected void startApp() {
        // Must come first, because the later calls read the settings, tables and locale that it
        // sets up.
        ResourceLoader.load();
        print("loadLocaleNames", ResourceLoader.loadLocaleNames());
        print("getLocaleCodes", ResourceLoader.getLocaleCodes());
        System.out.println("findLocaleIndex: " + ResourceLoader.findLocaleIndex());
        System.out.println("getString(0): " + ResourceLoader.getString(0));
        System.out.println("getFormattedString(1): "
                + ResourceLoader.getFormattedString(1, new String[] { "a" }));
        System.out.println("getFormattedString(2): "
                + ResourceLoader.getFormattedString(2, new String[] { "a", "b" }));
        // Relies on entry 0 existing, since the width and height are read without a null check.
        Image img = ResourceLoader.getImage(0);
        System.out.println("getImage(0): " + img.getWidth() + "x" + img.getHeight());
        // Setting the high bit addresses entry 76 as one kept in its own file, the same flag the
        // tests name OWN_FILE.
        img = ResourceLoader.getImage(76 | 0x80000000);
        System.out.println("getImage(76): " + img.getWidth() + "x" + img.getHeight());
        System.out.println("getSize(77): " + ResourceLoader.getSize(77));
        System.out.println("loadBytes(77): " + new String(ResourceLoader.loadBytes(77)));
        // openStream, readFully and close can throw, so any failure is printed instead of cutting
        // startApp short.
        try {
            DataInputStream in = ResourceLoader.openStream(0);
            byte[] b = new byte[4];
            in.readFully(b);
            in.close();
            // For a PNG stream, bytes 1 to 3 of the signature are the letters "PNG", so this shows
            // whether entry 0 starts as an image file should.
            System.out.println("openStream(0): " + (char) b[1] + (char) b[2] + (char) b[3]);
        } catch (Exception e) {
            System.out.println("openStream(0): " + e);
        }
        ResourceLoader.loadLocale(1);
        System.out.println("loadLocale(1), getString(0): " + ResourceLoader.getString(0));
        ResourceLoader.close();
        notifyDestroyed();
    } // startApp

    /**
     * Nothing to pause.
     */
    protected void pauseApp() {
    } // pauseApp

    /**
     * Nothing to release.
     * 
     * @param unconditional
     *            ignored
     */
    protected void destroyApp(boolean unconditional) {
    } // destroyApp

    /**
     * Writes the call name and then each value after a space, all on one line, so an empty array
     * prints just "name:".
     */
    private static void print(String call, String[] values) {
        StringBuffer sb = new StringBuffer(call);
        sb.append(':');
        for (int i = 0; i < values.length; i++)
            sb.append(' ').append(values[i]);
        System.out.println(sb.toString());
    } // print
} // ExampleMIDlet
