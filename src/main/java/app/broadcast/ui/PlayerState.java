/*
 * Plain per-player record holding a view, an index, session data and five status flags; it has no
 * behavior.
 */
package app.broadcast.ui;

import android.view.View;

import app.model.Session;

public class PlayerState {

    public View playerView;
    public boolean visible;
    public boolean paused;
    public boolean loading;
    public boolean enabled;
    public boolean muted;
    public int index;
    public Session data;
}
