/*
 * Serializable record for one chat entry: user, item, reply and thread ids, body and text, a
 * timestamp, an optional attachment and avatar, and state flags such as deleted, read, seen,
 * pinned, sent, archived and starred. Fields are public and are set directly or through the few
 * setters. A new item starts visible, with durationMs at 60000 and counter at 0.
 */
package app.model;

import app.broadcast.ui.NextMatchController;

import java.io.Serializable;
import java.util.List;

public class ChatItem extends BaseModel implements Serializable {

    public String name;
    public String kind;
    public Integer rank;
    public Long userId;
    public Long itemId;
    public Long replyId;
    public Long threadId;
    public String body;
    public String text;
    public Long timestamp;

    public Attachment attachment;
    public String avatar;

    public boolean deleted;
    public boolean visible;
    public boolean read;
    public boolean seen;
    public boolean pinned;
    public boolean sent;
    public boolean archived;

    public String extra;
    public long durationMs;

    public int position;
    public int counter = 0;

    public String title;
    public String subtitle;
    public String url;

    { // default values
        List<Long> matchedIds = NextMatchController.matchedIds;
        // 60000 ms is one minute; setDurationMs or a direct write replaces it.
        durationMs = 60000L;
    }

    public ChatItem() {
        // The constructor runs after the field initializers and the instance block, so every item
        // made with new starts visible.
        visible = true;
    }


    public String getBody() {
        return body;
    }

    public Long getUserId() {
        return userId;
    }

    public void setNotified(boolean notified) {
        // Stores the value in pinned; the class has no separate notified field, so reading pinned
        // gives what was passed here.
        this.pinned = notified;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setText(String sessionExtra) {
        this.text = sessionExtra;
    }


    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public void setStarred(boolean isStarred) {
        // starred is declared below this setter, which Java allows for instance fields used inside
        // methods.
        this.starred = isStarred;
    }

    public boolean starred;

    public String getName() {
        return name;
    }
}
