package app.support;

/**
 * Values sent with log-in and sign-up requests.
 */
public class LoginConstants {

    public static LoginConstants instance = new LoginConstants();

    /** Leads the app info (dbch header) so the server can tell the app's builds apart. */
    public String appInfoPrefix = "<APP_INFO_PREFIX>";
}
