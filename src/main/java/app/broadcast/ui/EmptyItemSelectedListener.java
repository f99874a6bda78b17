/*
 * Item selection listener that ignores every event. The screen passed to its constructor is
 * discarded.
 */
package app.broadcast.ui;

import android.view.View;
import android.widget.AdapterView;

public class EmptyItemSelectedListener implements AdapterView.OnItemSelectedListener {

    /** {@inheritDoc} */
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
    }

    /** {@inheritDoc} */
    public void onNothingSelected(AdapterView parent) {
    }

    public EmptyItemSelectedListener(final BroadcastScreen dialog) {
        // NoOp
    }
}
