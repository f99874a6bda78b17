package app.security;

import app.config.AppSettings;

/**
 * Key of the stream names a viewer asks for. It is the key the broadcaster's own stream name is
 * encrypted with, so the viewer's name and the published name are the same stream.
 */
public class StreamKeys {
    public static String key = AppSettings.tag;
}
