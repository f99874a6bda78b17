/*
 * Callback pair for success or failure, each taking any arguments.
 */
package app.api.mapper;

public interface ResultCallback {
    void onSuccesfull(Object... params);
    void onFailed(Object... params);
}
