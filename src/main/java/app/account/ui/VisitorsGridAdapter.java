/*
 * Grid adapter that draws each visitor as a cell with online status, name, location, visit date
 * and a round photo, reusing cells through a tag-held view holder. Ad rows are drawn through the
 * base class's bindAdRow, and addItems runs every batch through insertAdPlaceholder before merging
 * it.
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
import app.model.Like;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.StringUtils;

public class VisitorsGridAdapter extends AdAwareBaseAdapter {
    public VisitorsGridAdapter(MainActivity activity, Object[] items) {
        super(activity, null);
    }

    @Override
    public View getView(int position, View vi, ViewGroup parent) {
        try {
            VisitorViewHolder holder;
            // A new cell is inflated and its child views looked up once; a recycled cell gets them
            // back from its tag.
            if (vi == null) {
                vi = inflater.inflate(R.layout.people_grid_item, null);
                holder = new VisitorViewHolder();
                holder.nameView = vi.findViewById(R.id.people_row_person_name);
                holder.locationView = vi.findViewById(R.id.people_row_person_location);
                holder.statusView = vi.findViewById(R.id.people_row_person_status);
                holder.dateView = vi.findViewById(R.id.people_row_person_date);
                holder.imageView = vi.findViewById(R.id.people_row_person_image);
                vi.setTag(holder);
            } else {
                holder = (VisitorViewHolder) vi.getTag();
            }

            // When the base class binds an ad at this position, the cell is returned at once and
            // the visitor fields are not touched.
            if (bindAdRow(R.string.left_menu_visitors, R.id.people_grid_item, vi, position))
                return vi;

            final Like user = (Like) getItem(position);
            // The online icon is shown only when maxAge equals the boxed Integer 1; any other
            // value shows offline.
            if (user.likedUser.maxAge.equals(1)) {
                holder.statusView.setImageResource(R.drawable.icon_online);
            } else {
                holder.statusView.setImageResource(R.drawable.icon_offline);
            }

            holder.nameView.setText(StringUtils.formatName(user.likedUser.token, user.likedUser.age, user.likedUser.isSelf()));
            // The location line is city and country joined by ", ".
            holder.locationView.setText(user.likedUser.city + ", " + user.likedUser.country);
            holder.dateView.setText(DateUtils.formatRelative(user.likedAt));
            // Reset on every bind, as the cell may be a recycled one.
            vi.setBackgroundColor(Color.TRANSPARENT);
            activity.appManager.requestHelper.gifLoader.loadPersonImage(user.likedUser, "smallImage=true&circle=true", holder.imageView, new String[]{"circle"});

            // cache
            cacheView(user, vi);
        } catch (Throwable e) {
            // A failure is reported and the cell is returned in whatever state it reached.
            CrashReporter.instance.report(e, true);
        }

        return vi;
    }

    @Override
    public void addItems(Object[] items, boolean append) {
        // The same append flag goes to both the placeholder step and the merge.
        items = insertAdPlaceholder(items, append);
        mergeItems(items, append, true);
    }

    public static class VisitorViewHolder {
        public TextView nameView;
        public TextView locationView;
        public ImageView statusView;
        public TextView dateView;
        public ImageView imageView;
    }
}
