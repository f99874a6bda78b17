/*
 * Shows a grid of recorded media files handed in as one pipe-separated "files" extra, returns the
 * chosen file to the caller as an activity result, and offers a delete-all menu action. The
 * mediaFiles array is shared state. onCreate fills it, the delete-all branch clears it, and
 * populateGrid rebuilds the adapter from whatever it holds at that moment.
 */
package com.mobile.eris.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;

import com.erra.dating.app.R;

import app.chat.photo.MediaPreviewAdapter;
import app.base.ui.BaseActivity;
import app.api.mapper.AdAwareBaseAdapter;
import app.media.CallMediaRecorder;
import app.support.StringUtils;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.util.Util;

import java.io.File;

public class MediaSelectionActivity extends BaseActivity {

    /**
     * Stays null when the "files" extra is empty, and is set back to null after delete-all.
     */
    public String[] mediaFiles;
    public AdAwareBaseAdapter gridAdapter;

    public void populateGrid() {
        GridView gridView = (GridView) findViewById(R.id.media_selection_grid);
        // A new adapter is built on every call, so calling this again after mediaFiles changes is
        // how the grid is refreshed.
        gridAdapter = new MediaPreviewAdapter(SessionManager.getInstance().activity, mediaFiles, this);
        gridView.setAdapter(gridAdapter);
    }

    /**
     * Returns the chosen recording to the chat, which sends it as a voice or video message from
     * the "filePath" and "msgId" extras.
     */
    public void onSelected(String filePath, String msgId) {
        Intent result = new Intent();
        result.putExtra("filePath", filePath);
        result.putExtra("msgId", msgId);
        // RESULT_OK and the two extras reach the caller's onActivityResult once finish() closes
        // this screen.
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            setContentView(R.layout.activity_media_selection);

            //Toolbar
            Toolbar toolbar = (Toolbar) findViewById(R.id.mediaSelectorPageToolbar);
            toolbar.setTitle(StringUtils.getString(R.string.mediaselection_videoselection));
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            // If the activity was started without extras, getExtras() returns null and the
            // resulting exception is handled by the catch below.
            String argsString = getIntent().getExtras().getString("files");
            if (!StringUtils.isEmpty(argsString)) {
                // The pipe is escaped because split takes a regex. For example, "a.mp4|b.mp4"
                // gives two entries.
                mediaFiles = argsString.split("\\|");
            }

            populateGrid();
        } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // There is no early return, so the home case also falls through to
        // super.onOptionsItemSelected.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        if (item.getItemId() == R.id.action_delete_all) {
            if (mediaFiles != null && mediaFiles.length > 0) {
                for (String file : mediaFiles) {
                    Long maxFileAge = CallMediaRecorder.maxFileAgeMs;
                    File videoFile = new File(file);
                    if (videoFile.exists()) {
                        // The recording is only removed together with its .3gp audio counterpart
                        String audioPath = Util.concatTwo(videoFile.getAbsolutePath().substring(0, videoFile.getAbsolutePath().lastIndexOf(".")), ".3gp");
                        File audioFile = new File(audioPath);
                        if (audioFile.exists()) {
                            audioFile.delete();
                            videoFile.delete();
                        }
                    }

                }
                // The list is cleared for all entries, including ones whose pair was not found and
                // whose files stayed on disk, so the rebuilt grid is empty.
                mediaFiles = null;
            }

            // Runs even when there was nothing to delete.
            populateGrid();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mediaselector_top_menu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }
}
