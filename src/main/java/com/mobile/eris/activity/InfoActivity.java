/*
 * Displays a server-supplied message chosen by the INFO_ID extra and, for some ids, adds an
 * admin-message link, a verify button or an account-restore button. onCreate wires these controls.
 * setupAdminMessages shows the link and starts request 24, and onPostExecute writes the returned
 * count into adminMessages. The restore button starts request 60, whose success leaves through
 * exitToLogin, and onPreExecute supplies the progress text for both requests. Back and the toolbar
 * home button also leave through exitToLogin, which may log out and open LoginActivity before
 * finishing.
 */
package com.mobile.eris.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.erra.dating.app.R;

import app.base.ui.BaseActivity;
import app.notification.AppPromptDialogs;
import app.api.mapper.AppState;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;
import app.model.MessageRecord;
import app.model.ServerResult;
import app.network.RequestListener;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a server message chosen by the INFO_ID extra, with optional admin-message, verify and
 * restore controls. It also receives the results of the requests it starts, through
 * RequestListener.
 */
public class InfoActivity extends BaseActivity implements RequestListener {
    /**
     * Count shown in the admin-messages label until request 24 returns the real number.
     */
    public static final int DEFAULT_VALUE = 0;
    /**
     * Taken from SessionManager in onCreate; its request helper sends requests 24 and 60, and
     * setupAdminMessages skips request 24 when it or its helper is null.
     */
    public MainActivity mainActivity = null;
    /**
     * Kept as a field so onPostExecute can replace its text with the count returned by request 24.
     */
    public TextView adminMessages = null;

    /**
     * Finishes this activity. Only when login is true and the cached gender is "R" or "D" does it
     * first log out the main activity and start LoginActivity with request code 5. Any exception
     * thrown before finish, such as from a null cache, is reported and skips the finish.
     */
    public final void exitToLogin(boolean login) {
        try {
            if (login && ("R".equals(AppState.instance.cache.gender) || "D".equals(AppState.instance.cache.gender))) {
                SessionManager.getInstance().activity.logout();
                Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivityForResult(loginIntent, 5);
            }
            finish();
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    /**
     * Makes the admin-messages button and label visible with a count of 0 and gives both the same
     * click handler. It then asks the server for the real count as request type 24, whose answer
     * arrives in onPostExecute.
     */
    public final void setupAdminMessages(Button container, TextView adminMessages) {
        adminMessages.setText(StringUtils.getString(R.string.info_msg_admin_messages, DEFAULT_VALUE));
        View.OnClickListener showAdminMsgList = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent msgIntent = new Intent(InfoActivity.this, ChatActivity.class);
                // The PERSON entry in the session cache carries the user's own profile info to
                // ChatActivity, so it is stored before that activity starts.
                SessionManager.getInstance().cache.put("PERSON", AppState.instance.settings.profileInfo);
                InfoActivity.this.startActivity(msgIntent);
            }
        };
        container.setVisibility(View.VISIBLE);
        adminMessages.setVisibility(View.VISIBLE);
        container.setOnClickListener(showAdminMsgList);
        adminMessages.setOnClickListener(showAdminMsgList);
        try {
            // Request 24 is sent only when the main activity and its request helper exist;
            // otherwise the label keeps showing 0.
            if (mainActivity != null && mainActivity.appManager.requestHelper != null) {
                mainActivity.appManager.requestHelper.executeTask(this, 24, true);
            }
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_info_message);
            this.mainActivity = SessionManager.getInstance().activity;
            Toolbar toolbar = (Toolbar) findViewById(R.id.infoPageToolbar);
            toolbar.setTitle(StringUtils.getString(R.string.info_msg_title));
            setSupportActionBar(toolbar);
    
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            // If getExtras() returns null, this throws, and the catch at the end reports it.
            final int infoId = getIntent().getExtras().getInt("INFO_ID");
            String message = getIntent().getExtras().getString("SERVER_MSG");
            TextView title = (TextView) findViewById(R.id.info_msg_title);
            TextView detail = (TextView) findViewById(R.id.info_msg_detail);
            Button verify = (Button) findViewById(R.id.info_msg_verify);
            Button container = (Button) findViewById(R.id.info_msg_contact_admin);
            this.adminMessages = (TextView) findViewById(R.id.info_msg_admin_messages);
            // Every optional control starts hidden, and the title stays hidden in every case; the
            // branches below reveal only what the given id needs.
            title.setText("");
            title.setVisibility(View.GONE);
            StringUtils.setText(detail, message, false);
            container.setVisibility(View.GONE);
            adminMessages.setVisibility(View.GONE);
            // Id 1002 keeps just the detail text. Ids 1007 and 1008 add admin messages, and 1007
            // also offers restore when the cached status is "D". Ids 1010 and 1011 add admin
            // messages plus the verify button. Any other id shows only the message.
            if (infoId == 1002) {
            } else if (infoId == 1007 && AppState.instance.cache != null) {
                setupAdminMessages(container, adminMessages);
                if ("D".equals(AppState.instance.cache.status)) {
                    Button restore = (Button) findViewById(R.id.info_msg_restore_account);
                    restore.setVisibility(View.VISIBLE);
                    View.OnClickListener doRestore = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Request type 60; on success onPostExecute calls
                                // exitToLogin(false), which finishes this screen.
                                mainActivity.appManager.requestHelper.executeTask(InfoActivity.this, 60, true);
                            } catch (Throwable e) {
                                CrashReporter.instance.report(e, true);
                            }
                        }
                    };
                    restore.setOnClickListener(doRestore);
                }
            } else if (infoId == 1008) {
                setupAdminMessages(container, adminMessages);
            } else if (infoId == 1011 || infoId == 1010) {
                setupAdminMessages(container, adminMessages);
                verify.setVisibility(View.VISIBLE);
                View.OnClickListener doVerification = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Finishes this screen first, so the validator opens in its place; for
                        // 1010 without photos the screen is still finished and only the photo
                        // prompt appears.
                        exitToLogin(false);
                        Intent verifyIntent = null;
                        if (infoId == 1011) {
                            verifyIntent = new Intent(InfoActivity.this, PhoneValidatorActivity.class);
                        } else if (infoId == 1010) {
                            // A null or empty photo list means there is nothing to validate, so
                            // the profile photo dialog is shown instead of PhotoValidatorActivity.
                            MessageRecord[] photos = AppState.instance.cache.photoList;
                            if (photos == null || photos.length == 0) {
                                AppPromptDialogs.instance.showProfilePhotoDialog();
                                return;
                            } else {
                                verifyIntent = new Intent(InfoActivity.this, PhotoValidatorActivity.class);
                            }
                        } else {
                            return;
                        }
                        InfoActivity.this.startActivity(verifyIntent);
                    }
                };
                verify.setOnClickListener(doVerification);
            }
        } catch (Throwable e) {
            CrashReporter.instance.report(e, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True when the cached gender is "R" and the status is not "D"; for such an account the
        // home button skips exitToLogin and only the default handling runs.
        boolean tempAcount = (AppState.instance.cache != null && "R".equals(AppState.instance.cache.gender) && !"D".equals(AppState.instance.cache.status));
        if (!tempAcount) {
            if (item.getItemId() == android.R.id.home) {
                exitToLogin(true);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs first, and then exitToLogin(true) may add the logout and the
        // login screen.
        super.onBackPressed();
        exitToLogin(true);
    }

    @Override
    public void onPostExecute(MainActivity ma, int requestType, ServerResult result) throws JSONException {
        if (requestType == 24) {
            if (result.isSuccess()) {
                JSONObject jsonObject = result.getResponse();
                Integer verificationsCount = jsonObject.getInt("data");
                this.adminMessages.setText(StringUtils.getString(R.string.info_msg_admin_messages, verificationsCount));
            }
        }
        if (requestType == 60) {
            if (result.isSuccess()) {
                exitToLogin(false);
            }
        }
    }

    @Override
    public String onPreExecute(MainActivity ma, int requestType, Object... para) {
        String dlgMsg = null;
        if (requestType == 24) {
            dlgMsg = StringUtils.getString(R.string.server_msg_adminmsgcount);
        } else if (requestType == 60) {
            dlgMsg = StringUtils.getString(R.string.server_auth_restoreaccount);
        }
        return dlgMsg;
    }

}
