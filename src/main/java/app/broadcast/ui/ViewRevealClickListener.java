/*
 * Click listener that opens the country filter's input dialog for the stored view, always passing
 * true.
 */
package app.broadcast.ui;

import android.view.View;

public class ViewRevealClickListener implements View.OnClickListener {

    private final CountryFilter filter;
    private final View view;

    public ViewRevealClickListener(CountryFilter filter, View view) {
        this.filter = filter;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        // The view stored at construction is used, not the clicked v, so the dialog targets that
        // fixed view.
        CountryFilter.showInputDialog(filter, view, true);
    }

}
