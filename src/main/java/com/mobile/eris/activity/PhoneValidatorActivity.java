/*
 * Verifies a phone number in two server steps. The user picks a country calling code, which is
 * pinned to the registered country when that country is found past the first list position, and
 * enters a number. After a yes/no confirmation, request 25 asks for a code and returns a token.
 * The verify section then appears, and request 26 sends the number, that token and the typed SMS
 * code. pendingNumber and verificationToken carry state from the first step to the second. On a
 * successful 26, the main pager is rebuilt and the screen closes.
 */
package com.mobile.eris.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.erra.dating.app.R;

import app.base.ui.BaseActivity;
import app.api.mapper.AppState;
import app.model.ServerResult;
import app.network.RequestListener;
import app.account.ui.MainPagerInitializer;
import app.support.StringUtils;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;

public class PhoneValidatorActivity extends BaseActivity implements RequestListener {

    public static final int DEFAULT_VALUE = 0;
    public MainActivity mainActivity = null;
    /**
     * The number sent in both steps: the code part of the spinner label followed by the typed
     * digits. For example, "Turkey(+90)" and "123" give "+90123".
     */
    public String pendingNumber = null;
    /**
     * Filled from the "data" field of a successful 25 response and sent back as firstCode in
     * request 26.
     */
    public String verificationToken = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            setContentView(R.layout.activity_phone_validator);

            mainActivity = SessionManager.getInstance().activity;

            //Toolbar
            Toolbar toolbar = (Toolbar) findViewById(R.id.phoneValidatorToolbar);
            toolbar.setTitle(StringUtils.getString(R.string.phone_validator_code_title));
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            setupCountrySpinner();

        } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
        }
    }

    public void setupCountrySpinner() {
        try {
            // Resets both steps and hides the verify section, so the screen always starts at the
            // send-code step.
            pendingNumber = null;
            verificationToken = null;
            ((LinearLayout) findViewById(R.id.phone_validator_verify_layout)).setVisibility(View.GONE);

            int selectedIndex = 0;
            // Each array entry is "phoneCode,countryCode". After splitting on the comma, index 0
            // is the calling code and index 1 is the country code.
            String[] countryPhoneCodes = mainActivity.getResources().getStringArray(R.array.CountryPhoneCodes);
            String countryPhoneCode = null;
            for (int i = 0; i < countryPhoneCodes.length; i++) {
                String[] countryPhoneCodeSplit = countryPhoneCodes[i].split(",");
                String phoneCode = countryPhoneCodeSplit[0];
                String countryCode = countryPhoneCodeSplit[1];

                // The first entry whose country code matches the cached registered country wins.
                // With no match, countryPhoneCode stays null.
                if (countryCode.equals(AppState.instance.cache.countryCode)) {
                    countryPhoneCode = phoneCode;
                    break;
                }
            }
            // Built with the same formatter as the list labels, so the equals check below can find
            // it. With no match the label ends in "(+null)", which matches nothing, so
            // selectedIndex stays 0.
            String registeredCountryPhoneCode = formatCountryLabel(AppState.instance.cache.countryCode, countryPhoneCode);

            final Spinner spinner = (Spinner) findViewById(R.id.phone_validator_code);
            final List<String> list = new ArrayList<>();

            countryPhoneCodes = mainActivity.getResources().getStringArray(R.array.CountryPhoneCodes);

            for (int i = 0; i < countryPhoneCodes.length; i++) {
                String[] countryPhoneCodeSplit = countryPhoneCodes[i].split(",");
                String phoneCode = countryPhoneCodeSplit[0];
                String countryCode = countryPhoneCodeSplit[1];

                // Every spinner label comes from formatCountryLabel, so each entry has the
                // "<country>(+<code>)" shape that the send handler parses.
                list.add(formatCountryLabel(countryCode, phoneCode));
            }

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(dataAdapter);

            final EditText phone_number = (EditText) findViewById(R.id.phone_validator_number);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).equals(registeredCountryPhoneCode)) {
                    selectedIndex = i;
                    break;
                }
            }

            spinner.setSelection(selectedIndex);
            final int initialIndex = selectedIndex;

            // Once the registered country is preselected, the user may not switch to another one
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // The lock applies only when initialIndex is above 0. If the registered
                    // country is first in the list, or was not found, any country can be chosen.
                    // Resetting the selection fires this listener again with initialIndex, which
                    // then does nothing.
                    if (initialIndex > 0) {
                        if (arg2 != initialIndex) {
                            spinner.setSelection(initialIndex);
                            showToast(StringUtils.getString(R.string.verify_phone_na_country));
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });

            Button sendVerificationCode = (Button) findViewById(R.id.phone_validator_send_code);
            sendVerificationCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty number shows a toast through the main activity and sends nothing.
                    if (phone_number.getText() != null && !StringUtils.isEmpty(phone_number.getText().toString())) {

                        int selectedPosition = spinner.getSelectedItemPosition();
                        String selectedItem = null; //Full value in spinner, ex: Turkey(+90)
                        // Guards against a position past the end of the list, in which case
                        // selectedItem stays null and is used as-is.
                        if (selectedPosition < list.size()) {
                            selectedItem = list.get(selectedPosition);
                        }

                        String phone_code = selectedItem;
                        if (selectedItem != null) {
                            // lastIndexOf picks the final parenthesised part, so "Turkey(+90)"
                            // gives "+90", including the plus sign.
                            phone_code = selectedItem.substring(selectedItem.lastIndexOf("(") + 1, selectedItem.lastIndexOf(")")); //Remove the country name
                        }

                        // Set before the dialog opens. Answering "no" leaves it set, and the next
                        // tap on send overwrites it.
                        pendingNumber = Util.builderOf(phone_code).append(phone_number.getText()).toString();

                        // Not cancelable, so the dialog only closes through its yes or no button.
                        new AlertDialog.Builder(PhoneValidatorActivity.this, R.style.RoundedDialog)
                                .setMessage(StringUtils.getString(R.string.phone_validator_check_number, pendingNumber))
                                .setCancelable(false)
                                .setPositiveButton(StringUtils.getString(R.string.general_yes),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                try {
                                                    // 25: send the verification code
                                                    Objects.requireNonNull(mainActivity);
                                                    // pendingNumber travels as the variadic argument and
                                                    // becomes args[0] in onPreExecute for call 25.
                                                    MainActivity.appManager.requestHelper.executeTask(PhoneValidatorActivity.this, 25, true, pendingNumber);
                                                } catch (Throwable t) {
                                                    CrashReporter.instance.report(t, true);
                                                }
                                            }
                                        })
                                .setNegativeButton(StringUtils.getString(R.string.general_no),
                                        null)
                                .show();
                    } else {
                        mainActivity.showToast(StringUtils.getString(R.string.phone_validator_number_empty));
                    }
                }
            });

        } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
        }
    }

    @Override
    public void onPostExecute(MainActivity mainActivity, int callIdentifier, ServerResult result) throws JSONException {
        if (callIdentifier == 25) {
            if (result.success) {
                // getString throws JSONException if "data" is missing, and that exception leaves
                // this method before the layouts are switched.
                verificationToken = result.response.getString("data");
                ((LinearLayout) findViewById(R.id.phone_validator_send_code_layout)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.phone_validator_verify_layout)).setVisibility(View.VISIBLE);

                Button verify = (Button) findViewById(R.id.phone_validator_verify_code);
                final EditText smsCode = (EditText) findViewById(R.id.phone_validator_sms_code);
                // setOnClickListener replaces any earlier listener, so a repeated successful 25
                // leaves only one verify handler.
                verify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (smsCode.getText() != null && !StringUtils.isEmpty(smsCode.getText().toString())) {
                            try {
                                // 26: verify the SMS code
                                Objects.requireNonNull(mainActivity);
                                // The argument order, number then token then trimmed SMS code,
                                // maps to args[0], args[1] and args[2], which onPreExecute sends
                                // as phoneNumber, firstCode and code.
                                MainActivity.appManager.requestHelper.executeTask(PhoneValidatorActivity.this, 26, true, pendingNumber, verificationToken, smsCode.getText().toString().trim());
                            } catch (Throwable t) {
                                CrashReporter.instance.report(t, true);
                            }
                        } else {
                            mainActivity.showToast(StringUtils.getString(R.string.phone_validator_code_empty));
                        }
                    }
                });
            }
        } else if (callIdentifier == 26) {
            if (result.success) {
                showToast(StringUtils.getString(R.string.phone_validator_success));
                // Rebuilds the main pager on the session's main activity before this screen
                // closes.
                MainPagerInitializer.instance.setupMainPager(SessionManager.getInstance().activity, true);
                finish();
            }
        }
    }

    public final String formatCountryLabel(String countryCode, String phoneCode) {
        // The country name comes from Locale and is shown in the device's default language. For
        // example, ("TR", "90") gives "Turkey(+90)" in English.
        return new Locale("", countryCode).getDisplayCountry() + "(+" + phoneCode + ")";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public String onPreExecute(MainActivity mainActivity, int callIdentifier, Object... args) {
        StringBuilder builder;
        if (callIdentifier == 25) {
            builder = new StringBuilder();
            // Writes the send-code resource string followed by "?phoneNumber=", and the number
            // from args[0] is appended next.
            Util.appendFormattedAndString(R.string.server_phone_sendcode, new Object[0], builder, "?phoneNumber=");
            return builder.append(args[0]).toString();
        } else if (callIdentifier == 26) {
            builder = new StringBuilder();
            // The same base-plus-phoneNumber pattern as call 25, extended with the token and the
            // SMS code as further parameters.
            Util.appendFormattedAndString(R.string.server_phone_verifysmscode, new Object[0], builder, "?phoneNumber=");
            return builder.append(args[0]).append("&firstCode=").append(args[1]).append("&code=").append(args[2]).toString();
        }
        // Call identifiers other than 25 and 26 get no URL.
        return null;
    }
}
