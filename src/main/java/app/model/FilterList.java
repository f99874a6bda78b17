/*
 * Wraps a list of Filter objects; getFilters returns that same list, not a copy.
 */
package app.model;

import java.io.Serializable;
import java.util.List;

public class FilterList extends BaseModel implements Serializable {

    public List<Filter> filters;

    public List<Filter> getFilters() {
        return filters;
    }
}
