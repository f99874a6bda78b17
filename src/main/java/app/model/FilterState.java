/*
 * Display state for a filter (visible, pending, count, active, enabled) plus a lookup into the
 * shared app settings. hasFilter scans AppState.instance.settings.bannedItems for a Profile with a
 * matching name, and hasListFilter asks for the name "list".
 */
package app.model;

import app.api.mapper.AppState;

import java.io.Serializable;
import java.util.List;

public class FilterState extends BaseModel implements Serializable {

    public boolean visible;
    public boolean pending;
    public int count;

    public boolean active;
    public boolean enabled;

    { // default values
        // A new state starts visible, with the other flags false and count 0.
        visible = true;
    }

    // true if the stored banned items contain one with the given name
    public final boolean hasFilter(String name) {
        // Reads the global settings on every call. AppState.instance.settings must be non-null, or
        // this throws NullPointerException.
        List<Profile> filterList = AppState.instance.settings.bannedItems;
        if (filterList != null && filterList.size() > 0) {
            for (Profile filter : filterList) {
                // Because equals is called on name, a null name throws once the list has an entry.
                // A Profile whose name is null simply does not match.
                if (name.equals(filter.getName())) {
                    return true;
                }
            }
        }
        return false;
    }


    public boolean hasListFilter() {
        return hasFilter("list");
    }


    public void setCount(int count) {
        this.count = count;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
