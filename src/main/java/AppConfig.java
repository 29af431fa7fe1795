/**
 * Static class holding the runtime configuration values read by
 * {@link ResourceLoader} from the "p" resource, one field per record tag.
 */

public final class AppConfig {

    /** String setting stored under tag 1. */
    public static String configString1;

    /** String setting stored under tag 2; as a number, the default locale file. */
    public static String defaultLocale;

    /** Flag setting stored under tag 3. */
    public static boolean configFlag3;

    /** String setting stored under tag 4. */
    public static String configString4;

    /** String setting stored under tag 5. */
    public static String configString5;

    /** Flag setting stored under tag 6. */
    public static boolean configFlag6;

    /** String setting stored under tag 7. */
    public static String configString7;

    /** String setting stored under tag 8. */
    public static String configString8;

    // Make constructor private to prevent instances
    private AppConfig() {
        // Private constructor so this class cannot be instantiated
    }

    /**
     * Returns the string setting stored under the specified tag as a number.
     * 
     * @param tag
     *            the record tag of a string setting
     * @return the stored number, or 0 if no number is stored under the tag
     */
    public static final int getInt(int tag) {
        // Stays null for the flag tags 3 and 6 and for any tag that no case matches, because the
        // switch has no default.
        String value = null;
        // 0 is also the fallback when parsing fails, so a stored "0" and a missing or non-numeric
        // value look the same to callers; for example, "1" gives 1 and "x" gives 0.
        int result = 0;
        switch (tag) {
        case 0x01:
            value = configString1;
            break;
        case 0x02:
            value = defaultLocale;
            break;
        case 0x04:
            value = configString4;
            break;
        case 0x05:
            value = configString5;
            break;
        case 0x07:
            value = configString7;
            break;
        case 0x08:
            value = configString8;
            break;
        } // switch
        // Integer.parseInt takes only a plain decimal, so text such as " 1" or "2147483648", which
        // is out of int range, also lands in the catch.
        try {
            // A missing value gives a NumberFormatException too, so it reads as 0.
            result = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // No number is stored under the tag
        }
        // A caller cannot tell a stored 0 from a failed parse, so only settings whose valid values
        // exclude 0, or treat it as the default, can rely on this.
        return result;
    } // getInt
} // AppConfig
