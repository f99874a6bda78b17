/*
 * A message with an id, title, body and status. Only the id and the body have accessors, and only
 * the body has a setter.
 */
package app.model;

import java.io.Serializable;

public class MessageRecord extends BaseModel implements Serializable {
    public Long messageId;
    public String title;
    public String body;
    public String status;

    public Long getMessageId() {
        return messageId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
