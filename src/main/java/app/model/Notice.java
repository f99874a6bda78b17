/*
 * A notice with a string id, message, link and integer priority.
 */
package app.model;

import java.io.Serializable;

public class Notice extends BaseModel implements Serializable {

    public String noticeId;

    public String message;
    public String link;

    public Integer priority;
}
