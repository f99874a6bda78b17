/*
 * Click listener that shows the popup menu it was built with.
 */
package app.broadcast.ui;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

public class MenuOpenListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        menu.show();
    }

    public MenuOpenListener(BroadcastController controller, PopupMenu moreMenu) {
        this.menu=moreMenu;

    }

    public final PopupMenu menu;
}
