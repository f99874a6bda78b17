/*
 * Wraps a list of User objects; getItems returns the field itself, which may be null.
 */
package app.model;

import java.io.Serializable;
import java.util.List;

public class ItemList extends BaseModel implements Serializable {
    public List<User> items;

    public List<User> getItems() {
        return items;
    }
}
