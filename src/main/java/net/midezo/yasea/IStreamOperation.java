/*
 * Callback pair reporting an operation's failure or success with untyped arguments.
 */
package net.midezo.yasea;

public interface IStreamOperation {

    public void onFailed(Object... objects);

    public void onSuccesfull(Object... objects);
}
