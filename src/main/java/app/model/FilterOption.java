/*
 * One selectable search filter option with a name, code, description, numeric id and selected
 * flag.
 */
package app.model;

import java.io.Serializable;

public class FilterOption extends BaseModel implements Serializable {
    public String name;
    public String code;
    public String description;
    public boolean selected;
    public int optionId;

}
