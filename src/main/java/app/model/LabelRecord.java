/*
 * A named label with an icon URL and an Integer sort order.
 */
package app.model;

import java.io.Serializable;

public class LabelRecord extends BaseModel implements Serializable {
    public Integer sortOrder;
    public String name;
    public String iconUrl;
}
