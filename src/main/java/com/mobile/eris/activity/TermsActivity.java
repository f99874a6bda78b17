package com.mobile.eris.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.erra.dating.app.R;

import app.base.ui.BaseActivity;
import app.support.CrashReporter;
import app.support.StringUtils;

/**
 * The terms of use. The TYPE_BRODCASTING extra picks the live stream rules instead of the general
 * terms and privacy policy. The text is part of the app, so it opens before login too.
 */
public class TermsActivity extends BaseActivity {
    public Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_terms);
            toolbar = findViewById(R.id.termsToolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            boolean broadcasting = getIntent().getBooleanExtra("TYPE_BRODCASTING", false);
            TextView termsText = findViewById(R.id.terms_text);
            StringUtils.setText(termsText, StringUtils.getString(broadcasting ? R.string.terms_broadcasting_text : R.string.terms_policy_text), false);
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
