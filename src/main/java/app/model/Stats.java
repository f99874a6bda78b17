/*
 * Total, wins and losses counts with a history list of Comment.
 */
package app.model;

import java.io.Serializable;
import java.util.List;

public class Stats extends BaseModel implements Serializable {

    public Integer total;
    public Integer wins;
    public Integer losses;

    public List<Comment> history;
}
