/*
 * On click, sends event 414 for the item through the fragment's room event handler, sets that
 * item's entry in the shared status map to 2, then dismisses the dialog.
 */
package app.broadcast.ui;

import android.app.Dialog;
import android.view.View;

public class DismissAndMarkListener implements View.OnClickListener {
    
    public final BroadcastListFragment owner;
    public final Long itemId;
    public final Dialog dialog;
    
    public DismissAndMarkListener(BroadcastListFragment owner, Long itemId, Dialog dialog) {
        this.owner = owner;
        this.itemId = itemId;
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(View view) {
        owner.roomEventHandler.dispatchEvent(itemId, "", 414);
        BroadcastEventHandler.eventStatusMap.put(itemId, 2);
        dialog.dismiss();
    }
    
}
