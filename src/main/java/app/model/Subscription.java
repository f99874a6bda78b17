/*
 * Holds a User in plan and an expiry Timestamp.
 */
package app.model;

import java.io.Serializable;
import java.sql.Timestamp;

public class Subscription extends BaseModel implements Serializable {

    public User plan;

    public Timestamp expiresAt;
}
