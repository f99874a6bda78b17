/*
 * Result callback whose success and failure handlers both do nothing.
 */
package app.broadcast.ui;

import app.api.mapper.ResultCallback;

public class NoOpCallback implements ResultCallback {

    @Override
    public void onSuccesfull(Object... params) {

    }

    @Override
    public void onFailed(Object... errors) {

    }

    public NoOpCallback(WordGameBase controller) {

    }
}
