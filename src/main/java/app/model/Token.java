/*
 * Wraps a single string value in a serializable model.
 */
package app.model;

import java.io.Serializable;

public class Token extends BaseModel implements Serializable {

    public String value;
}
