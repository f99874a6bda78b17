/*
 * Holds a title, id bounds (limit, start, end), a session id and zone, a date range, notify, sound
 * and vibrate flags, an age range and retry counts. autoPlay and autoSave start true, and the
 * other flags start false.
 */
package app.model;

import java.io.Serializable;
import java.util.Date;

public class Group extends BaseModel implements Serializable {

    public String title;

    public Long limitId;
    public Long startId;
    public Long endId;

    public boolean autoSave;

    public boolean hidden;

    public boolean autoPlay;

    public Long sessionId;
    public String zone;

    public Date startDate;
    public Date endDate;

    public boolean notifyEnabled;
    public boolean soundEnabled;
    public boolean vibrateEnabled;

    public int minAge;
    public int maxAge;

    public int retryCount;
    public int maxRetries;

    public User locale;

    { // default values
        autoPlay = true;
        autoSave = true;
    }
}
