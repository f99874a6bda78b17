/*
 * A profile's name, verified flag, photo URL, bio and location; FilterState matches banned items
 * through getName.
 */
package app.model;

import java.io.Serializable;

public class Profile extends BaseModel implements Serializable {
    public String name;
    public boolean verified;
    public String photoUrl;
    public String bio;
    public String location;
    public String getName() {
        return name;
    }
}
