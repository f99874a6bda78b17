/*
 * Search criteria: numeric age, height, last-seen and distance limits, religion, age group,
 * gender, country and city, a verified-only flag, two char sort settings and an enabled flag.
 */
package app.model;

import java.io.Serializable;

public class Filter extends BaseModel implements Serializable {

    public Long minAge;
    public Long maxAge;
    public Long minHeight;
    public Long lastSeen;
    public Long distance;
    public String religion;
    public Integer ageGroup;
    public String gender;
    public String country;
    public String city;
    public boolean verifiedOnly;

    public char sortOrder;
    public char sortField;

    public boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }
}
