/*
 * Wraps a list of ProfileDetails; getProfiles returns that same list, not a copy.
 */
package app.model;

import java.io.Serializable;
import java.util.List;

public class ProfileList extends BaseModel implements Serializable {

    public List<ProfileDetails> profiles;

    public List<ProfileDetails> getProfiles() {
        return profiles;
    }
}
