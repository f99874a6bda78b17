/*
 * Shows the available themes as a three-column grid of circle images. Each cell carries its
 * AppTheme as a view tag and gets a ThemeSelectListener that holds the adapter. A "themeChanged"
 * extra equal to "true" sets a flag, and finishing with that flag set starts MainActivity with
 * clear-top and new-task flags and the same extra. onPause turns off the transition animation.
 */
package com.mobile.eris.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.erra.dating.app.R;

import app.base.ui.BaseActivity;
import app.base.ui.ThemeSelectListener;
import app.support.CrashReporter;
import app.support.StringUtils;
import app.theme.AppTheme;

import java.util.List;

public class ThemeActivity extends BaseActivity {

    /**
     * Set in onCreate from the launching intent; finish reads it to decide whether to restart
     * MainActivity.
     */
    public boolean themeChanged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_theme);


            Toolbar toolbar = (Toolbar) findViewById(R.id.themeToolbar);
            toolbar.setTitle(StringUtils.getString(R.string.theme_title));
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            Intent i = getIntent();
            // Calling equals on the constant means a missing extra gives false rather than
            // throwing; only the exact string "true" counts.
            themeChanged = "true".equals(i.getStringExtra("themeChanged"));
            RecyclerView rv = (RecyclerView) findViewById(R.id.theme_recyclerview);
            ThemeListAdapter adapter = new ThemeListAdapter(AppTheme.getThemes());

            rv.setLayoutManager(new GridLayoutManager(this, 3));
            rv.setAdapter(adapter);
        } catch (Throwable e1) {
            CrashReporter.instance.report(e1, true);
        }
    }

    /**
     * Clear-top closes any activities above an existing instance of the target in its task. The
     * extra tells the started screen that the theme changed.
     */
    public void launchActivity(Class aClass) {
        Intent intent = new Intent(this, aClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("themeChanged", "true");
        startActivity(intent);
    }

    /**
     * super.finish runs first; the restart then covers the home arrow and any other finish call
     * while the flag is set.
     */
    @Override
    public void finish() {
        super.finish();
        if(themeChanged) {
            launchActivity(MainActivity.class);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * A raw adapter, so onBindViewHolder must cast the holder. The cast holds because
     * onCreateViewHolder returns only ThemeViewHolder.
     */
    public class ThemeListAdapter
            extends RecyclerView.Adapter {

        public List<AppTheme> items;
        /** The screen that owns this list; ThemeSelectListener relaunches it. */
        public final ThemeActivity activity = ThemeActivity.this;

        public ThemeListAdapter(List<AppTheme> themes) {
            this.items = themes;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ThemeViewHolder themeViewHolder = (ThemeViewHolder) holder;
            // Positions index the list from AppTheme.getThemes() exactly as the constructor
            // received it.
            AppTheme theme = items.get(position);
            themeViewHolder.themeImage.setImageResource(theme.circleDrawable);
            // The tag carries the theme to the click listener; each bind attaches a new listener.
            themeViewHolder.itemView.setTag(theme);
            themeViewHolder.itemView.setOnClickListener(new ThemeSelectListener(this));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing the parent keeps the item's layout params, while false for attachToRoot
            // leaves attaching the view to the RecyclerView.
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.theme_list_item, parent, false);
            return new ThemeViewHolder(view);
        }
    }


    public class ThemeViewHolder extends RecyclerView.ViewHolder {
        public ImageView themeImage;

        public ThemeViewHolder(View itemView) {
            super(itemView);
            this.themeImage = (ImageView) itemView.findViewById(R.id.theme_image_color);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing 0 for both animations turns off the transition when this screen pauses.
        overridePendingTransition(0,0);
    }
}
