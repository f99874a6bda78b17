/*
 * Profile model with identity and descriptive text, dates, photos, body and location data,
 * counters, a balance and status flags. The Boolean flags start false except active, which starts
 * true. favouriteIds starts as an empty list, and the other fields stay null until set. The linked
 * User account is set through setAccount.
 */
package app.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserProfile extends BaseModel implements Serializable {
    public Long profileId;
    public String nickname;
    public String firstName;
    public String lastName;
    public String about;
    public String aboutText;
    public String headline;
    public Date birthDate;
    public List<ValueHolder> photos;
    public User account;
    public Date lastSeen;
    public Timestamp updatedAt;
    public List<ValueHolder> extraFields;
    public Integer age;
    public Integer heightCm;
    public Integer weightKg;
    public BigDecimal balance;
    public String city;
    public List<String> interests;
    public Integer likeCount;
    public Integer viewCount;
    /**
     * These flags are public and boxed, so code can still set them to null directly.
     */
    public Boolean verified = false;
    public Boolean online = false;
    public Boolean premium = false;
    public Boolean blockedUser = false;
    public List<Integer> favouriteIds = new ArrayList<>();
    public Boolean notifyOn = false;
    public Boolean emailOn = false;
    public Boolean active = true;

    public UserProfile() {}

    public void setAccount(User account) {
        this.account = account;
    }
}
