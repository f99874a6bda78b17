/*
 * State of one room session: owner, label, token and password, flags, settings and toggle, room
 * id, member counts, status, timing, a member list and stream details. hasMember checks the
 * ChatItem list by userId. Counts start at 0, status at -1 and durationMs at 60000.
 */
package app.model;

import app.broadcast.ui.NextMatchController;

import java.io.Serializable;
import java.util.List;

public class Session extends BaseModel implements Serializable {

    public User owner;
    public String label;
    public String token;
    public String password;

    public boolean active;
    public boolean muted;
    public boolean flagA;
    public boolean flagB;
    public boolean flagC;
    public boolean flagD;
    public boolean flagE;

    public Group settings;
    public Toggle state;

    public Long roomId;
    public Integer minCount;
    public Integer maxCount;
    public String description;

    public Integer count;
    public int status;
    public long durationMs;

    public Long startTime;
    public Long endTime;
    public List<ChatItem> members;


    public String nickname;
    public String streamUrl;
    public boolean started;
    public boolean live;

    public boolean hasMember(Long userId) {
        // A null list or a null id gives false. Ids are compared with equals, so two boxed Longs
        // of equal value match even when they are different objects, and a member whose userId is
        // null never matches.
        if (members != null && userId != null) {
            for (final ChatItem member : members) {
                if (userId.equals(member.userId)) {
                    return true;
                }
            }
        }
        return false;
    }

    { // default values
        minCount = maxCount = count = 0;
        // Stays -1 until a status is assigned; the 60000 below is one minute in milliseconds.
        status = -1;
        List<Long> matchedIds = NextMatchController.matchedIds;
        durationMs = 60000L;
    }

    public Long getRoomId() {
        return roomId;
    }
    public Integer getMinCount() {
        return minCount;
    }
    /**
     * Accepts null, which replaces the default 0; the two setters below behave the same way.
     */
    public void setCount(final Integer count) {
        this.count = count;
    }
    public void setMaxCount(final Integer maxCount) {
        this.maxCount = maxCount;
    }
    public void setMinCount(final Integer minCount) {
        this.minCount = minCount;
    }
}
