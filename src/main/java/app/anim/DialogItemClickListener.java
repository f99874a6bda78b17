/*
 * Item click listener built from an input dialog; on a click it looks up the adapter item at the
 * clicked position and does nothing else with it.
 */
package app.anim;

import android.view.View;
import android.widget.AdapterView;

import com.mobile.eris.custom.InputDialog;

public class DialogItemClickListener implements AdapterView.OnItemClickListener
{
    public DialogItemClickListener(InputDialog input) {
    }

    @Override
    public void onItemClick (AdapterView<?> adapter, View view, int position, long id)
    {
        adapter.getItemAtPosition(position);
    }
}
