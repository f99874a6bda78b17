/*
 * Grid item click handler bound to a GroupListLoader; it checks whether the adapter item at the
 * clicked position is a User.
 */
package app.broadcast.ui;

import android.view.View;
import android.widget.AdapterView;

import app.model.User;

public class GridItemClickListener implements AdapterView.OnItemClickListener {
    public final GroupListLoader adapterHost;

    public GridItemClickListener(GroupListLoader host) {
        this.adapterHost = host;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        boolean isItemUser = this.adapterHost.adapter.getItem(position) instanceof User;
    }
}
