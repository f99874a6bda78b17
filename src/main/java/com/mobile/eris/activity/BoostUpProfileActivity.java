/*
 * Builds the boost screen: onCreate sets the layout and a toolbar showing the user's formatted
 * coin balance, then addBoostPriceOptions turns every "TS" entry of the shared settings session
 * list into a tappable row. Tapping a row opens showBoostConfirmDialog, which compares the coin
 * balance with the entry's priority to choose between a confirmation and a top-up warning, each
 * wired to listener classes that receive this activity. As a RequestListener, onPreExecute builds
 * the URL for call code 85 from three arguments. On success, onPostExecute stores the parsed coin
 * stats, closes this screen and any UpdateUserActivity found, and starts UpdateUserActivity again
 * on its first tab.
 */
package com.mobile.eris.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.erra.dating.app.R;
import com.mobile.eris.profile.UpdateUserFragment;

import app.api.mapper.ActivityStack;
import app.api.mapper.ApiMapper;
import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.base.ui.BoostUpCancelListener;
import app.base.ui.BoostUpConfirmListener;
import app.base.ui.BoostUpDismissListener;
import app.base.ui.BoostUpTopUpListener;
import app.image.LayoutUtils;
import app.model.Notice;
import app.model.ServerResult;
import app.network.RequestListener;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;
import app.util.Util;

import java.util.List;

import org.json.JSONException;

/**
 * Screen that lists boost price options and sends the boost request (call code 85). Each clickable
 * row comes from a "TS" entry in AppState.instance.settings.sessionList.
 */
public class BoostUpProfileActivity extends BaseActivity implements RequestListener {

    /**
     * Set in onCreate from the session manager's current activity.
     */
    public MainActivity mainActivity = null;

    /**
     * Shows a dialog for one price entry, using Notice.priority as its coin cost and Notice.link
     * as its label. With a balance of 50 and a priority of 30 the confirmation branch runs and OK
     * hands the entry to BoostUpConfirmListener. With a balance of 20 the warning branch runs,
     * quoting the balance, and OK goes to BoostUpTopUpListener instead. A balance equal to the
     * priority counts as enough.
     */
    public static void showBoostConfirmDialog(final BoostUpProfileActivity context, final Notice price) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.RoundedDialog);

        // The balance is read when the row is tapped, from the UpdateUserFragment singleton, so it
        // reflects whatever that fragment holds at that moment.
        int coins = UpdateUserFragment.getInstance().getCoinAmount();
        String priceTitle = price.priority + " " + StringUtils.getString(R.string.account_coins);

        if (coins >= price.priority) {
            builder.setTitle(R.string.general_confirmation);

            builder.setMessage(priceTitle + ", " + price.link + '\n' + '\n' + StringUtils.getString(R.string.account_coins_boost_profile_confirm))
                    .setPositiveButton(StringUtils.getString(R.string.general_okay), new BoostUpConfirmListener(context, price))
                    .setNegativeButton(StringUtils.getString(R.string.general_later), new BoostUpDismissListener(context));
        } else {
            builder.setTitle(R.string.general_warning);

            builder.setMessage(priceTitle + ", " + price.link + '\n' + '\n' + StringUtils.getString(R.string.account_coins_boost_profile_balance_problem, String.valueOf(coins)))
                    .setPositiveButton(StringUtils.getString(R.string.general_okay), new BoostUpTopUpListener(context))
                    .setNegativeButton(StringUtils.getString(R.string.general_later), new BoostUpCancelListener(context));
        }

        // Create the AlertDialog object and show it
        builder.create().show();
    }

    /**
     * Appends one row per "TS" entry to price_boost_profile_layout, in list order; other entries
     * are skipped, and a null or empty list adds nothing. Rows are appended and never cleared, so
     * each call adds another full set; onCreate calls it once. A failure is reported and stops any
     * further rows from being added.
     */
    public void addBoostPriceOptions() {
        try {

            final List<Notice> items = AppState.instance.settings.sessionList;

            if (items != null && items.size() > 0) {
                LinearLayout mainLayout = (LinearLayout) findViewById(R.id.price_boost_profile_layout);
                Typeface boldTypeface = Typeface.DEFAULT_BOLD;

                // notice is final so that each row's click listener captures its own entry rather
                // than the last one in the loop.
                for (final Notice notice : items) {
                    if ("TS".equals(notice.noticeId)) {
                        LinearLayout everything = new LinearLayout(BoostUpProfileActivity.this);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        everything.setLayoutParams(params);
                        everything.setOrientation(LinearLayout.VERTICAL);

                        TextView title = new TextView(BoostUpProfileActivity.this);
                        // The one-argument setTextSize takes scaled pixels, so the pixel dimension
                        // is converted back before use.
                        title.setTextSize(LayoutUtils.pxToDp(getApplicationContext(), getResources().getDimensionPixelSize(R.dimen.dynamic_title)));
                        title.setTextColor(getResources().getColor(R.color.white));
                        title.setTypeface(boldTypeface);
                        title.setGravity(Gravity.CENTER);
                        title.setText(notice.link);
                        TextView details = new TextView(BoostUpProfileActivity.this);
                        details.setTextSize(LayoutUtils.pxToDp(getApplicationContext(), getResources().getDimensionPixelSize(R.dimen.dynamic_detail)));
                        details.setTextColor(getResources().getColor(R.color.white));
                        details.setGravity(Gravity.CENTER);
                        details.setText(notice.priority + " " + StringUtils.getString(R.string.account_coins));

                        everything.addView(title);
                        everything.addView(details);

                        // Row container: the coin icon is pinned left and the boost icon right,
                        // with 15dp top and bottom margins and 10dp padding, each converted to
                        // pixels.
                        RelativeLayout layout = new RelativeLayout(BoostUpProfileActivity.this);
                        LinearLayout.LayoutParams relativeParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                        int margin = LayoutUtils.dpToPx(getApplicationContext(), 15);
                        int padding = LayoutUtils.dpToPx(getApplicationContext(), 10);

                        relativeParams.setMargins(0, margin, 0, margin);
                        layout.setPadding(padding, padding, padding, padding);
                        layout.setLayoutParams(relativeParams);
                        // Context.getDrawable(int) exists only from API 21, so older devices fall
                        // back to the Resources lookup and a separate background drawable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            layout.setBackground(getDrawable(R.drawable.background_price_page));
                        else
                            layout.setBackground(getResources().getDrawable(R.drawable.background_price_page_apibefore21));


                        ImageView leftImage = new ImageView(BoostUpProfileActivity.this);
                        leftImage.setImageResource(R.drawable.icon_coins_yellow);
                        RelativeLayout.LayoutParams leftImageParams = new RelativeLayout.LayoutParams(
                                LayoutUtils.dpToPx(BoostUpProfileActivity.this, 40),
                                LayoutUtils.dpToPx(BoostUpProfileActivity.this, 40));
                        leftImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        leftImage.setLayoutParams(leftImageParams);
                        layout.addView(leftImage);

                        // The text column spans the row width with no position rule, and its
                        // centred text keeps both labels in the middle, between the two icons.
                        layout.addView(everything);

                        ImageView rightImage = new ImageView(BoostUpProfileActivity.this);
                        rightImage.setImageResource(R.drawable.icon_boost_up);
                        RelativeLayout.LayoutParams rightImageParams = new RelativeLayout.LayoutParams(
                                LayoutUtils.dpToPx(BoostUpProfileActivity.this, 40),
                                LayoutUtils.dpToPx(BoostUpProfileActivity.this, 40));
                        rightImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        rightImage.setLayoutParams(rightImageParams);
                        layout.addView(rightImage);

                        mainLayout.addView(layout);

                        // Errors raised while building or showing the dialog are reported instead
                        // of escaping the click handler.
                        layout.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                try {
                                    showBoostConfirmDialog(BoostUpProfileActivity.this, notice);
                                } catch (Exception e) {
                                    CrashReporter.instance.report(e, true);
                                }
                            }
                        });
                    }
                }
            }
        } catch (Throwable th) {
            // log error
            CrashReporter.instance.report(th, true);
        }
    }

    /**
     * The price rows are added after setContentView because addBoostPriceOptions looks up
     * price_boost_profile_layout in the inflated layout. If any step throws, the error is reported
     * and the steps after it are skipped.
     */
    @Override
    public void onCreate(Bundle data) {
        super.onCreate(data);
        try {
            setContentView(R.layout.activity_boost_up_profile);

            this.mainActivity = SessionManager.getInstance().activity;

            Toolbar toolbar = (Toolbar) findViewById(R.id.boostProfileToolbar);
            toolbar.setTitle(StringUtils.getString(R.string.account_amount_coins, UpdateUserFragment.getInstance().getFormattedCoinAmount()));
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            addBoostPriceOptions();

        } catch (Throwable ex) {
            // log error
            CrashReporter.instance.report(ex, true);
        }
    }


    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * The up arrow finishes the screen, and the event is still passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A null or unsuccessful result changes nothing and leaves the screen open.
     */
    @Override
    public void onPostExecute(MainActivity activity, int callCode, ServerResult result) throws JSONException {
        // 85: boost up profile request
        if (callCode == 85) {
            if (result != null && result.success) {
                // org.json's getJSONObject throws JSONException when the key is absent; this
                // method declares that exception and passes it to its caller.
                if (result.response != null && result.response.getJSONObject("data") != null) {
                    AppState.instance.cache.stats = ApiMapper.parseCoinAccount(result.response.getJSONObject("data"));
                }

                // This screen is finished first, then the latest UpdateUserActivity on the
                // activity stack, so that the UpdateUserActivity started below replaces it,
                // opening on tab 0 with the updated coin stats.
                finish();

                BaseActivity editProfileActivity = ActivityStack.instance.findLatestOf(UpdateUserActivity.class);
                if (editProfileActivity != null) {
                    editProfileActivity.finish();
                }

                Intent intent = new Intent(getApplicationContext(), UpdateUserActivity.class);
                intent.putExtra("activeTabIndex", 0);

                startActivity(intent);
            }
        }
    }

    /**
     * Builds the server path for the boost call followed by "?duration=", then appends arg[0],
     * arg[1] and arg[2] as duration, amount and description, using their string forms. For the
     * arguments (7, 30, "x") the query ends "?duration=7&amount=30&description=x". Other call
     * codes return null.
     */
    @Override
    public String onPreExecute(MainActivity activity, int callCode, Object... arg) {
        // 85: boost up profile request
        if (callCode == 85) {
            StringBuilder url = new StringBuilder();
            Util.appendFormattedAndString(R.string.server_finance_boostupprofile, new Object[0], url, "?duration=");
            url.append(arg[0]).append("&amount=").append(arg[1]).append("&description=").append(arg[2]);
            return url.toString();
        }
        return null;
    }
}
