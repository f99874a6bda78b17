/*
 * Grid item click listener that fetches the clicked entry from the fragment's adapter by its
 * position.
 */
package app.broadcast.ui;

import android.view.View;
import android.widget.AdapterView;

import app.model.User;

public class SharedItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int j, long l) {
        Object profile = listHolder.adapter.getItem(j);
        boolean isProfile = profile instanceof User;
    }

    public SharedItemClickListener(MatchesGridFragment matchesGridFragment) {
        this.listHolder = matchesGridFragment;

    }

    public final MatchesGridFragment listHolder;
}
