/*
 * Shows and edits the user's bank and payout details. It fetches them with request 93, fills one
 * labeled field per detail, and sends the edited values with request 94. The request helper gets
 * this activity as its RequestListener. onPreExecute returns the URL for each call identifier, and
 * onPostExecute handles the ServerResult for the same identifier. The save button is wired to a
 * PaymentSubmitListener only after a successful load, and a successful 94 result closes the
 * screen. A failed 94 leaves it open.
 */
package com.mobile.eris.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.erra.dating.app.R;
import com.mobile.eris.custom.TextWithLabel;

import app.base.ui.BaseActivity;
import app.base.ui.PaymentDialogListener;
import app.base.ui.PaymentSubmitListener;
import app.model.ServerResult;
import app.network.RequestListener;
import app.support.StringUtils;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.SessionManager;
import app.util.Util;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethodActivity extends BaseActivity implements RequestListener {

    public static final int DEFAULT_VALUE = 0;
    /**
     * Taken from the session when the screen is created. It is only checked for null before the
     * load request is issued.
     */
    public MainActivity mainActivity = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            setContentView(R.layout.activity_payment_method);

            mainActivity = SessionManager.getInstance().activity;

            //Toolbar
            Toolbar toolbar = (Toolbar) findViewById(R.id.paymentMethodPageToolbar);
            toolbar.setTitle(StringUtils.getString(R.string.paymentmethod_title));
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            //Get the payment method (call 93)
            Objects.requireNonNull(mainActivity);
            MainActivity.appManager.requestHelper.executeTask(this, 93, true);
        } catch (Throwable t) {
            CrashReporter.instance.report(t, true);
        }
    }

    @Override
    public void onPostExecute(MainActivity mainActivity, int callIdentifier, ServerResult result) throws JSONException {
        // 93: payment method loaded
        if (callIdentifier == 93) {
            // On failure nothing is filled in, the fields keep their layout defaults, and the save
            // button gets no listener.
            if (result.success) {
                JSONObject jsonResponse = result.response;

                // Each value stays null when its key is missing or holds JSON null, and a null is
                // passed straight to setValues.
                String nameOnAccount = null;
                String iban = null;
                String phoneNumber = null;
                String emailAddress = null;
                String swift = null;
                String bankName = null;
                String bankAddress = null;
                String bankCity = null;
                String bankCountry = null;
                String intermediarySwift = null;
                String intermediaryBankName = null;
                String intermediaryAccountNumber = null;

                // isNull covers both an absent key and an explicit JSON null, so either case skips
                // parsing entirely.
                if (jsonResponse != null && !jsonResponse.isNull("data")) {
                    // If "data" is not a JSON object, the cast fails. JSONExceptions from the
                    // getters below propagate out of this method, as its signature declares.
                    JSONObject paymentMethodData = (JSONObject) jsonResponse.get("data");

                    if (!paymentMethodData.isNull("id")) {
                        paymentMethodData.getLong("id");
                    }

                    if (!paymentMethodData.isNull("profileId")) {
                        paymentMethodData.getLong("profileId");
                    }

                    if (!paymentMethodData.isNull("type")) {
                        paymentMethodData.getString("type");
                    }

                    if (!paymentMethodData.isNull("nameOnAccount")) {
                        nameOnAccount = paymentMethodData.getString("nameOnAccount");
                    }

                    if (!paymentMethodData.isNull("iban")) {
                        iban = paymentMethodData.getString("iban");
                    }

                    if (!paymentMethodData.isNull("phoneNumber")) {
                        phoneNumber = paymentMethodData.getString("phoneNumber");
                    }

                    if (!paymentMethodData.isNull("emailAddress")) {
                        emailAddress = paymentMethodData.getString("emailAddress");
                    }

                    if (!paymentMethodData.isNull("swift")) {
                        swift = paymentMethodData.getString("swift");
                    }

                    if (!paymentMethodData.isNull("bankName")) {
                        bankName = paymentMethodData.getString("bankName");
                    }

                    if (!paymentMethodData.isNull("bankAddress")) {
                        bankAddress = paymentMethodData.getString("bankAddress");
                    }

                    if (!paymentMethodData.isNull("bankCity")) {
                        bankCity = paymentMethodData.getString("bankCity");
                    }

                    if (!paymentMethodData.isNull("bankCountry")) {
                        bankCountry = paymentMethodData.getString("bankCountry");
                    }

                    if (!paymentMethodData.isNull("intermediarySwift")) {
                        intermediarySwift = paymentMethodData.getString("intermediarySwift");
                    }

                    if (!paymentMethodData.isNull("intermediaryBankName")) {
                        intermediaryBankName = paymentMethodData.getString("intermediaryBankName");
                    }

                    if (!paymentMethodData.isNull("intermediaryAccountNumber")) {
                        intermediaryAccountNumber = paymentMethodData.getString("intermediaryAccountNumber");
                    }

                    if (!paymentMethodData.isNull("crDate")) {
                        DateUtils.toTimestamp(paymentMethodData.getLong("crDate"));
                    }

                    if (!paymentMethodData.isNull("updDate")) {
                        DateUtils.toTimestamp(paymentMethodData.getLong("updDate"));
                    }
                }

                // A single listener is shared by all fields. Each registration passes its own key
                // string, for example "text_paymentmethod_iban", which is what tells the fields
                // apart.
                PaymentDialogListener paymentDialogListener = new PaymentDialogListener(this);

                ((TextWithLabel) findViewById(R.id.paymentmethod_nameonaccount)).setValues(StringUtils.getString(R.string.paymentmethod_nameonaccount), nameOnAccount).registerOnclickListener("text_paymentmethod_nameonaccount", paymentDialogListener);
                ((TextWithLabel) findViewById(R.id.paymentmethod_iban)).setValues(StringUtils.getString(R.string.paymentmethod_iban), iban).registerOnclickListener("text_paymentmethod_iban", paymentDialogListener);
                ((TextWithLabel) findViewById(R.id.paymentmethod_swift)).setValues(StringUtils.getString(R.string.paymentmethod_swift), swift).registerOnclickListener("text_paymentmethod_swift", paymentDialogListener);
                ((TextWithLabel) findViewById(R.id.paymentmethod_bankname)).setValues(StringUtils.getString(R.string.paymentmethod_bankname), bankName).registerOnclickListener("text_paymentmethod_bankname", paymentDialogListener);
                ((TextWithLabel) findViewById(R.id.paymentmethod_bankaddress)).setValues(StringUtils.getString(R.string.paymentmethod_bankaddress), bankAddress).registerOnclickListener("text_paymentmethod_bankaddress", paymentDialogListener);
                ((TextWithLabel) findViewById(R.id.paymentmethod_bankcity)).setValues(StringUtils.getString(R.string.paymentmethod_bankcity), bankCity).registerOnclickListener("text_paymentmethod_bankcity", paymentDialogListener);
                ((TextWithLabel) findViewById(R.id.paymentmethod_bankcountry)).setValues(StringUtils.getString(R.string.paymentmethod_bankcountry), bankCountry).registerOnclickListener("text_paymentmethod_bankcountry", paymentDialogListener);
                ((TextWithLabel) findViewById(R.id.paymentmethod_phonenumber)).setValues(StringUtils.getString(R.string.paymentmethod_phonenumber), phoneNumber).registerOnclickListener("text_paymentmethod_phonenumber", paymentDialogListener);
                ((TextWithLabel) findViewById(R.id.paymentmethod_emailaddress)).setValues(StringUtils.getString(R.string.paymentmethod_emailaddress), emailAddress).registerOnclickListener("text_paymentmethod_emailaddress", paymentDialogListener);

                // The three intermediary-bank fields get a composed label marking them as optional
                // instead of a plain resource string.
                TextWithLabel intermediarySwiftView = (TextWithLabel) findViewById(R.id.paymentmethod_intermediaryswift);
                StringBuilder intermediarySwiftLabel = new StringBuilder();
                // Writes the field's label text followed by "(" into the builder. The next line
                // appends the optional text and ")", giving a label shaped like
                // "<label>(<optional>)".
                Util.appendFormattedAndString(R.string.paymentmethod_intermediaryswift, new Object[0], intermediarySwiftLabel, "(");
                intermediarySwiftView.setValues(intermediarySwiftLabel.append(StringUtils.getString(R.string.general_optional)).append(")").toString(), intermediarySwift).registerOnclickListener("text_paymentmethod_intermediaryswift", paymentDialogListener);

                TextWithLabel intermediaryBankNameView = (TextWithLabel) findViewById(R.id.paymentmethod_intermediarybankname);
                StringBuilder intermediaryBankNameLabel = new StringBuilder();
                Util.appendFormattedAndString(R.string.paymentmethod_intermediarybankname, new Object[0], intermediaryBankNameLabel, "(");
                intermediaryBankNameView.setValues(intermediaryBankNameLabel.append(StringUtils.getString(R.string.general_optional)).append(")").toString(), intermediaryBankName).registerOnclickListener("text_paymentmethod_intermediarybankname", paymentDialogListener);

                TextWithLabel intermediaryAccountNumberView = (TextWithLabel) findViewById(R.id.paymentmethod_intermediaryaccountnumber);
                StringBuilder intermediaryAccountNumberLabel = new StringBuilder();
                Util.appendFormattedAndString(R.string.paymentmethod_intermediaryaccountnumber, new Object[0], intermediaryAccountNumberLabel, "(");
                intermediaryAccountNumberView.setValues(intermediaryAccountNumberLabel.append(StringUtils.getString(R.string.general_optional)).append(")").toString(), intermediaryAccountNumber).registerOnclickListener("text_paymentmethod_intermediaryaccountnumber", paymentDialogListener);

                // Saving becomes possible only after a successful load, because the button has no
                // listener before this point.
                findViewById(R.id.paymentmethod_save).setOnClickListener(new PaymentSubmitListener(this));
            }
        }

        // 94: payment method saved
        if (callIdentifier == 94) {
            if (result.success) {
                // On a failed save the screen stays open with the user's edits still in place.
                finish();
            }
        }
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

        // For a load, the URL is just the resource string with no parameters.
        if (callIdentifier == 93) {
            return StringUtils.getString(R.string.server_finance_loadpaymentmethod);
        } else if (callIdentifier == 94) {
            // The save URL is built from the text currently shown in each field, in a fixed
            // parameter order starting with "?" and continuing with "&".
            String url = StringUtils.getString(R.string.server_finance_savepaymentmethod);
            // The regex "\\&" matches a literal ampersand and the replacement "\\^" yields a
            // caret. For example, "Smith & Co" is sent as "Smith ^ Co", so an ampersand in a value
            // cannot start a new parameter.
            url += "?paymentmethod_nameonaccount=" + ((TextWithLabel) findViewById(R.id.paymentmethod_nameonaccount)).getTextView().getText().toString().replaceAll("\\&", "\\^");
            url += "&paymentmethod_iban=" + ((TextWithLabel) findViewById(R.id.paymentmethod_iban)).getTextView().getText().toString().replaceAll("\\&", "\\^");
            url += "&paymentmethod_swift=" + ((TextWithLabel) findViewById(R.id.paymentmethod_swift)).getTextView().getText().toString().replaceAll("\\&", "\\^");
            url += "&paymentmethod_bankname=" + ((TextWithLabel) findViewById(R.id.paymentmethod_bankname)).getTextView().getText().toString().replaceAll("\\&", "\\^");
            url += "&paymentmethod_bankaddress=" + ((TextWithLabel) findViewById(R.id.paymentmethod_bankaddress)).getTextView().getText().toString().replaceAll("\\&", "\\^");
            url += "&paymentmethod_bankcity=" + ((TextWithLabel) findViewById(R.id.paymentmethod_bankcity)).getTextView().getText().toString().replaceAll("\\&", "\\^");
            url += "&paymentmethod_bankcountry=" + ((TextWithLabel) findViewById(R.id.paymentmethod_bankcountry)).getTextView().getText().toString().replaceAll("\\&", "\\^");
            url += "&paymentmethod_phonenumber=" + ((TextWithLabel) findViewById(R.id.paymentmethod_phonenumber)).getTextView().getText().toString().replaceAll("\\&", "\\^");
            url += "&paymentmethod_emailaddress=" + ((TextWithLabel) findViewById(R.id.paymentmethod_emailaddress)).getTextView().getText().toString().replaceAll("\\&", "\\^");
            url += "&paymentmethod_intermediaryswift=" + ((TextWithLabel) findViewById(R.id.paymentmethod_intermediaryswift)).getTextView().getText().toString().replaceAll("\\&", "\\^");
            url += "&paymentmethod_intermediarybankname=" + ((TextWithLabel) findViewById(R.id.paymentmethod_intermediarybankname)).getTextView().getText().toString().replaceAll("\\&", "\\^");
            url += "&paymentmethod_intermediaryaccountnumber=" + ((TextWithLabel) findViewById(R.id.paymentmethod_intermediaryaccountnumber)).getTextView().getText().toString().replaceAll("\\&", "\\^");
            return url;
        }

        // Any call identifier other than 93 or 94 yields null.
        return null;
    }
}
