/*
 * Shows user tiles in a grid and reuses row views through a ViewHolder kept in each view's tag. Ad
 * rows are detected and filled by the base class's bindAdRow before the item is treated as a User.
 * addItems inserts an ad placeholder before merging new items into the list.
 */
package app.account.ui;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.mapper.AdAwareBaseAdapter;
import app.model.User;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.StringUtils;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

public class PeopleGridAdapter extends AdAwareBaseAdapter {
    /**
     * Holds the child views of one tile, so a recycled view skips the findViewById lookups.
     */
    public static class ViewHolder {
        public TextView nameView;
        public TextView locationView;
        public ImageView statusImage;
        public TextView dateView;
        public ImageView photoImage;
    }

    public PeopleGridAdapter(MainActivity activity, Object[] items) {
        super(activity, null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder vh;

            // A new tile is inflated only when there is no view to recycle. Otherwise the holder
            // is taken from the recycled view's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.people_grid_item, null);
                vh = new ViewHolder();
                vh.nameView = convertView.findViewById(R.id.people_row_person_name);
                vh.locationView = convertView.findViewById(R.id.people_row_person_location);
                vh.statusImage = convertView.findViewById(R.id.people_row_person_status);
                vh.dateView = convertView.findViewById(R.id.people_row_person_date);
                vh.photoImage = convertView.findViewById(R.id.people_row_person_image);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Ad rows return here, so the User cast below only runs on rows that are not ads.
            if (bindAdRow(R.string.left_menu_visitors, R.id.people_grid_item, convertView, position)) {
                return convertView;
            }

            User item = (User) getItem(position);

            // A maxAge equal to the Integer 1 shows the online icon, and any other value shows the
            // offline icon.
            if (item.maxAge.equals(1)) {
                vh.statusImage.setImageResource(R.drawable.icon_online);
            } else {
                vh.statusImage.setImageResource(R.drawable.icon_offline);
            }
            vh.nameView.setText(StringUtils.formatName(item.token, item.age, item.isSelf()));
            // Java string concatenation prints a null city or country as "null".
            vh.locationView.setText(item.city + ", " + item.country);
            vh.dateView.setText(DateUtils.formatRelative(item.lastLogin));
            // The background is reset on every bind, so a recycled tile does not keep a colour
            // from an earlier use.
            convertView.setBackgroundColor(Color.TRANSPARENT);

            // Requests a small, circular version of the person's photo into the tile's image view.
            activity.appManager.requestHelper.gifLoader.loadPersonImage(item, "smallImage=true&circle=true", vh.photoImage, new String[]{"circle"});

            cacheView(item, convertView);
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }

        return convertView;
    }

    @Override
    public void addItems(Object[] items, boolean append) {
        // The placeholder is inserted before merging, and the same append flag is passed to both
        // steps.
        items = insertAdPlaceholder(items, append);
        mergeItems(items, append, true);
    }
}
