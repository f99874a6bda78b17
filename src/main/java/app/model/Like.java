/*
 * One like: its id, the liked User and a Timestamp.
 */
package app.model;

import java.io.Serializable;
import java.sql.Timestamp;

public class Like extends BaseModel implements Serializable {

    public Long likeId;
    public User likedUser;

    public Timestamp likedAt;
}
