/*
 * Sets up a screen with a toolbar whose up arrow closes it, reads the profile id from the
 * PROFILE_ID extra and hands it, with this activity, to a new OtherProfilesLoader through init.
 * All setup runs in one try block, so a failure is reported and skips the remaining steps.
 */
package com.mobile.eris.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.erra.dating.app.R;

import app.account.ui.OtherProfilesLoader;
import app.base.ui.BaseActivity;
import app.support.CrashReporter;

/**
 * The other profiles of the person whose profile was open (PROFILE_ID extra), loaded page by page
 * into a grid with their count.
 */
public class OtherProfilesActivity extends BaseActivity {
    public Toolbar toolbar;
    public OtherProfilesLoader loader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_other_profiles);
            toolbar = findViewById(R.id.otherProfilesToolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            // getExtras returns null when the intent has no extras, which throws here and is
            // reported below, so no loader is created; a bundle without the key gives 0.
            Long profileId = getIntent().getExtras().getLong("PROFILE_ID");
            loader = new OtherProfilesLoader();
            loader.init(this, profileId);
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
