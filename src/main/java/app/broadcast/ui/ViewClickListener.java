/*
 * Click handler that opens the CountryFilter input dialog for the stored view, passing false as
 * the last flag.
 */
package app.broadcast.ui;

import android.view.View;

public class ViewClickListener implements View.OnClickListener {
    public final CountryFilter host;
    public final View view;

    public ViewClickListener(CountryFilter fragment, View view) {
        this.host = fragment;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        CountryFilter.showInputDialog(this.host, this.view, false);
    }
}
