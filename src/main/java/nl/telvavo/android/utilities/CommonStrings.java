/*
 * Holds public static constants (string keys, fixed labels and small integer codes) so other
 * classes share one definition instead of repeating literals.
 */
package nl.telvavo.android.utilities;

public class CommonStrings {


    public static final String SECRET = "12345";
    /**
     * Each of the four address keys equals its own constant name, which keeps every key distinct
     * from the others.
     */
    public static final String PROFILE_ADDRESS_STREET = "PROFILE_ADDRESS_STREET";
    public static final String PROFILE_ADDRESS_HOUSENUMBER = "PROFILE_ADDRESS_HOUSENUMBER";
    public static final String PROFILE_ADDRESS_ZIPCODE = "PROFILE_ADDRESS_ZIPCODE";
    public static final String PROFILE_ADDRESS_CITY = "PROFILE_ADDRESS_CITY";
    public static final int USER_ID_NONE = -1;
    public static final String EMAIL_ADDRESS = "E-mailadres";
    /**
     * Open and scan history types are the distinct codes 1 and 2.
     */
    public static final int PRODUCT_HISTORY_TYPE_OPEN = 1;
    public static final int PRODUCT_HISTORY_TYPE_SCAN = 2;
    public static final String EMPTY_STRING = "";
    public static final String NEED_TO_CHANGE_PASSWORD = "needToChangePassword";
    public static final String RETAIL_VERSION_PREFIX = "winkelversie-";
    public static final String PLUX_RETAIL_VERSION = "PLUX-RETAIL-VERSION";
}
