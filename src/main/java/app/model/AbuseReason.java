/*
 * A reason with a code and a label; toString yields only the label, so a null label prints as
 * null.
 */
package app.model;

import java.io.Serializable;

public class AbuseReason extends BaseModel implements Serializable {
    public String code;
    public String label;


    @Override
    public String toString() {
        return label;
    }
}
