/*
 * Renders the call-history grid and starts voice or video calls from it. Each row is a Filter
 * whose fields are read back into a User, mirroring the field mapping CallsPanel.recordCall uses
 * when it stores a call. Tapping a call icon runs startCall, which saves the target and the call
 * kind on the adapter and queues request task 48. onPreExecute builds that request's string, and
 * onPostExecute, on success, asks for camera, microphone and Wi-Fi-state permissions before
 * handing the saved target to SessionManager.startMediaCall. Task 61 clears the cached user
 * settings when it succeeds.
 */
package app.chat.photo;

import android.Manifest;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

import app.api.mapper.AdAwareBaseAdapter;
import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.model.Filter;
import app.model.ServerResult;
import app.model.TextEntry;
import app.model.User;
import app.network.RequestListener;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.SessionManager;
import app.support.StringUtils;
import app.util.Util;

import java.util.List;

public class CallsAdapter extends AdAwareBaseAdapter implements RequestListener {
    /**
     * Target and kind of the call waiting on task 48. startCall writes them and the permission
     * callback reads them only when permission is granted, so a later startCall before that point
     * replaces them.
     */
    public User selectedCall;
    public boolean videoCall;

    public static class CallsViewHolder {
        public ImageView typeIcon;
        public ImageView voiceIcon;
        public ImageView videoIcon;
        public TextView personName;
        public TextView dateText;
        public ImageView personImage;
    }

    /**
     * Static entry point used by both row click listeners. The fields are set before executeTask
     * so they are in place when onPostExecute runs. Any Throwable, including one from a null user,
     * is reported instead of thrown.
     */
    public static void startCall(final CallsAdapter adapter, final User user, final boolean videoCall) {
        try {
            adapter.selectedCall = user;
            adapter.videoCall = videoCall;
            // task 48: permission check before a media call
            SessionManager.getInstance().activity.appManager.requestHelper.executeTask(adapter, 48, true, String.valueOf(user.userId));
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }

    public CallsAdapter(MainActivity activity, Object[] items) {
        super(activity, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the holder stored in the view's tag when Android recycles a row, so findViewById
        // runs only once per inflated view.
        CallsViewHolder viewHolder;

        try {
            if (convertView == null) {
                // inflate the layout
                convertView = inflater.inflate(R.layout.calls_grid_item, null);
                viewHolder = new CallsViewHolder();
                viewHolder.personImage = (ImageView) convertView.findViewById(R.id.calls_person_img);
                viewHolder.personName = (TextView) convertView.findViewById(R.id.calls_person_name);
                viewHolder.typeIcon = (ImageView) convertView.findViewById(R.id.calls_type_icon);
                viewHolder.dateText = (TextView) convertView.findViewById(R.id.calls_date);
                viewHolder.videoIcon = (ImageView) convertView.findViewById(R.id.calls_video_icon);
                viewHolder.voiceIcon = (ImageView) convertView.findViewById(R.id.calls_voice_icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CallsViewHolder) convertView.getTag();
            }

            // Every item is cast to Filter; any other type throws, the error is reported, and the
            // row is left as it was.
            final Filter call = (Filter) getItem(position);
            viewHolder.personName.setText(StringUtils.formatName(call.gender, call.ageGroup, call.verifiedOnly));
            viewHolder.dateText.setText(DateUtils.formatRelative(DateUtils.toTimestamp(call.lastSeen)));
            convertView.setBackgroundColor(Color.TRANSPARENT);
            // Rebuilds the call's contact from the stored fields: maxAge holds the user id,
            // country the job, religion the sex, distance the account id, gender the token and
            // minHeight the profile id. This mirrors CallsPanel.recordCall, and the image loader
            // and both click handlers use this object.
            final User user = new User();
            user.userId = call.maxAge;
            user.city = call.city;
            user.job = call.country;
            user.sex = call.religion;
            user.age = call.ageGroup;
            user.accountId = call.distance;
            user.token = call.gender;
            user.profileId = call.minHeight;
            user.active = call.verifiedOnly;
            activity.appManager.requestHelper.gifLoader.loadPersonImage(user, "smallImage=true&circle=true", viewHolder.personImage, "circle");

            // Direction arrow: 'S' gives sent, 'R' received and 'M' missed. Any other value sets
            // nothing, so a recycled row keeps its previous arrow.
            if (call.sortOrder == 'S')
                viewHolder.typeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_calls_arrow_sent));
            else if (call.sortOrder == 'R')
                viewHolder.typeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_calls_arrow_received));
            else if (call.sortOrder == 'M')
                viewHolder.typeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_calls_arrow_missed));

            // recordCall stores 'V' for video and 'A' for audio. The matching icon is tinted red
            // and the other one dark, so any value other than 'V' highlights the voice icon.
            if (call.sortField == 'V') {
                viewHolder.videoIcon.setColorFilter(ContextCompat.getColor(activity, R.color.material_red_600), PorterDuff.Mode.MULTIPLY);
                viewHolder.voiceIcon.setColorFilter(ContextCompat.getColor(activity, R.color.someblack), PorterDuff.Mode.MULTIPLY);
            } else {
                viewHolder.voiceIcon.setColorFilter(ContextCompat.getColor(activity, R.color.material_red_600), PorterDuff.Mode.MULTIPLY);
                viewHolder.videoIcon.setColorFilter(ContextCompat.getColor(activity, R.color.someblack), PorterDuff.Mode.MULTIPLY);
            }

            // Listeners are replaced on every bind, so a recycled view calls the contact of its
            // current row, not the one it was first built for.
            viewHolder.videoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startCall(CallsAdapter.this, user, true);
                }
            });

            viewHolder.voiceIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startCall(CallsAdapter.this, user, false);
                }
            });

            this.cacheView(call, convertView);
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }

        // Returned even after a caught error, so the grid still gets a view, which may be only
        // partly bound or, if inflation failed, null.
        return convertView;
    }

    @Override
    public void onPostExecute(MainActivity activity, int taskId, ServerResult result) {
        // task 61: settings reset, task 48: media call permission check
        if (taskId == 61) {
            // Only a successful reset clears the cached list, and a null list is left alone.
            // Results for other task ids are ignored.
            if (result.isSuccess()) {
                List<TextEntry> entries = AppState.instance.cache.userSettings;
                if (entries != null)
                    entries.clear();
            }
        } else if (taskId == 48) {
            if (result.isSuccess()) {
                // The call starts only from onGranted. A failed check or a denial ends the flow
                // with no message.
                activity.requestPermission(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_WIFI_STATE}, new BaseActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        try {
                            // 'CRV' is passed for a video call and 'CRA' for voice, chosen by the
                            // videoCall field that startCall set.
                            SessionManager.getInstance().startMediaCall(selectedCall, videoCall ? "CRV" : "CRA", false);
                        } catch (Throwable e) {
                            CrashReporter.instance.report(e, true);
                        }
                    }

                    @Override
                    public void onDenied() {
                    }
                });
            }
        }
    }

    @Override
    public String onPreExecute(MainActivity activity, int taskId, Object... params) {
        // Task 48's request starts from the server_check_permission string, adds a profileId query
        // holding params[0] (the user id string passed by startCall), and ends with actionType
        // MEDIA_CALL.
        if (taskId == 48) {
            StringBuilder sb = new StringBuilder();
            Util.appendFormattedAndString(R.string.server_check_permission, new Object[]{}, sb, "?profileId=");
            return Util.appendObjectStringAndBuild(sb, params[0], "&actionType=MEDIA_CALL");
        } else if (taskId == 61)
            return StringUtils.getString(R.string.server_settings_reset);

        // Null is returned for any other task id.
        return null;
    }
}
