/*
 * A key and an untyped value; key starts null.
 */
package app.model;

import java.io.Serializable;

public class ValueHolder extends BaseModel implements Serializable {
    public Object value;
    public String key = null;
}
