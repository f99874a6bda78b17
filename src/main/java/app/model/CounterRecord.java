/*
 * Holds visit, like and view counts; the constructor sets all three to 0 so none starts null.
 */
package app.model;

import java.io.Serializable;

public class CounterRecord extends BaseModel implements Serializable {
    public Integer visits;
    public Integer likes;
    public Integer views;

    public CounterRecord() {
        this.visits = 0;
        this.likes = 0;
        this.views = 0;
    }
}
