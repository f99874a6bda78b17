/*
 * Pairs a reference id with a User.
 */
package app.model;

import java.io.Serializable;

public class Reference extends BaseModel implements Serializable {

    public Long refId;
    public User refUser;

}
