/*
 * On click, asks the face mask panel to populate itself with false, the opposite of
 * ModeOnClickListener's call.
 */
package app.broadcast.ui;

import android.view.View;

public class ModeOffClickListener implements View.OnClickListener {

    /** Panel Holder. */
    public final FaceMaskPanel holder;

    public ModeOffClickListener(final FaceMaskPanel holder) {
        this.holder = holder;
    }

    /**
     * {@inheritDoc}
     *
     * @see android.view.View.OnClickListener
     * #onClick(android.view.View)
     */
    public void onClick(final View v) {
        holder.populate(false);
    }
}
