/*
 * Selection listener that stores the selected item's position as the broadcast screen's duration
 * option.
 */
package app.broadcast.ui;

import android.view.View;
import android.widget.AdapterView;

public class ItemSelectionListener implements AdapterView.OnItemSelectedListener {
    public final BroadcastScreen controller;

    public ItemSelectionListener(BroadcastScreen controller) {
        this.controller = controller;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        //set the selected position to the index of the selected item
        controller.selectedDurationOption = position;
    }

    /**
     * A cleared selection leaves selectedDurationOption at its last stored value.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
