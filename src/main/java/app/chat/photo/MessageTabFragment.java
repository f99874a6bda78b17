/*
 * A lazily loaded page of the message tabs that builds its grid view once and fills it only when
 * the page becomes visible. setUserVisibleHint triggers loadData when the view already exists;
 * otherwise it sets pendingLoad, and onViewCreated runs the deferred load. loadData creates the
 * grid controller on first use, resets it to page 0 and asks it to load a page from "msglist" or
 * "friendlist" according to the controller's mode. Failures are sent to CrashReporter rather than
 * thrown.
 */
package app.chat.photo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.erra.dating.app.R;

import app.support.CrashReporter;

public class MessageTabFragment extends Fragment {
    /**
     * Set by MessageTabsAdapter.getItem before the view is created; it selects the layout and is
     * passed to the controller.
     */
    public int tabIndex;
    public GridView grid = null;
    public MessageGridController presenter;
    /**
     * Set when the page became visible before its view existed; cleared after the deferred load in
     * onViewCreated.
     */
    public boolean pendingLoad = false;
    public View rootView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Does nothing until onCreateView has found the grid.
     */
    public void loadData(){
        if(grid!=null)try{
            if(presenter ==null){
                presenter = new MessageGridController(grid, tabIndex);
            }
            // Reset before requesting page 0 so each visit reloads from the start instead of
            // appending to old rows.
            presenter.reset();
            presenter.onPageRequested(0);
            int mode = presenter.mode;
            String go;
            // Modes 0 to 2 load "msglist", 3 and 4 load "friendlist"; any other mode returns
            // without loading.
            if(mode==0 || mode==1 || mode==2) go = "msglist";
            else if(mode==3 || mode==4) go = "friendlist";
            else return;
            presenter.loadPage(go, mode);
        }catch(Throwable t){
            CrashReporter.instance.report(t, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The inflated view is kept and returned again on later calls, so the grid and its
            // controller survive the page being recreated.
            if (rootView == null) {
                // Tabs 0 to 2 use the message grid layout, every other tab uses the people grid
                // layout.
                if (tabIndex == 0 || tabIndex == 1 || tabIndex == 2) {
                    rootView = inflater.inflate(R.layout.msg_grid_view, container, false);
                    grid = (GridView) rootView.findViewById(R.id.msg_grid_view);
                } else {
                    rootView = inflater.inflate(R.layout.people_grid_view, container, false);
                    grid = (GridView) rootView.findViewById(R.id.people_grid_view);
                }
            }
        }catch (Throwable t) {
            CrashReporter.instance.report(t, true);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(pendingLoad){
            this.loadData();
            pendingLoad=false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            if(rootView !=null){
                this.loadData();
            }else{
                pendingLoad = true;
            }
        }
    }
}
