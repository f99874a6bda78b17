/*
 * Rating, review count, score and a caption, all null until set.
 */
package app.model;

import java.io.Serializable;

public class StatsRecord extends BaseModel implements Serializable {
    public Integer rating;
    public Integer reviewCount;
    public Double score;
    public String caption;
}
