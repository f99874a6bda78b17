/*
 * Grid adapter that shows one photo per Keyword item, with add and remove buttons. Each button
 * queues request 56 on UserPhotosFragment with the action word and the photo's keywordId. The
 * photo itself is loaded from the item's keyword through the shared gif loader.
 */
package app.account.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import app.api.mapper.AdAwareBaseAdapter;
import app.model.Keyword;
import app.support.CrashReporter;

public class FacebookPhotoAdapter extends AdAwareBaseAdapter {

    /**
     * Caches the row's views so a recycled row skips findViewById.
     */
    public static class ViewHolder {

        public ImageView photo;
        public Button addButton;
        public Button removeButton;
    }

    public UserPhotosFragment fragment;

    public FacebookPhotoAdapter(MainActivity activity, UserPhotosFragment fragment,
                                Object[] photos) {
        super(activity, photos);
        this.fragment = fragment;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder holder;
            // A new row is inflated, and its holder stored as the tag, only when there is no view
            // to reuse; a reused row takes its holder from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.facebookphoto_grid_item, null);
                holder = new ViewHolder();
                holder.photo = (ImageView) convertView.findViewById(R.id.facebook_photo);
                holder.addButton = (Button) convertView.findViewById(R.id
                        .facebook_add_photo);
                holder.removeButton = (Button) convertView.findViewById(R.id
                        .facebook_remove_photo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Keyword imageLink = (Keyword) getItem(position);
            // Listeners are set again on every call so a recycled row acts on the item now at its
            // position, not the one it showed first.
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserPhotosFragment fragment = FacebookPhotoAdapter.this.fragment;
                    try {
                        // The fragment is the request listener; the extra arguments are "add" or
                        // "remove" and the keyword id as a string.
                        fragment.mainActivity.appManager.requestHelper.executeTask(fragment, 56, true, "add", imageLink.keywordId.toString());
                    } catch (Throwable t) {
                        CrashReporter.instance.report(t, true);
                    }
                }
            });
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserPhotosFragment fragment = FacebookPhotoAdapter.this.fragment;
                    try {
                        fragment.mainActivity.appManager.requestHelper.executeTask(fragment, 56, true, "remove", imageLink.keywordId.toString());
                    } catch (Throwable t) {
                        CrashReporter.instance.report(t, true);
                    }
                }
            });

            // The image goes into the holder's ImageView with an empty style list.
            activity.appManager.requestHelper.gifLoader.loadImageWithStyle(imageLink.keyword, holder.photo, new String[0]);
        } catch (Throwable t) {
            // A failure is reported and the row is still returned, so the grid always gets a view
            // back.
            CrashReporter.instance.report(t, true);
        }
        return convertView;
    }
}
