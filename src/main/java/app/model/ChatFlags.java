/*
 * Per-chat state record: the chat and last message ids, pinned, archived, unread and muted flags,
 * a label and a tag.
 */
package app.model;

import java.io.Serializable;

public class ChatFlags extends BaseModel implements Serializable {
    public Long chatId;
    public Long lastMessageId;
    public boolean pinned;
    public String label;
    public boolean archived;
    public String tag;
    public boolean unread;
    public boolean muted;
}
