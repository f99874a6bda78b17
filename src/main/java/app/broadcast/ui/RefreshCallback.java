/*
 * Word-game callback that moves the game on to the next queued reply on success and ignores
 * failure.
 */
package app.broadcast.ui;

import app.api.mapper.ResultCallback;

public class RefreshCallback implements ResultCallback {

    @Override
    public void onSuccesfull(Object... params) {
        controller.processNextReply();
    }

    @Override
    public void onFailed(Object... errors) {

    }

    public RefreshCallback(WordGameBase broadcastScreen2) {
        this.controller=broadcastScreen2;
    }

    public final WordGameBase controller;
}
