/*
 * Grid adapter that draws each voter as a cell with online status, name, location, a date and a
 * round photo, reusing cells through a tag-held view holder that also keeps the bound
 * Subscription. Ad rows are handled by the base class, and addItems runs each batch through
 * insertAdPlaceholder before merging.
 */
package app.account.ui;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import app.api.mapper.AdAwareBaseAdapter;
import app.model.Subscription;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.StringUtils;

public class VotersGridAdapter extends AdAwareBaseAdapter {
    public VotersGridAdapter(MainActivity activity, VotersFragment fragment, Object[] items) {
        super(activity, null);
    }

    @Override
    public View getView(int position, View vi, ViewGroup parent) {
        try {
            VoterViewHolder holder;
            // A new cell is inflated and its child views found once; a recycled cell takes them
            // back from its tag.
            if (vi == null) {
                vi = inflater.inflate(R.layout.people_grid_item, null);
                holder = new VoterViewHolder();
                holder.nameView = vi.findViewById(R.id.people_row_person_name);
                holder.locationView = vi.findViewById(R.id.people_row_person_location);
                holder.statusView = vi.findViewById(R.id.people_row_person_status);
                holder.dateView = vi.findViewById(R.id.people_row_person_date);
                holder.imageView = vi.findViewById(R.id.people_row_person_image);
                vi.setTag(holder);
            } else {
                holder = (VoterViewHolder) vi.getTag();
            }

            // When bindAdRow places an ad at this position, the cell returns at once and voteItem
            // keeps whatever it held before.
            if (bindAdRow(R.string.comment_title, R.id.people_grid_item, vi, position))
                return vi;

            // voteItem is overwritten on each voter bind, so it matches the voter most recently
            // drawn into this cell.
            holder.voteItem = (Subscription) getItem(position);
            // Online only when maxAge equals the boxed Integer 1; any other value shows the
            // offline icon.
            if (holder.voteItem.plan.maxAge.equals(1)) {
                holder.statusView.setImageResource(R.drawable.icon_online);
            } else {
                holder.statusView.setImageResource(R.drawable.icon_offline);
            }

            holder.nameView.setText(StringUtils.formatName(holder.voteItem.plan.token, holder.voteItem.plan.age, holder.voteItem.plan.isSelf()));
            holder.locationView.setText(holder.voteItem.plan.city + ", " + holder.voteItem.plan.country);
            // The date shown comes from expiresAt, passed through DateUtils.formatRelative.
            holder.dateView.setText(DateUtils.formatRelative(holder.voteItem.expiresAt));
            // Reset on each bind, since the cell may be recycled.
            vi.setBackgroundColor(Color.TRANSPARENT);
            activity.appManager.requestHelper.gifLoader.loadPersonImage(holder.voteItem.plan, "smallImage=true&circle=true", holder.imageView, new String[]{"circle"});
        } catch (Throwable e) {
            // Any failure is reported and the cell is returned in whatever state it reached.
            CrashReporter.instance.report(e, true);
        }

        return vi;
    }

    @Override
    public void addItems(Object[] items, boolean append) {
        items = insertAdPlaceholder(items, append);
        mergeItems(items, append, true);
    }

    public static class VoterViewHolder {
        public TextView nameView;
        public TextView locationView;
        public ImageView statusView;
        public TextView dateView;
        public ImageView imageView;
        public Subscription voteItem;
    }
}
