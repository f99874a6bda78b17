/*
 * A record with a numeric id, an owning User and a Date.
 */
package app.model;

import java.io.Serializable;
import java.util.Date;

public class DatedRecord extends BaseModel implements Serializable {

    public Long recordId;

    public User owner;

    public Date recordDate;
}
