/*
 * Fills a grid of group-chat readers, where each row shows a name, a sent marker and a circular
 * avatar. Items added through addItems first go through insertAdPlaceholder, so the list can hold
 * entries that are not ChatItem. getView binds only ChatItem rows and leaves any other row as it
 * was inflated or recycled.
 */
package app.chat.photo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import app.api.mapper.AdAwareBaseAdapter;
import app.model.ChatItem;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.StringUtils;

public class GroupReadersAdapter extends AdAwareBaseAdapter {
    public static class GroupReaderHolder {
        public TextView nameText;
        public ImageView avatarImage;
        public ImageView statusIcon;
    }

    public GroupReadersAdapter(MainActivity activity, Object[] items) {
        super(activity, items);
    }

    @Override
    public void addItems(Object[] items, boolean reset) {
        // reset is passed to both calls, so the placeholder step and the merge act on the same
        // reset state.
        items = insertAdPlaceholder(items, reset);
        mergeItems(items, reset, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupReaderHolder viewHolder;

    	try {
            if (convertView == null) {
                // inflate the layout
                convertView = inflater.inflate(R.layout.group_chat_readers_grid_item, null);
                viewHolder = new GroupReaderHolder();
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.group_chat_profile_name);
                viewHolder.avatarImage = (ImageView) convertView.findViewById(R.id.group_chat_profile_image);
                viewHolder.statusIcon = (ImageView) convertView.findViewById(R.id.group_chat_profile_status);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GroupReaderHolder) convertView.getTag();
            }

            if (getItem(position) instanceof ChatItem) {
                ChatItem reader = (ChatItem) getItem(position);
                // Names are passed to StringUtils.truncate with a limit of 30 and its flag set.
                viewHolder.nameText.setText(StringUtils.truncate(reader.name, 30, true));

                // The marker is set both ways because the view may be recycled from a sent row.
                // GONE also frees the marker's space.
                if (reader.sent)
                    viewHolder.statusIcon.setVisibility(View.VISIBLE);
                else
                    viewHolder.statusIcon.setVisibility(View.GONE);

                // The URL is built by plain concatenation with no encoding, so a null field
                // appears as the text "null". For example, replyId 7, threadId 3, userId 12 and
                // avatar F give
                // /image?fileId=7&avatarId=3&personId=12&sex=F&smallImage=true&circle=true after
                // the base URL.
                String imgUrl = AppUtils.getServerBaseUrl() + "/image?fileId=" + reader.replyId + "&avatarId=" + reader.threadId + "&personId=" + reader.userId
                        + "&sex=" + reader.avatar + "&smallImage=true&circle=true";
                activity.appManager.requestHelper.gifLoader.loadImageWithStyle(imgUrl, viewHolder.avatarImage, "circle");
            }
    	} catch (Throwable e) {
    		CrashReporter.instance.report(e, true);
    	}
    	
        return convertView;
    }
}
