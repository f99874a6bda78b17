/*
 * Fragment for one travel tab, whose travelType is set by the pager before use. onCreateView
 * inflates the grid layout for types 0 and 1 and returns null for any other type. It also wires a
 * button that opens the travel creator with the same type, and hides the description text on the
 * first touch of the grid. loadGrid builds a fresh loader and adapter and asks for page 0. Only
 * type 0 loads from onCreateView; the tabs controller calls loadGrid when a page is selected.
 */
package app.travel;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.erra.dating.app.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.activity.TravelCreatorActivity;

import app.support.StringUtils;
import app.support.CrashReporter;
import app.support.SessionManager;

public class TravelFragment extends Fragment {
    public int travelType;

    public GridView gridView = null;

    public boolean loaded = false;

	/**
	 * Does nothing until onCreateView has found the grid. Every call replaces the loader and
	 * adapter and starts again from page 0, so earlier pages are dropped.
	 */
	public void loadGrid() {
		if (gridView != null) {
			try {
			    TravelGridLoader adapter = new TravelGridLoader(gridView, travelType);
			    MainActivity activity = SessionManager.getInstance().activity;
			    // The adapter has to be on the loader before the page request, because the
			    // loader's response handler adds the parsed items to it.
			    adapter.adapter = new TravelGridAdapter(activity, null, adapter.travelType);
                adapter.attachToGrid(adapter.gridView5);
                adapter.onPageRequested(0);
			}
			catch (Throwable e) {
				// Failures are reported instead of thrown, so the grid keeps whatever it showed
				// before.
				CrashReporter.instance.report(e, true);
			}
		}
	}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        try {
            // Any other type leaves view null, so the fragment shows nothing.
            if (travelType == 0 || travelType == 1) {
                view = inflater.inflate(R.layout.travel_grid_view, container, false);
                gridView = view.findViewById(R.id.travel_grid_view);

                ImageButton creatorButton = (FloatingActionButton) view.findViewById(R.id.travel_creator);
                final TextView creatorDescription = view.findViewById(R.id.travel_creator_description);
                if (travelType == 0)
                    creatorDescription.setText(StringUtils.getString(R.string.travel_seeker_description));
                else if (travelType == 1)
                    creatorDescription.setText(StringUtils.getString(R.string.travel_offer_description));

                creatorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SessionManager.getInstance().activity, TravelCreatorActivity.class);
                        // The creator screen opens for the same travel type as this tab.
                        intent.putExtra("travelType", travelType);
                        startActivity(intent);
                    }
                });

                // hide the creator description as soon as the grid is touched
                gridView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View touchedView, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (creatorDescription.getVisibility() == View.VISIBLE)
                                creatorDescription.setVisibility(View.GONE);
                        }

                        // Returning false lets the grid still handle the touch for scrolling and
                        // item clicks.
                        return false;
                    }
                });
            }

            // The loaded flag stops a recreated view of the first tab from fetching again. Type 1
            // waits for the tabs controller's page selection instead.
            if (travelType == 0 && !loaded) {
                loadGrid();
                loaded = true;
            }
        }
        catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }

        return view;
    }
}
