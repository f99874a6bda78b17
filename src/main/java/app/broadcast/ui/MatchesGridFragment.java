/*
 * Grid controller for the matches screen that fills its adapter from the cached matches list when
 * attachActivity is called. Each cached profile is marked enabled, the list is saved back to the
 * cache and the main activity's matches badge is updated before the adapter is built. With no
 * cached list or no profiles the adapter gets a null array. onPageRequested loads nothing, so the
 * grid shows only what the cache held.
 */
package app.broadcast.ui;

import android.widget.GridView;

import com.erra.dating.app.R;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.MatchesActivity;

import app.api.mapper.PagedGridController;
import app.model.ProfileDetails;
import app.model.ProfileList;
import app.support.ReservoirCache;
import app.support.SessionManager;

public class MatchesGridFragment extends PagedGridController {

    public MatchesActivity activity;
    public MainActivity mainActivity = SessionManager.getInstance().activity;

    public void attachActivity(MatchesActivity matchesActivity){
        activity = matchesActivity;
        // Refreshed on each attach, so the badge update and the adapter use the current session
        // activity.
        mainActivity = SessionManager.getInstance().activity;
        GridView matchesView = (GridView)activity.findViewById(R.id.matches_grid_view);
        ProfileList matchesList = ReservoirCache.getInstance().getMatches();
        ProfileDetails[] activities = null;
        // The enabled flags, save and badge update happen only when a cached list with profiles
        // exists.
        if(matchesList != null) {
            if(matchesList.profiles != null) {
                activities = new ProfileDetails[matchesList.profiles.size()];
                for(int i=0; i<matchesList.profiles.size(); i++) {
                    activities[i] = matchesList.profiles.get(i);
                    matchesList.profiles.get(i).enabled = true;
                }
                ReservoirCache.getInstance().saveMatches(matchesList);
                mainActivity.updateMatchesBadge(null, matchesList);
            }
        }
        adapter = new MatchesAdapter(mainActivity, activity,this, activities);
        matchesView.setOnItemClickListener(new SharedItemClickListener(this));
        attachToGrid(matchesView);
    }

    @Override
    public void onPageRequested(int page) {

    }

}
