/*
 * A plain label and value pair of strings, both null on creation.
 */
package app.model;

import java.io.Serializable;

public class PairRecord extends BaseModel implements Serializable {
    public String label;
    public String value;
}
