package app.api.mapper;

import app.model.AppSettings;
import app.model.BadgeCounts;
import app.model.SearchParams;
import app.model.User;

public class ConfigStore {

    public User cache = null;
    public AppSettings settings = null;
    public BadgeCounts chatState = new BadgeCounts();

    public SearchParams session = null;
    public String label;

    public boolean ready = true;
    public boolean busy = false;

    /**
     * One process-wide instance. cache, settings and session start as null, so getCache can return
     * null until they are assigned.
     */
    public static ConfigStore instance = new ConfigStore();

    public static ConfigStore getInstance() { return instance; }

    public User getCache() {
        return cache;
    }

}
