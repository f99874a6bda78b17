/*
 * A text entry with an id, a creation Timestamp and a linked User profile.
 */
package app.model;

import java.io.Serializable;
import java.sql.Timestamp;

public class TimedRecord extends BaseModel implements Serializable {
    public Long recordId;
    public String text;
    public Timestamp createdAt;
    public User profile;
}
