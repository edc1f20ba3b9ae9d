/*
 * Holds the library version constants; VERSION joins MAJOR, MINOR and COMMIT with dots.
 */
package jp.co.obbetec.konnect;

class KONNECTVersion {

    public static final int MAJOR = 1;
    public static final int MINOR = 1;
    public static final String COMMIT = "283.621c386";
    public static final String VERSION = MAJOR + "." + MINOR + "." + COMMIT;

    private KONNECTVersion() {}

}
