/*
 * One tab of the people search. It inflates its grid once and loads people each time the tab
 * becomes visible. If the tab becomes visible before its view exists, pendingLoad defers the load
 * until onViewCreated. The SearchTask is created on the first load and reused, and every load
 * resets it and asks again for page 0.
 */
package app.account.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.support.CrashReporter;

import com.erra.dating.app.R;

public class PeopleGridFragment extends Fragment {

    /**
     * Set by SearchTabsAdapter to the tab index, and mapped to a search type in loadPeople.
     */
    public int pageType;
    public boolean pendingLoad = false;
    public GridView grid = null;
    public View rootView = null;
    public SearchTask gridLoader = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The inflated view is cached, so later calls return the same root and grid instead of
            // inflating again.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.profile_grid_view, container, false);
                grid = rootView.findViewById(R.id.profile_grid_view);
            }
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs a load that was asked for while the view did not exist yet, then clears the flag so
        // it runs only once.
        if (pendingLoad) {
            loadPeople();
            pendingLoad = false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Becoming hidden does nothing; only becoming visible starts or defers a load.
        if (isVisibleToUser) {
            if (rootView != null) {
                loadPeople();
            } else {
                pendingLoad = true;
            }
        }
    }

    public void loadPeople() {

        if (grid != null) {
            try {
                if (gridLoader == null) {
                    // tab index to search type; the third tab uses type 3
                    int type = pageType;
                    // Tab index to search type: 0 maps to 0, 1 to 1 and 2 to 3, and any other
                    // index is used as it is.
                    if (pageType == 0) type = 0;
                    else if (pageType == 1) type = 1;
                    else if (pageType == 2) type = 3;
                    // The search type is fixed when the loader is created, so a later change to
                    // pageType does not affect this loader.
                    gridLoader = new SearchTask(grid, type);
                }

                // Order: clear the earlier results, ask for the first page, then load "personlist"
                // with the loader's own search type.
                gridLoader.reset();
                gridLoader.onPageRequested(0);
                gridLoader.loadPage("personlist", gridLoader.searchType);
            } catch (Throwable e) {
                CrashReporter.instance.report(e, true);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
