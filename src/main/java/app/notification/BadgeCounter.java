/*
 * Keeps the navigation drawer's unread badges in step with counts held in the shared AppState chat
 * state. refresh posts request task 28 with notify type "A" and a firstCount flag. onPreExecute
 * builds that request's query, and onPostExecute copies the returned counts into the chat state
 * and calls refreshMenu. decrementCount and setCount change counts locally and also call
 * refreshMenu, which draws each badge through setBadge and passes the counts to the session
 * activity. decrementCount, setCount and refreshMenu skip their work while the chat state is null.
 */
package app.notification;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import app.api.mapper.AppState;
import app.chat.photo.ServiceNews;
import app.image.LayoutUtils;
import app.model.BadgeCounts;
import app.model.ServerResult;
import app.network.RequestListener;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;
import app.util.Util;

import com.erra.dating.app.R;
import com.google.android.material.navigation.NavigationView;
import com.mobile.eris.activity.MainActivity;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class : BadgeCounter.
 */
@SuppressWarnings({"EmptyMethod", "unused"})
public class BadgeCounter implements RequestListener {

    // Set from the first request parameter in onPreExecute; refresh passes "A".
    public String notifyType;

    // Shared instance. The counts themselves live in AppState.instance.chatState, not in this
    // object.
    public static BadgeCounter instance = new BadgeCounter();

    // Starts a count request. With firstCount true, the chat state is first replaced by an empty
    // BadgeCounts, so earlier counts are gone until the response arrives. The flag is also sent as
    // the string "true" or "false", which onPreExecute reads to decide whether to add the last
    // news id. Any failure, including a missing session activity, is reported rather than thrown.
    public void refresh(boolean firstCount) {
        if(firstCount) {
            AppState.instance.chatState = new BadgeCounts();
        }
        try {
            Objects.requireNonNull(SessionManager.getInstance().activity);
            Objects.requireNonNull(SessionManager.getInstance().activity);
            // When the request helper is absent, the request is skipped silently.
            if(SessionManager.getInstance().activity.appManager.requestHelper != null) {
                Objects.requireNonNull(SessionManager.getInstance().activity);
                MainActivity.appManager.requestHelper.executeTask(this, 28, false, "A", String.valueOf(firstCount));
            }
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }

    // Draws a count as a round red badge in the menu item's action view, or clears it. Items whose
    // action view is null are left untouched.
    public void setBadge(MenuItem itemId, int count) {
        TextView actionView = (TextView) MenuItemCompat.getActionView(itemId);
        if(actionView != null) {
            if(count > 0) {
                // Counts are capped for display: 150 shows as "  +99  " and 7 as "  +7  ". Zero
                // and negative counts clear the text and background instead.
                if(count > 99) {
                    count = 99;
                }
                actionView.setTypeface(null, Typeface.NORMAL);
                actionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                // Produces a 30dp square with a 9dp top margin, converted to pixels for the
                // session activity's display.
                int size = LayoutUtils.dpToPx(SessionManager.getInstance().activity, 30);
                int margin = LayoutUtils.dpToPx(SessionManager.getInstance().activity, 9);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)actionView.getLayoutParams();
                // When the view has no layout params yet, fresh wrap-content ones are made and
                // then resized below.
                if(layoutParams == null) {
                    layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                }
                layoutParams.height = size;
                layoutParams.width = size;
                layoutParams.setMargins(0, margin, 0, 0);
                actionView.setGravity(Gravity.CENTER);
                actionView.setLayoutParams(layoutParams);
                actionView.setBackground(SessionManager.getInstance().activity.getResources().getDrawable(R.drawable.round_red_bg));
                actionView.setTextColor(SessionManager.getInstance().activity.getResources().getColor(R.color.white));
                String text = "  +" + String.valueOf(count) + "  ";
                actionView.setText(text);
            } else {
                actionView.setText("");
                actionView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    // Subtracts the value of eventId (0 when null) from the count matching eventType and clamps
    // the result at zero, so a message count of 3 lowered by 5 becomes 0. An unrecognised type
    // changes nothing but still refreshes the menu. A null eventType throws and is reported by the
    // catch.
    public void decrementCount(String eventType, Long eventId) {
        try {
            BadgeCounts badgeCounts = AppState.instance.chatState;
            Long eventCount = eventId == null ? 0L : eventId;
            if(badgeCounts != null) {
                if(eventType.equals("TYPE_MESSAGE")) {
                    badgeCounts.messageCount = badgeCounts.messageCount - eventCount.intValue();
                    if(badgeCounts.messageCount < 0) {
                        badgeCounts.messageCount = 0;
                    }
                } else if(eventType.equals("TYPE_VISITOR")) {
                    badgeCounts.visitorCount = badgeCounts.visitorCount - eventCount.intValue();
                    if(badgeCounts.visitorCount < 0) {
                        badgeCounts.visitorCount = 0;
                    }
                } else if(eventType.equals("TYPE_NOTIFICATION")) {
                    badgeCounts.notificationCount = badgeCounts.notificationCount - eventCount.intValue();
                    if(badgeCounts.notificationCount < 0) {
                        badgeCounts.notificationCount = 0;
                    }
                } else if(eventType.equals("TYPE_MEETING")) {
                    badgeCounts.meetingCount = badgeCounts.meetingCount - eventCount.intValue();
                    if(badgeCounts.meetingCount < 0) {
                        badgeCounts.meetingCount = 0;
                    }
                } else if(eventType.equals("TYPE_GIFT")) {
                    badgeCounts.giftCount = badgeCounts.giftCount - eventCount.intValue();
                    if(badgeCounts.giftCount < 0) {
                        badgeCounts.giftCount = 0;
                    }
                } else if(eventType.equals("TYPE_GROUP_MESSAGE")) {
                    if(eventCount == null) {
                        eventCount = 0L;
                    }
                    // A null group count keeps the group entry hidden (see refreshMenu), so it
                    // stays null instead of being decremented.
                    if(badgeCounts.groupMessageCount != null) {
                        badgeCounts.groupMessageCount = badgeCounts.groupMessageCount - eventCount.intValue();
                        if(badgeCounts.groupMessageCount < 0) {
                            badgeCounts.groupMessageCount = 0;
                        }
                    }
                }

                refreshMenu();
            }
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }

    // Sets the count of an event type outright, e.g. 0 once its list has been loaded, then
    // refreshes the menu. Only the meeting count is set this way.
    public void setCount(String eventType, long count) {
        try {
            BadgeCounts badgeCounts = AppState.instance.chatState;
            if (badgeCounts != null && "TYPE_MEETING".equals(eventType)) {
                badgeCounts.meetingCount = (int) count;
                refreshMenu();
            }
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }

    // Pushes the current counts into the navigation drawer and then to the session activity
    // through updateBadges. Nothing happens when the drawer view or the counts are missing.
    // Errors, including a missing session activity, are reported.
    public void refreshMenu() {
        try {
            BadgeCounts badgeCounts = AppState.instance.chatState;
            NavigationView navigationView = (NavigationView) SessionManager.getInstance().activity.findViewById(R.id.nav_view);
            if(navigationView != null && badgeCounts != null) {
                Menu  menu = navigationView.getMenu();
                setBadge(menu.findItem(R.id.nav_messages), badgeCounts.messageCount);
                MenuItem groupMessage = menu.findItem(R.id.nav_group_messages);
                // The group entry is shown only once a group count exists. A null count hides it,
                // while 0 shows it with an empty badge.
                if(badgeCounts.groupMessageCount != null && badgeCounts.groupMessageCount >= 0) {
                    groupMessage.setVisible(true);
                    setBadge(groupMessage, badgeCounts.groupMessageCount);
                } else {
                    groupMessage.setVisible(false);
                }
                setBadge(menu.findItem(R.id.nav_visitors), badgeCounts.visitorCount);
                setBadge(menu.findItem(R.id.nav_notifications), badgeCounts.notificationCount);
                // Meeting and news counts are not drawn in the drawer here; they reach the session
                // activity only through updateBadges.
                setBadge(menu.findItem(R.id.nav_gifts), badgeCounts.giftCount);

                SessionManager.getInstance().activity.updateBadges(badgeCounts);
            }
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }


    // Applies a successful task-28 response. Each key that is present and non-null in the data
    // object overwrites its chat state field, and absent keys keep their old values. getInt throws
    // JSONException for a non-numeric value, which this method passes to its caller. The menu is
    // refreshed even when the response has no data.
    @Override
    public void onPostExecute(MainActivity requestActivity, int type, ServerResult result) throws JSONException {
        if(type == 28 && result.success) {
            BadgeCounts badgeCounts = AppState.instance.chatState;
            if(result.response != null && !result.response.isNull("data")) {
                JSONObject jobject = result.response.getJSONObject("data");
                if(jobject != null) {
                    if (!jobject.isNull("alarmCount")) {
                        badgeCounts.notificationCount = jobject.getInt("alarmCount");
                    }
                    if (!jobject.isNull("chatCount")) {
                        @SuppressWarnings("unused")
                        int chatCount = jobject.getInt("chatCount");
                    }
                    if (!jobject.isNull("friendshipRequestCount")) {
                        @SuppressWarnings("unused")
                        int friendshipCount = jobject.getInt("friendshipRequestCount");
                    }
                    if (!jobject.isNull("giftCount")) {
                        badgeCounts.giftCount = jobject.getInt("giftCount");
                    }
                    if (!jobject.isNull("interestCount")) {
                        @SuppressWarnings("unused")
                        int interestCount = jobject.getInt("interestCount");
                    }
                    if (!jobject.isNull("newsCount")) {
                        badgeCounts.newsCount = jobject.getInt("newsCount");
                    }
                    if (!jobject.isNull("mediaCount")) {
                        @SuppressWarnings("unused")
                        int mediaCount = jobject.getInt("mediaCount");
                    }
                    if (!jobject.isNull("meetingCount")) {
                        badgeCounts.meetingCount = jobject.getInt("meetingCount");
                    }
                    if (!jobject.isNull("messageCount")) {
                        badgeCounts.messageCount = jobject.getInt("messageCount");
                    }
                    if (!jobject.isNull("visitorCount")) {
                        badgeCounts.visitorCount = jobject.getInt("visitorCount");
                    }
                    if (!jobject.isNull("groupMesageCount")) {
                        badgeCounts.groupMessageCount = jobject.getInt("groupMesageCount");
                    }
                }
            }
            refreshMenu();
        }
    }

    // Builds the query for task 28 from the counter resource string followed by the notify type
    // and firstCount. Example: parameters "A" and "true" with a saved news id of "42" give the
    // resource path plus "?notifyType=A&firstCount=true&lastNewsId=42". Any other type returns
    // null.
    @Override
    public String onPreExecute(MainActivity requestActivity, int type, Object... parameters) {
        if(type == 28) {
            notifyType = (String)parameters[0];
            StringBuilder sb = new StringBuilder();
            Util.appendFormattedAndString(R.string.server_counter_allcounts, new Object[] {}, sb, "?notifyType=");
            String query = sb.append(notifyType).append("&firstCount=").append(parameters[1]).toString();
            if("true".equals(parameters[1])) {
                // Creates the service-news singleton if it does not exist yet, before the saved
                // news id is read.
                if(ServiceNews.instance == null) {
                    ServiceNews.instance = new ServiceNews();
                }
                Long lastNewsId = null;
                Objects.requireNonNull(ServiceNews.instance);
                Objects.requireNonNull(SessionManager.getInstance().activity);
                SharedPreferences lastMessageIdPreferences = MainActivity.appManager.preferences.prefs;
                String lastMessageId = null;
                if(lastMessageIdPreferences != null) {
                    lastMessageId = lastMessageIdPreferences.getString("LAST_SERVICE_NEWS_MSGID", null);
                }
                // An empty or missing saved id adds no lastNewsId. A non-numeric one makes
                // parseLong throw NumberFormatException, which is not caught here.
                if(!StringUtils.isEmpty(lastMessageId)) {
                    lastNewsId = Long.parseLong(lastMessageId);
                }
                if(lastNewsId != null) {
                    query = query + "&lastNewsId=" + lastNewsId;
                }
            }
            return query;
        }
        return null;

    }

}
