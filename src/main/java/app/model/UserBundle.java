/*
 * Groups a ChatFlags, a User, an Account array and a FlagRecord.
 */
package app.model;

import java.io.Serializable;

public class UserBundle extends BaseModel implements Serializable {

    public ChatFlags settings;
    public User user;
    public Account[] filters;
    public FlagRecord profile;

}
