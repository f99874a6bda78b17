/*
 * Runs the photo verification screen: it shows a gesture image for the member to copy, opens a
 * camera screen on request, and passes any resulting file ID back to the profile editor. A file ID
 * can arrive in two ways: through request code 9 from the camera screen, or through the
 * PhotoPicker callback that request code 3 feeds. Both end in returnVerificationFile, which closes
 * this screen and reopens the editor. onCreate must set the layout and read mainActivity before
 * setupGesturePhoto, because the view lookups and the image loader depend on them. Failures in
 * each entry point are reported to CrashReporter rather than thrown on.
 */
package com.mobile.eris.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import app.api.mapper.ActivityStack;
import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.image.PhotoPicker;
import app.model.ServerResult;
import app.network.RequestListener;
import app.support.StringUtils;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.PreferenceStore;
import app.support.SessionManager;

public class PhotoValidatorActivity extends BaseActivity implements RequestListener {

    /**
     * Handles the results of the photo picker
     */
    public PhotoPicker mediaHandler;

    /**
     * Reference to the main activity singleton
     */
    public MainActivity mainActivity;
    /**
     * Sent as activeTabIndex so the reopened editor starts on its first tab.
     */
    public static final int DEFAULT_INDEX = 0;

    /**
     * Closes the activity and sends the verification file ID to user edit page
     */
    public final void returnVerificationFile(Long fileId) {
        // close the update user activity if it's open
        BaseActivity activity = ActivityStack.instance.findLatestOf(UpdateUserActivity.class);
        // The most recent editor instance is finished here so that the editor started below
        // replaces it rather than stacking on top of it.
        if (activity != null) {
            activity.finish();
        }

        Intent intent = new Intent(PhotoValidatorActivity.this, UpdateUserActivity.class);
        intent.putExtra("activeTabIndex", DEFAULT_INDEX);

        // With no file ID the editor still reopens, but the cached code and the stored preference
        // are left as they were.
        if (fileId != null) {
            // Only the cached value "FV" becomes "FP"; every other value, null included, becomes
            // "SP" because equals is called on the literal.
            if ("FV".equals(AppState.instance.cache.pronouns)) {
                AppState.instance.cache.pronouns = "FP";
            } else {
                AppState.instance.cache.pronouns = "SP";
            }
            // remember the verification file
            PreferenceStore preferenceStore = mainActivity.appManager.preferences;
            SharedPreferences preferences = preferenceStore.prefs;
            // commit writes synchronously, so the ID is stored before the editor starts; when
            // prefs is null the ID travels only as the intent extra.
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("VERIFICATION_FILE_ID", String.valueOf(fileId));
                editor.commit();
            }
            intent.putExtra("VERIFICATION_FILE_ID", fileId);
        }

        startActivity(intent);
        // Finishing removes the validator from the back stack, so pressing back in the editor does
        // not return here.
        finish();
    }

    /**
     * Displays the gesture image the user has to copy and
     * opens the camera when the take photo button is clicked
     */
    public void setupGesturePhoto() {
        try {
            ImageView imageView = (ImageView) findViewById(com.erra.dating.app.R.id.photo_validator_gesture);
            // The gesture image is chosen by the member's sex, so each sex code needs a matching
            // image on the server.
            String url = AppUtils.getServerBaseUrl() + "/img/gestures/" + AppState.instance.cache.sex + ".jpg";
            mainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(url, imageView);

            View view = findViewById(com.erra.dating.app.R.id.photo_validator_take_photo);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The permission request goes through whichever activity the stack reports as
                    // current, but the camera screen is started from this activity with code 9, so
                    // its result comes back to onActivityResult here.
                    ActivityStack.instance.getCurrentActivity().requestPermission(new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, new PermissionCallback() {
                        @Override
                        public void onGranted() {
                            try {
                                final Intent intent = new Intent(getApplicationContext(), PhotoShotActivity.class);
                                startActivityForResult(intent, 9);
                            } catch (Throwable th) {
                                CrashReporter.instance.report(th, true);
                            }
                        }

                        // A denial does nothing, and the button stays usable for another try.
                        @Override
                        public void onDenied() {

                        }
                    });
                }
            });
        } catch (Throwable th) {
            CrashReporter.instance.report(th, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);

            // Code 3 results belong to the PhotoPicker, whose upload callback calls
            // returnVerificationFile.
            if (requestCode == 3) {
                mediaHandler.handleActivityResult(requestCode, resultCode, data);
            } else if (requestCode == 9 && data != null) {
                // The camera result is used only when its extras carry VERIFICATION_FILE_ID;
                // getLong returns a primitive, so on this path returnVerificationFile always
                // receives a non-null ID.
                if (data.getExtras().containsKey("VERIFICATION_FILE_ID")) {
                    returnVerificationFile(data.getExtras().getLong("VERIFICATION_FILE_ID"));
                }
            }
        } catch (Throwable th) {
            CrashReporter.instance.report(th, true);
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // wrap everything within try/catch block to report the crashes
        try {
            setContentView(com.erra.dating.app.R.layout.activity_photo_validator);
            mainActivity = SessionManager.getInstance().activity;

            Toolbar toolbar = (Toolbar) findViewById(com.erra.dating.app.R.id.photoValidatorToolbar);
            toolbar.setTitle(StringUtils.getString(com.erra.dating.app.R.string.photo_validator_title));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            // Uploads through the picker lead into the same returnVerificationFile path as camera
            // results.
            mediaHandler = new PhotoPicker(new PhotoPicker.UploadCallback() {
                @Override
                public void onFileId(Long fileId) {
                    returnVerificationFile(fileId);
                }
            });

            setupGesturePhoto();
        } catch (Throwable th) {
            CrashReporter.instance.report(th, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes the screen without a result and still passes the item to the base
        // class.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Neither request hook does any work on this screen, and onPreExecute returns null.
     */
    @Override
    public void onPostExecute(MainActivity activity, int requestId, ServerResult result) {
        // nop
    }

    @Override
    public String onPreExecute(MainActivity activity, int requestId, Object... args) {
        // nop
        return null;
    }
}
