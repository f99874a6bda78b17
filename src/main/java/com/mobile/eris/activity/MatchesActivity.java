/*
 * Sets up a screen with a toolbar whose up arrow closes it, then creates a MatchesGridFragment and
 * attaches it to this activity. All setup runs in one try block, so a failure at any step is
 * reported and the later steps are skipped, leaving the screen partly built instead of crashing
 * the app.
 */
package com.mobile.eris.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.erra.dating.app.R;

import app.base.ui.BaseActivity;
import app.broadcast.ui.MatchesGridFragment;
import app.support.CrashReporter;

/**
 * The user's matches from next-match, read from the local cache and shown in a grid.
 */
public class MatchesActivity extends BaseActivity {
    public Toolbar toolbar;
    public MatchesGridFragment matchesGrid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_matches);
            toolbar = findViewById(R.id.matchesToolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            // The grid is filled from the cached matches; no request is sent.
            matchesGrid = new MatchesGridFragment();
            matchesGrid.attachActivity(this);
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's up arrow; finishing closes this screen, and returning
        // true marks the tap as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
