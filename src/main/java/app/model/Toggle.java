/*
 * Wraps one boolean on flag, which is false when created.
 */
package app.model;

import java.io.Serializable;

public class Toggle extends BaseModel implements Serializable {
    public boolean on = false;
}
