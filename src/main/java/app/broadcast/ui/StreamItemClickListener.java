/*
 * Item click handler that starts joining a stream from the broadcast list. It refuses while
 * another join is in progress, then marks a join as in progress and asks the web socket to connect
 * after a delay. The clicked session is blocked from joining if it was seen less than 15 seconds
 * ago in the fragment's shared userIdMap. Otherwise the fragment checks membership, and only a
 * member goes on to the pre-view request.
 */
package app.broadcast.ui;

import android.view.View;
import android.widget.AdapterView;

import app.model.Session;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.SessionManager;
import app.support.StringUtils;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;

public class StreamItemClickListener implements android.widget.AdapterView.OnItemClickListener {

    private final BroadcastListFragment fragment;
    private final MainActivity activity;
    public StreamItemClickListener(BroadcastListFragment fragment, MainActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // 15 * 1000 = 15000 ms, which is the 15-second window compared below.
            int MIN_WAIT_TIME = 15 * 1000;

            // The retry counter is reset on every click, including clicks that are then refused.
            fragment.mRetryCount = 0;
            // isJoining blocks a second join while one is in progress. It is reset here on the
            // wait path and on any error.
            if(BroadcastListFragment.isJoining) {
                SessionManager.getInstance().activity.showToast("Please close the previous stream");
                return;
            }
            BroadcastListFragment.isJoining = true;
            // The connect call runs before the wait check, so a click that is refused for waiting
            // still asks for the delayed connect.
            SessionManager.getInstance().activity.getWebSocket().connectWithDelay(false, null);
            Session session = (Session) fragment.adapter.getItem(position);

            // The map is keyed by session.endTime. A missing entry gives null, which means no
            // wait.
            Long lastTime = BroadcastListFragment.userIdMap.get(session.endTime);
            Long currentTime = DateUtils.currentTimeMillis();
            // Example: a time 10000 ms old gives 10000 < 15000, so the click is refused. A time
            // 20000 ms old is allowed.
            boolean isWaiting = lastTime != null && (currentTime - lastTime) < MIN_WAIT_TIME;
            if (isWaiting) {
                BroadcastListFragment.isJoining = false;
                activity.showToast(StringUtils.getString(R.string.restrict_youareblocked));
            }else{
                // fragment.selectedMember is read on the next line, so it must be non-null
                // whenever onMemberSelected returns true.
                boolean isMember = fragment.onMemberSelected(session, activity, false);
                if (isMember)
                    fragment.requestBeforeView(activity, session.endTime, fragment.selectedMember.startTime, fragment.selectedMember.roomId, false);
            }
        }catch (Throwable e){
            // Throwable is caught rather than Exception, so even an Error clears the flag and a
            // later click is not blocked forever.
            BroadcastListFragment.isJoining = false;
            CrashReporter.instance.report(e, true);
        }
    }

}
