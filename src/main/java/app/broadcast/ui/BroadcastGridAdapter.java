/*
 * Binds live-stream sessions to square tiles of a two-column grid and reuses recycled tile views
 * through a ViewHolder kept in each view's tag. For each position, getView casts the item to a
 * Session and sets the owner's name, the type, gender, activity and favorite icons, the
 * private-request status, the viewer count, the flag and the photo. It then switches the tile to a
 * group layout when the session's settings carry a startId, or to a person layout otherwise. Most
 * indicators are set to visible or gone in both branches, so a recycled tile does not keep an
 * earlier session's state. Any error during binding goes to the crash reporter instead of
 * propagating.
 */
package app.broadcast.ui;

import android.graphics.Point;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.custom.ImageViewObserver;

import app.api.mapper.AdAwareBaseAdapter;
import app.api.mapper.AppState;
import app.image.LayoutUtils;
import app.model.Session;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.image.ImageLoader;
import app.support.StringUtils;
import pl.droidsonroids.gif.GifImageView;

public class BroadcastGridAdapter extends AdAwareBaseAdapter {

    /**
     * Caches a tile's child views so a recycled tile can be rebound without repeated findViewById
     * lookups; findViews fills it, and getView stores it as the view's tag.
     */
    public static class ViewHolder {
        public TextView profileName;
        public ImageViewObserver backgroundPhoto;
        public ImageViewObserver groupPhoto;
        public TextView viewerCount;
        public ImageView typeIcon;
        public ImageView activityIcon;
        public ImageView favoriteIcon;
        public ImageView groupIcon;
        public ImageView flagIcon;
        public ImageView genderIcon;
        public TextView privateStatus;
        public View groupNameLayout;
        public TextView groupNameText;
    }

    /**
     * Horizontal gap in pixels that is subtracted from the screen width before halving it into a
     * tile size; the constructor sets it to 15dp.
     */
    public int columnSpacing = 0;

    public BroadcastGridAdapter(MainActivity activity, Object[] data) {
        super(activity, data);
        columnSpacing = LayoutUtils.dpToPx(activity, 15);
    }

    /**
     * Reuses convertView when one is given; otherwise it inflates a new tile and attaches its
     * ViewHolder, then binds the Session at position. The same view is returned on success, on a
     * null item and after a caught error.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        try {

            ViewHolder viewHolder;

            if (convertView == null) {
                rowView = inflater.inflate(R.layout.broadcast_grid_item, null);
                viewHolder = findViews(rowView);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Session session = (Session) this.getItem(position);

            // A null item leaves the tile returned as is, with none of its fields bound.
            if (session == null) {
                return rowView;
            }

            if (session.owner != null) {
                // The owner's token is shortened with StringUtils.truncate at 12 before formatName
                // adds the age and the self flag.
                viewHolder.profileName.setText(StringUtils.formatName(StringUtils.truncate(String.valueOf(session.owner.token), 12, true), session.owner.age, session.owner.isSelf()));
            }

            // The icon is made visible first and hidden again for inactive sessions, so an active
            // session always shows the private-broadcast icon.
            viewHolder.typeIcon.setVisibility(View.VISIBLE);
            if (session.active) {
                viewHolder.typeIcon.setImageResource(R.drawable.icon_broadcast_private);
            } else {
               viewHolder.typeIcon.setVisibility(View.GONE);
            }

            viewHolder.genderIcon.setVisibility(View.VISIBLE);
            // The gender icon comes from the session's nickname field: exactly "M" or "F" picks
            // the male or female drawable, and any other value, including null, hides it.
            if ("M".equals(session.nickname)) {
                viewHolder.genderIcon.setImageResource(R.drawable.icon_gender_male);

            } else if ("F".equals(session.nickname)) {
                viewHolder.genderIcon.setImageResource(R.drawable.icon_gender_female);

            } else {
                viewHolder.genderIcon.setVisibility(View.GONE);
            }


            String statusMessage = null;
            if (session.active) {
                // The request status is looked up in BroadcastEventHandler.eventStatusMap by the
                // session's endTime. A value of 2 shows requested, 3 shows approved and 4 shows
                // rejected; a missing key or any other value leaves statusMessage null.
                Integer eventType = BroadcastEventHandler.eventStatusMap.get(session.endTime);
                if (eventType != null) {
                    if (eventType == 3) {
                        statusMessage = StringUtils.getString(R.string.broadcast_private_approved);
                    }
                    else if (eventType == 4) {
                        statusMessage = StringUtils.getString(R.string.broadcast_private_rejected);
                    }
                    else if (eventType == 2) {
                        statusMessage = StringUtils.getString(R.string.broadcast_private_requested);
                    }
                }
                viewHolder.privateStatus.setText(statusMessage);
                // setText(null) leaves the TextView with empty text, so a null message hides the
                // status line here.
                if (!StringUtils.isEmpty(viewHolder.privateStatus.getText())) {
                    viewHolder.privateStatus.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.privateStatus.setVisibility(View.GONE);
                }
            } else {
                viewHolder.privateStatus.setVisibility(View.GONE);
            }

            // At most one activity icon shows. The flags are tested in the order B, C, D, so a
            // session with both flagB and flagD shows the double-hearts icon.
            if (session.flagB) {
                viewHolder.activityIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_double_hearts_colored));
                viewHolder.activityIcon.setVisibility(View.VISIBLE);
            } else if (session.flagC) {
                viewHolder.activityIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_add_call_red));
                viewHolder.activityIcon.setVisibility(View.VISIBLE);
            } else if (session.flagD) {
                viewHolder.activityIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_wordgame));
                viewHolder.activityIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.activityIcon.setVisibility(View.GONE);
            }

            if (session.flagE) {
                viewHolder.favoriteIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.favoriteIcon.setVisibility(View.GONE);
            }

            // With no owner account id and no settings there is no photo to load, so the tile gets
            // a placeholder background inset by 40dp of padding. Otherwise the padding and
            // background are reset in case a recycled tile still has them.
            if ((session.owner == null || session.owner.accountId == null) && (session.settings == null)) {
                int p = LayoutUtils.dpToPx(activity, 40);
                viewHolder.backgroundPhoto.setPadding(p, p, p, p);
                viewHolder.backgroundPhoto.setBackground(activity.getResources().getDrawable(R.drawable.background_nophoto));
            } else {
                viewHolder.backgroundPhoto.setPadding(0, 0, 0, 0);
                viewHolder.backgroundPhoto.setBackgroundColor(0);
            }

            viewHolder.viewerCount.setText(StringUtils.formatCount(session.minCount));

            // Live sessions show the count in bold; the normal branch is needed to undo bold on a
            // recycled tile.
            if (session.live) {
                viewHolder.viewerCount.setTypeface(null, Typeface.BOLD);
            } else {
                viewHolder.viewerCount.setTypeface(null, Typeface.NORMAL);
            }

            // The flag is loaded from the owner's country code, or with null when there is no
            // owner.
            ImageLoader.loadFlag(viewHolder.flagIcon, session.owner != null ? session.owner.countryCode : null);

            Point screenSize = LayoutUtils.getScreenSize(activity);
            // Two tiles share the screen width minus one column gap, and each tile is square. For
            // a 1080 px wide screen and a 45 px gap (15dp at density 3), the side is (1080 - 45) /
            // 2 = 517 px after integer division.
            int pixels = (screenSize.x - columnSpacing) / 2;

            viewHolder.backgroundPhoto.getLayoutParams().width = pixels;
            viewHolder.backgroundPhoto.getLayoutParams().height = pixels;

            // Hidden by default, so only sessions that pass the group check below show it.
            viewHolder.groupIcon.setVisibility(View.GONE);

            // A non-null settings.startId marks a group session, which replaces the person's name
            // and gender with the group's name and photo.
            if ((session.settings != null) && (session.settings.startId != null)) {
                viewHolder.groupIcon.setVisibility(View.VISIBLE);
                // The member icon is used when settings.hidden is set, when the current user's id
                // equals settings.endId, or when vibrateEnabled is set; otherwise the not-member
                // icon is used.
                if (session.settings.hidden || (AppState.instance.cache.userId.equals(session.settings.endId)) || session.settings.vibrateEnabled) {
                    viewHolder.groupIcon.setImageResource(R.drawable.icon_group_member);
                } else {
                    viewHolder.groupIcon.setImageResource(R.drawable.icon_group_notmember);
                }
                viewHolder.profileName.setVisibility(View.GONE);
                viewHolder.genderIcon.setVisibility(View.GONE);
                viewHolder.groupPhoto.setVisibility(View.VISIBLE);
                // The tile background shows the image whose file id is settings.limitId, while the
                // small round groupPhoto shows the owner's picture when there is an owner.
                String groupPhotoUrl = AppUtils.getServerBaseUrl() + "/image?fileId=" + session.settings.limitId + "&mobileApp=true";
                activity.appManager.requestHelper.gifLoader.loadImageWithStyle(groupPhotoUrl, viewHolder.backgroundPhoto, "roundedSoft");
                if (session.owner != null)
                    activity.appManager.requestHelper.gifLoader.loadPersonImage(session.owner, "smallImage=true", viewHolder.groupPhoto, "circle");
                viewHolder.groupNameText.setText(session.settings.title);
                viewHolder.groupNameLayout.setVisibility(View.VISIBLE);
            } else {
                // Non-group tiles clear any color filter left on the type icon, then restore the
                // person layout and load the owner's picture into the background.
                if (viewHolder.typeIcon.getColorFilter() != null) {
                    viewHolder.typeIcon.setColorFilter(null);
                }
                viewHolder.profileName.setVisibility(View.VISIBLE);
                viewHolder.groupNameLayout.setVisibility(View.GONE);
                viewHolder.groupPhoto.setVisibility(View.GONE);
                if (session.owner != null)
                    activity.appManager.requestHelper.gifLoader.loadPersonImage(session.owner, "mobileApp=true", viewHolder.backgroundPhoto, "roundedSoft");
            }

            return rowView;

        } catch (Throwable t) {
            // Any Throwable during binding is reported rather than rethrown, and rowView is still
            // returned below.
            CrashReporter.instance.report(t, true);
        }

        return rowView;
    }

    /**
     * Looks up each child of a broadcast_grid_item tile by id and stores it in a new ViewHolder;
     * getView calls it once per inflated tile.
     */
    public final ViewHolder findViews(View rowView) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.profileName = (TextView) rowView.findViewById(R.id.textViewProfileName);
        viewHolder.backgroundPhoto = (ImageViewObserver) rowView.findViewById(R.id.broadcast_background_photo);
        viewHolder.groupPhoto = (ImageViewObserver) rowView.findViewById(R.id.broadcast_group_profile_photo);
        viewHolder.viewerCount = (TextView) rowView.findViewById(R.id.broadcast_viewer_grid_count);
        viewHolder.typeIcon = (ImageView) rowView.findViewById(R.id.broadcast_img_type);
        viewHolder.groupIcon = (ImageView) rowView.findViewById(R.id.broadcast_img_group);
        viewHolder.flagIcon = (ImageView) rowView.findViewById(R.id.broadcast_profile_grid_flag);
        GifImageView streamingIcon = (GifImageView) rowView.findViewById(R.id.broadcast_viewer_grid_streaming_icon);
        viewHolder.genderIcon = (ImageView) rowView.findViewById(R.id.broadcast_img_gender);
        viewHolder.privateStatus = (TextView) rowView.findViewById(R.id.broadcast_private_status);
        viewHolder.groupNameText = (TextView) rowView.findViewById(R.id.broadcast_group_name_livestream);
        viewHolder.groupNameLayout = rowView.findViewById(R.id.broadcast_group_name_livestream_layout);
        viewHolder.activityIcon = (ImageView) rowView.findViewById(R.id.broadcast_viewer_activity_icon);
        viewHolder.favoriteIcon = (ImageView) rowView.findViewById(R.id.broadcast_viewer_favorited_icon);
        return viewHolder;
    }
}
