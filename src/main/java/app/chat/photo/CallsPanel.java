/*
 * Shows the cached call history in a grid and keeps that cache up to date. recordCall stores each
 * new call in ReservoirCache through addCall, and markCallRead updates entries found by their
 * creation time. showCallsGrid reads the list, sets every entry enabled, saves it and builds a
 * CallsAdapter over it. Each path refreshes the calls badge after it saves, and row taps go to
 * ChatItemClickListener.
 */
package app.chat.photo;

import android.widget.GridView;

import com.erra.dating.app.R;
import com.google.android.gms.common.util.CollectionUtils;
import com.mobile.eris.activity.MainActivity;

import app.api.mapper.ActivityStack;
import app.api.mapper.PagedGridController;
import app.model.Filter;
import app.model.FilterList;
import app.model.User;
import app.notification.BadgeCounter;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.ReservoirCache;
import app.support.SessionManager;

public class CallsPanel extends PagedGridController {

    public void showCallsGrid() {
        GridView gridView = null;

        MainActivity activity = SessionManager.getInstance().activity;
        gridView = (GridView) ActivityStack.instance.getCurrentActivity().getViewFromLayout(R.layout.calls_grid_view, R.id.calls_grid_view);
        FilterList filters = ReservoirCache.getInstance().getCalls();
        Filter[] items = null;

        // With no cached calls, items stays null and the adapter is built over null. The cache and
        // the badge are then left untouched.
        if (filters != null && !CollectionUtils.isEmpty(filters.filters)) {
            items = new Filter[filters.filters.size()];

            for (int j = 0; j < filters.filters.size(); j++) {
                // Entries are the same objects as in the cached list, so setting enabled here
                // changes what saveCalls writes. recordCall saves missed calls with enabled false,
                // and opening the grid sets every one of them to true.
                items[j] = filters.filters.get(j);
                items[j].enabled = true;
            }

            ReservoirCache.getInstance().saveCalls(filters);
            activity.updateCallsBadge(null, filters);
        }

        adapter = new CallsAdapter(activity, items);
        gridView.setOnItemClickListener(new ChatItemClickListener(this, activity));
        activity.showDynamicContent(gridView, R.string.left_menu_calls);
        // The amount works out to 50L.
        BadgeCounter.instance.decrementCount("TYPE_CALLS", Long.parseLong(String.valueOf(50)));
        this.attachToGrid(gridView);
        // pageIndex is reset after attaching. onPageRequested only records the requested page and
        // loads nothing.
        pageIndex = 0;
    }

    @Override
    public void onPageRequested(int newPage) {
        pageIndex = newPage;
    }

    public void markCallRead(final Long profileId) {
        if (profileId == null)
            return;

        try {
            FilterList filters = ReservoirCache.getInstance().getCalls();

            if (filters != null && filters.filters != null && filters.filters.size() > 0) {
                boolean modified = false;

                for (Filter c : filters.filters) {
                    // Matches on minAge, which recordCall fills with the creation time in
                    // milliseconds and returns, so the argument is that returned value.
                    if (profileId.equals(c.minAge)) {
                        // 'R' makes the adapter draw the received arrow. Every matching entry is
                        // changed, and the cache is saved only if at least one entry matched.
                        c.sortOrder = 'R';
                        c.enabled = true;
                        modified = true;
                    }
                }

                if (modified) {
                    ReservoirCache.getInstance().saveCalls(filters);
                    SessionManager.getInstance().activity.updateCallsBadge(null, filters);
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    public Long recordCall(User profile, char callType, final boolean videoCall) {
        try {
            Filter call = new Filter();

            // A null profile stores nothing and returns null.
            if (profile != null) {
                call.ageGroup = profile.age;
                call.gender = profile.token;
                call.minHeight = profile.profileId;
                call.maxAge = profile.userId;
                call.country = profile.job;
                call.city = profile.city;
                call.verifiedOnly = profile.isSelf();
                call.distance = profile.accountId;
                // callType is the direction char the adapter draws ('S', 'R' or 'M'). A missed
                // call ('M') is stored with enabled false, and any other type with true.
                call.sortOrder = callType;
                call.lastSeen = DateUtils.now().getTime();
                call.religion = profile.sex;
                call.sortField = videoCall ? 'V' : 'A';
                // minAge doubles as the entry's id: it is returned to the caller and is the key
                // markCallRead looks up.
                call.minAge = DateUtils.currentTimeMillis();
                call.enabled = (callType != 'M');

                FilterList calls = ReservoirCache.getInstance().addCall(call);
                SessionManager.getInstance().activity.updateCallsBadge(null, calls);
                return call.minAge;
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }

        return null;
    }
}
