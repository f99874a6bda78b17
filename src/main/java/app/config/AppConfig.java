package app.config;

/**
 * Key of the settings values kept encrypted in memory and in the cached server config.
 */
public class AppConfig {

    public static String settingsKey = "<SETTINGS_KEY>";
}
