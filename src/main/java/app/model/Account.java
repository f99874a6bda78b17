package app.model;

import java.io.Serializable;
import java.sql.Timestamp;

public class Account extends BaseModel implements Serializable {

    public User user;

    public Long accountId;
    public Long userId;
    public Long profileId;
    public Long lastLogin;
    public Long balance;
    public Long credits;
    public String email;
    public int loginCount;
    public boolean premium;
    public boolean banned;

    public Timestamp createdAt;
    public Timestamp updatedAt;

    public String displayName;
    public String avatarUrl;
    public String bio;
    /** False for a message just received over the socket and not read yet. */
    public boolean read;
    /** Where a message typed here was sent from (the chat input's source code). */
    public int source;

    { // default values
        // Both counters start at zero rather than null.
        credits = balance = (long) 0;
        loginCount = 0;
    }

    // getters
    public String getDisplayName() {
        return displayName;
    }

    public String getBio() {
        return bio;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public Long getBalance() {
        // Writes zero back when balance was set to null, so the getter never returns null.
        if (balance == null) {
            balance = (long) 0;
        }
        return balance;
    }

    //setters
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }


}
