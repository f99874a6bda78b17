/*
 * A key and value string pair; User.isInvisible reads these.
 */
package app.model;

import java.io.Serializable;

public class TextEntry extends BaseModel implements Serializable {

    public String key;
    public String value;
}
