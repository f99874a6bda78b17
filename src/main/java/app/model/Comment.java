/*
 * A comment: integer id, content, author name and posted Timestamp; Stats.history holds these.
 */
package app.model;

import java.io.Serializable;
import java.sql.Timestamp;

public class Comment extends BaseModel implements Serializable {

    public Integer commentId;

    public String content;

    public String author;
    public Timestamp postedAt;
}
