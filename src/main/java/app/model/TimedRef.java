/*
 * Links a from id and a to id with a Timestamp and a target User.
 */
package app.model;

import java.io.Serializable;
import java.sql.Timestamp;

public class TimedRef extends BaseModel implements Serializable {
    public Long fromId;
    public Long toId;
    public Timestamp timestamp;
    public User target;
}
