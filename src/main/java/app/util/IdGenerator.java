package app.util;

/**
 * Ids for items made on this device: the current time in ms, raised by one when it would repeat,
 * so ids keep increasing.
 */
public class IdGenerator {

    public static long lastId = 0;

    public static synchronized Long nextId() {
        lastId = Math.max(System.currentTimeMillis(), lastId + 1);
        return lastId;
    }
}
