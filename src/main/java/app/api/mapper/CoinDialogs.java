/*
 * Builds and shows two popups on whichever activity ActivityStack reports as current: a
 * coin-earning popup and a coin-status popup. The earning popup links its rows (rewarded video,
 * survey, two offerwall rows and buying coins) to OfferwallManager or the top-up screen. It hides
 * some rows according to flags on the settings' calls panel. The shared `dialog` field holds the
 * last earning popup built, and every click handler and survey callback dismisses or inspects that
 * field when it runs. Exceptions raised while building either popup are sent to CrashReporter and
 * go no further.
 */
package app.api.mapper;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.mobile.eris.activity.TopUpCoinsActivity;
import com.mobile.eris.profile.UpdateUserFragment;
import com.pollfish.main.PollFish;

import app.base.ui.BaseActivity;
import app.support.CrashReporter;
import app.support.StringUtils;

public class CoinDialogs {
    /**
     * Shared instance; the status row's click handler reaches showCoinStatusDialog through it.
     */
    public static CoinDialogs instance = new CoinDialogs();


    /**
     * Assigned just before show() in showCoinEarningDialog, so the row listeners, which can only
     * fire after show(), find it set.
     */
    public AlertDialog dialog = null;

    public void showCoinEarningDialog() {
        try {
            // Every listener below captures this activity, both as the dialog context and for
            // starting the top-up screen.
            BaseActivity activity = ActivityStack.instance.getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundedDialog);


            LayoutInflater inflater = activity.getLayoutInflater();
            View layout = inflater.inflate(R.layout.coin_earning_popup, null);


            View watchVideoLayout = layout.findViewById(R.id.coin_earning_watch_video_layout);
            View surveyLayout = layout.findViewById(R.id.coin_earning_take_survey_layout);
            View offers1Layout = layout.findViewById(R.id.coin_earning_offers_layout1);
            View offers2Layout = layout.findViewById(R.id.coin_earning_offers_layout2);
            TextView offerwall1Text = layout.findViewById(R.id.coin_earning_offerwall1);
            TextView offerwall2Text = layout.findViewById(R.id.coin_earning_offerwall2);
            View buyLayout = layout.findViewById(R.id.coin_earning_buy_layout);
            TextView watchVideoPrice = layout.findViewById(R.id.coin_earning_watch_video_price);
            final TextView coinAmountText = layout.findViewById(R.id.coins_earning_coin_amount);
            final TextView errorText = layout.findViewById(R.id.coin_earning_error_text);

            watchVideoPrice.setText(StringUtils.getString(R.string.broadcast_free_coins, AppState.instance.settings.retryDelay));
            watchVideoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // True means the ad was shown under placement "rewarded", so the popup closes;
                    // false keeps it open and shows the not-available message in the inline error
                    // text.
                    if (OfferwallManager.instance.showRewardedAd("rewarded")) {
                        dialog.dismiss();
                    } else {

                        errorText.setText(StringUtils.getString(R.string.broadcast_rewarded_video_notavailable));
                        errorText.setVisibility(View.VISIBLE);
                    }
                }
            });

            View statusLayout = layout.findViewById(R.id.coin_earning_coininfo_layout);

            statusLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the status popup on top and leaves the earning popup open beneath it.
                    instance.showCoinStatusDialog();
                }
            });


            coinAmountText.setText(StringUtils.getString(R.string.account_amount_coins, UpdateUserFragment.getInstance().getFormattedCoinAmount()));


            // When the enabled flag is set, the survey row is hidden and gets no click listener.
            if (AppState.instance.settings.getCallsPanel().enabled) {
                surveyLayout.setVisibility(View.GONE);
            } else {
                surveyLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // On success the popup is dismissed and PollFish.show() runs 200 ms later,
                        // through a Handler on the clicking thread's looper.
                        OfferwallManager.instance.showPollfish(activity, new ResultCallback() {
                            @Override
                            public void onSuccesfull(Object... args) {
                                dialog.dismiss();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        PollFish.show();
                                    }
                                }, 200);
                            }

                            @Override
                            public void onFailed(Object... args) {
                                // The failure text is written on the UI thread, and only while the
                                // popup is still showing; args[0] becomes the message.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (dialog != null && dialog.isShowing()) {
                                                if (errorText != null) {
                                                    errorText.setText(String.valueOf(args[0]));
                                                    errorText.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        } catch (Exception e) {
                                            CrashReporter.instance.report(e, true);
                                        }
                                    }
                                });

                            }
                        });
                        // Shown right after the survey request as a waiting message, until a
                        // callback closes the popup or replaces the text.
                        errorText.setText(StringUtils.getString(R.string.general_wait));
                        errorText.setVisibility(View.VISIBLE);


                    }
                });
            }


            // Two flags control the offerwall rows: active hides row 1 and pending hides row 2,
            // and a row gets its numbered label only when the other flag is also clear. For
            // example, with active false and pending true, row 1 stays visible with its layout's
            // own text and row 2 is hidden.
            if (AppState.instance.settings.getCallsPanel().active) {
                offers1Layout.setVisibility(View.GONE);
            } else {
                if (!AppState.instance.settings.getCallsPanel().pending) {
                    offerwall1Text.setText(StringUtils.getString(R.string.mon_offerwall)+" 1");
                }
                offers1Layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Three outcomes: null (not available yet), false (failed) or true
                        // (shown).
                        Boolean offerwallResult = false;

                        // null means the offerwall is not available yet
                        offerwallResult = OfferwallManager.instance.showOfferwall();

                        if (offerwallResult != null && offerwallResult) {
                            dialog.dismiss();
                        } else {
                            // Null shows the wait text; false shows the retry text.
                            errorText.setText(offerwallResult == null ? StringUtils.getString(R.string.general_wait) : StringUtils.getString(R.string.account_vip_retry));
                            errorText.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            if (AppState.instance.settings.getCallsPanel().pending) {
                offers2Layout.setVisibility(View.GONE);
            } else {
                if (!AppState.instance.settings.getCallsPanel().active) {
                    offerwall2Text.setText(StringUtils.getString(R.string.mon_offerwall) + " 2");
                }
                offers2Layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Uses placement "rewarded2"; on failure it shows the wait text instead of
                        // a not-available message.
                        if (OfferwallManager.instance.showRewardedAd("rewarded2")) {
                            dialog.dismiss();
                        } else {
                            errorText.setText(StringUtils.getString(R.string.general_wait));
                            errorText.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            buyLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The popup is closed before the top-up screen starts.
                    dialog.dismiss();
                    Intent intent = new Intent(activity, TopUpCoinsActivity.class);
                    activity.startActivity(intent);
                }
            });


            builder.setView(layout);

            // Assigned before show() so the listeners above refer to this popup.
            dialog = builder.create();
            dialog.show();

            // Posted so loadMediations runs on a later pass of the looper, after show() has
            // returned, and it receives the shown dialog.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    OfferwallManager.instance.loadMediations(activity, dialog);


                }
            });

        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Shows the cached win and loss counts in a simple dialog with an OK button; it does not touch
     * the shared `dialog` field.
     */
    public void showCoinStatusDialog() {
        try {
            int wins;
            int losses;
            BaseActivity activity = ActivityStack.instance.getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundedDialog);
            builder.setTitle(StringUtils.getString(R.string.account_coins));

            builder.setNegativeButton(StringUtils.getString(R.string.general_okay),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            // If stats or either field is missing, that count is 0.
            wins = AppState.instance.cache.stats != null && AppState.instance.cache.stats.wins != null ? AppState.instance.cache.stats.wins : 0;
            losses = AppState.instance.cache.stats != null && AppState.instance.cache.stats.losses != null ? AppState.instance.cache.stats.losses : 0;
            LayoutInflater inflater = activity.getLayoutInflater();
            View layout = inflater.inflate(R.layout.coin_status_detail, null);
            // Wins go into the view with the "bought" id and losses into the one with the "earned"
            // id.
            TextView winsAmountText = layout.findViewById(R.id.coins_status_bought_amount);
            TextView lossessAmountText = layout.findViewById(R.id.coins_status_earned_amount);
            winsAmountText.setText(StringUtils.formatNumber(wins));
            lossessAmountText.setText(StringUtils.formatNumber(losses));
            builder.setView(layout);

            // The dialog is not shown if the activity is already finishing.
            if (!activity.isFinishing()) {
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        } catch (Throwable e) {
            // Catches Throwable, wider than the Exception caught by the earning popup.
            CrashReporter.instance.report(e, true);
        }
    }


}
