/*
 * Enabled, muted and blocked flags with a free-text note; all three flags start false.
 */
package app.model;

import java.io.Serializable;

public class FlagRecord extends BaseModel implements Serializable {
    public boolean enabled;
    public boolean muted;
    public boolean blocked;
    public String note;
}
