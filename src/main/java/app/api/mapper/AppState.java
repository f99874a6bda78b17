package app.api.mapper;

import app.model.AppSettings;
import app.model.BadgeCounts;
import app.model.SearchParams;
import app.model.User;

/**
 * The app's global state: the logged-in user (cache), the server config (settings), the badge
 * counts (chatState), the search parameters (session) and the server session id (label).
 */
public class AppState {

    public User cache = null;
    public AppSettings settings = null;
    public BadgeCounts chatState = new BadgeCounts();

    public SearchParams session = null;
    public String label;

    public boolean ready = true;

    /** Set when the main search pager was last built with a reset of its pages. */
    public boolean mainPagerReset;
    /** Set when the travel pager was last built with its travels already loaded. */
    public boolean travelsReady;
    /** True while the account's earnings must be fetched again; starts true so the first account view loads them. */
    public boolean reloadEarnings = true;

    /**
     * One process-wide instance. cache, settings and session start as null, so getCache can return
     * null until they are assigned.
     */
    public static AppState instance = new AppState();

    public static AppState getInstance() { return instance; }

    public User getCache() {
        return cache;
    }

}
