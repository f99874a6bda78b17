/*
 * Detail fields of one profile: bio text, gender, religion, hobby, job, school, created and
 * updated longs, age and height, and an enabled flag. Each setter only assigns its field, with no
 * check or conversion.
 */
package app.model;

import java.io.Serializable;

public class ProfileDetails extends BaseModel implements Serializable {

    public String bioText;
    public String gender;
    public String religion;
    public String hobby;
    public String job;
    public String school;

    public Long created;
    public Long updated;

    public Long ageValue;
    public Long heightValue;

    public boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public void setHobby(String hobby) {
        this.hobby = hobby;
    }

    /**
     * Writes heightValue. Likewise, setAge writes ageValue and setBio writes bioText, so code that
     * sets fields directly must use the field names.
     */
    public void setHeight(Long height) {
        this.heightValue = height;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public void setBio(String bioText) {
        this.bioText = bioText;
    }

    public void setUpdated(Long updated) {
        this.updated = updated;
    }

    public void setAge(Long age) {
        this.ageValue = age;
    }

    public void setReligion(String religion) {
        this.religion = religion;
    }
}
