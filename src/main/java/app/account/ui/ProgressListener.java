/*
 * Listener for a CircularProgressBar that keeps a reference to the bar it was built for.
 */
package app.account.ui;

import com.mobile.eris.custom.CircularProgressBar;

public class ProgressListener implements CircularProgressBar.OnProgressListener {
    public final CircularProgressBar progressBar;

    public ProgressListener(final ProfilePage holder, final CircularProgressBar progressBar) {
        super();

        this.progressBar = progressBar;
    }
}
