package sa.belbezo.fleetix.maintenance;

/**
 * Build-time constants for the native app shell. BASE_URL is the server the
 * app talks to.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "sa.belbezo.fleetix.maintenance";
    public static final String BASE_URL = "https://rental.example";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.9";
    public static final int    VERSION_CODE = 10;
}
