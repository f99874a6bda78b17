/*
 * Shows a label with a value beneath it and, once registered, opens an editor for the value. The
 * editor is chosen by the type prefix: "tags_" opens a tag-picker alert, "date_" opens a
 * DatePickerFragment that calls back setDateValue by reflection, and any other type opens an
 * InputDialog. Results pass through a wrapper listener, which writes the value into the view only
 * when the caller's listener accepts it. setValues fills both texts, hides the view when set to
 * hide on empty, and for the travel countries id trims long lists to five lines with a tap to see
 * them all. setSelectionList marks which options are selected by matching names.
 */
package com.mobile.eris.custom;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.mobile.eris.activity.UpdateUserActivity;
import com.mobile.eris.profile.UpdateUserFragment;

import app.account.ui.DialogDismissListener;
import app.account.ui.InputDialogClickListener;
import app.account.ui.ProfileTags;
import app.base.ui.AttributeIdGroups;
import app.base.ui.BaseActivity;
import app.image.LayoutUtils;
import app.model.FilterOption;
import app.api.mapper.ActivityStack;
import app.api.mapper.DatePickerFragment;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.StringUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"ConstantConditions"})
public class TextWithLabel extends RelativeLayout {

    private TextView label;
    private TextView text;

    public List<FilterOption> selectionList;

    public boolean goneWhenEmptyValue;
    public boolean editable;

    public String note;

    public String type;

    public InputDialog.InputResultListener iResult;

    public UpdateUserFragment.Marker textValidator;

    public UpdateUserActivity updateUserActivity;

    // These hold pixel sizes. When left null, init fills them from the profile_label and
    // profile_value dimensions.
    public Integer labelSize = null;
    public Integer valueSize = null;

    public TextWithLabel(Context context) {
        super(context);
        init(context, null);
    }

    public TextWithLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TextWithLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    // The sizes are assigned before init runs, so init keeps them instead of applying the
    // dimension defaults.
    public TextWithLabel(Context context, Integer labelSize, Integer valueSize) {
        super(context);
        this.labelSize = labelSize;
        this.valueSize = valueSize;
        init(context, null);
    }

    /**
     * Label and value text sizes in pixels, as the three-argument constructor takes them, for an
     * instance that was inflated from XML.
     */
    public void setSizes(Integer labelSize, Integer valueSize) {
        this.labelSize = labelSize;
        this.valueSize = valueSize;
        // This must run after construction, because label and text are created in init.
        label.setTextSize(LayoutUtils.pxToDp(getContext(), labelSize));
        text.setTextSize(LayoutUtils.pxToDp(getContext(), valueSize));
    }

    private void init(Context context, AttributeSet attrs) {

        // The activity is looked up once, at construction, from the ActivityStack.
        updateUserActivity = (UpdateUserActivity) ActivityStack.instance.findLatestOf(UpdateUserActivity.class);

        if (labelSize == null) this.labelSize = (int) getResources().getDimension(R.dimen.profile_label);
        if (valueSize == null) this.valueSize = (int) getResources().getDimension(R.dimen.profile_value);

        setAttributes(context, attrs);

        // Only instances inflated from XML get full-width layout params, with the same margin on
        // all four sides.
        if (attrs != null) {

            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,

                    ViewGroup.LayoutParams.WRAP_CONTENT);

            final int m = LayoutUtils.pxToDp(context, 10);

            layoutParams.setMargins(m, m, m, m);

            setLayoutParams(layoutParams);
        }

        label = new TextView(getContext());

        text = new TextView(getContext());

        addView(label, 0);

        addView(text, 1);

        label.setId(AppUtils.nextRequestId());

        text.setId(AppUtils.nextRequestId());

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,

                ViewGroup.LayoutParams.WRAP_CONTENT);

        label.setLayoutParams(params);

        label.setTextSize(LayoutUtils.pxToDp(context, labelSize));

        label.setTextColor(getResources().getColor(R.color.profilePageLabel));

        LayoutParams params2 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,

                ViewGroup.LayoutParams.WRAP_CONTENT);

        params2.addRule(BELOW, label.getId());

        text.setLayoutParams(params2);

        text.setTextSize(LayoutUtils.pxToDp(context, valueSize));

        text.setTextColor(getResources().getColor(R.color.profilePageValue));
    }

    private void checkForPassword(String type) {

        // This is applied when the view is registered and again after each accepted result.
        if (type.endsWith("_password") && text.getText() != null) {

            text.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }
    }

    private void setAttributes(Context context, AttributeSet attrs) {

        if (attrs != null) {

            TypedArray attributes = context.obtainStyledAttributes(attrs, AttributeIdGroups.textWithLabel);

            // Index 1 of the textWithLabel group sets hiding on empty and index 0 sets editable.
            // Both stay false when no AttributeSet is given.
            goneWhenEmptyValue = attributes.getBoolean(1, false);

            editable = attributes.getBoolean(0, false);

            attributes.recycle();
        }
    }

    public TextView getTextView() {
        return this.text;
    }

    public TextWithLabel registerOnclickListener(final String type, final InputDialog.InputResultListener resultListener) {

        setValueClickListener(type, resultListener);

        return this;
    }

    public TextWithLabel registerTextValidator(UpdateUserFragment.Marker validator) {

        this.textValidator = validator;

        return this;
    }

    private void setValueClickListener(final String type, final InputDialog.InputResultListener resultListener) {

        // type and iResult are kept in fields because setDateValue reads them later, outside this
        // call.
        this.type = type;

        this.iResult = resultListener;

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        checkForPassword(type);

        InputDialog.InputResultListener listener = null;

        // With a null resultListener no wrapper is built, and every dialog below receives a null
        // listener.
        if (resultListener != null) {

            listener = new InputDialog.InputResultListener() {

                @Override
                public boolean onResult(String key, String value, List<FilterOption> selectionList) {

                    // The value is shown only when the caller returns true. A false return leaves
                    // the text as it was and reaches the dialog as false. For key "text_username",
                    // value "user1" is shown as "@user1".
                    if (resultListener.onResult(key, value, selectionList)) {

                        String s = value;

                        if ("text_username".equals(key)) {

                            s = "@" + s;
                        }

                        text.setText(s);

                        checkForPassword(type);

                        return true;

                    } else return false;
                }
            };
        }

        InputDialog.InputResultListener tmpListener = listener;

        View.OnClickListener onClickListener;

        final String key = this.type;

        // type must not be null, since checkForPassword has already called endsWith on it.
        if (this.type.startsWith("tags_")) {  // Tags dialog should be triggered

            onClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // selectionList is read when the view is clicked, not when it is registered,
                    // so a later setSelectionList call is reflected.
                    ProfileTags tagParser = ProfileTags.INSTANCE;

                    try {

                        BaseActivity activity = ActivityStack.instance.getCurrentActivity();

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundedDialog);

                        builder.setTitle(StringUtils.getString(R.string.profile_tags_label));

                        builder.setView(tagParser.buildTagsView(activity, selectionList, false));

                        builder.setPositiveButton(StringUtils.getString(R.string.general_okay),
                                new InputDialogClickListener(tagParser, tmpListener, key));

                        builder.setNegativeButton(StringUtils.getString(R.string.general_cancel),
                                new DialogDismissListener(tagParser));

                        (tagParser.dialog = builder.create()).show();

                    } catch (Exception e) {

                        // Failures while building or showing the dialog are reported and not
                        // rethrown, so the tap simply does nothing.
                        CrashReporter.instance.report(e, true);
                    }
                }
            };

        } else if (this.type.startsWith("date_")) {

            // One fragment is created per registration. Its starting date comes from the text as
            // it is now, not at tap time.
            final DatePickerFragment datePickerFragment = new DatePickerFragment();

            try {

                // getMethod finds only public methods, so renaming setDateValue or changing its
                // parameters makes this throw, and the throw is only reported.
                final Method method = getClass().getMethod("setDateValue", String.class);

                // An empty or null text starts the picker at DateUtils.now(). Otherwise the text
                // is parsed as a date.
                Date date = (text.getText() != null) && !StringUtils.isEmpty(text.getText().toString()) ?

                        DateUtils.parseDate(text.getText().toString()) : DateUtils.now();

                boolean birthDate = "date_birthDate".equals(type);

                datePickerFragment.selectedDate = date;
                datePickerFragment.target = this;
                datePickerFragment.callbackMethod = method;
                // Only the exact type "date_birthDate" turns on the age restriction.
                datePickerFragment.ageRestricted = birthDate;

            } catch (Throwable e) {

                CrashReporter.instance.report(e, true);
            }

            setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        // The isAdded check stops a second tap from showing the fragment twice.
                        if (!datePickerFragment.isAdded()) {

                            datePickerFragment.show(ActivityStack.instance.getCurrentActivity().getSupportFragmentManager(), "date_picker");
                        }
                    }

                    // Every touch event is consumed, and only ACTION_UP opens the picker.
                    return true;
                }
            });

            // The early return skips setOnClickListener, so date fields respond only through this
            // touch listener.
            return;

        } else {  // Text input dialog should be triggered

            onClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    try {

                        // prepare inflated dialog
                        InputDialog input = (InputDialog) inflater.
                                inflate(R.layout.input_dialog, null).findViewById(R.id.input_dialog);

                        // for usernames, strip the leading '@' and attach the validator
                        String value = String.valueOf(text.getText());

                        // The leading "@" added for display is removed before editing, and the
                        // validator is attached only to usernames.
                        if ("text_username".equals(key) && value.startsWith("@")) {

                            value = value.substring(1);

                            input.setTextValidator(textValidator);
                        }

                        // A new InputDialog is inflated on each tap. It receives the key, the
                        // label text, the current value, the note stored by setValues, the option
                        // list and the wrapper listener.
                        input.configure(key, String.valueOf(label.getText()), value, note,

                                selectionList, tmpListener);

                        // show the dialog
                        input.dialog.show();

                    } catch (Throwable e) {

                        CrashReporter.instance.report(e, true);
                    }
                }
            };
        }

        this.setOnClickListener(onClickListener);
    }

    // This is invoked by reflection from DatePickerFragment. It relies on iResult having been set
    // by registerOnclickListener, and it passes a null option list.
    public void setDateValue(String value) {

        text.setText(value);
        this.iResult.onResult(this.type, value, null);
    }

    public TextWithLabel setSelectionList(List<FilterOption> tagList) {

        return setSelectionList(tagList, null);
    }

    // The list is stored by reference and its FilterOption entries are changed in place.
    public TextWithLabel setSelectionList(List<FilterOption> tagList, List<String> selectedKeys) {

        this.selectionList = tagList;
        
        // With null or empty keys, the selected flags already on the options stay untouched.
        if (tagList != null && tagList.size() > 0 && selectedKeys != null && selectedKeys.size() > 0) {

            for (FilterOption tag : tagList) {

                if (tag != null) {

                    boolean selected = false;

                    for (String key : selectedKeys) {

                        // Matching compares tag.name exactly. With tags a, b and c and keys ["b"],
                        // only b ends up selected and a and c are set to false. Null tags and null
                        // keys are skipped.
                        if (key != null && key.equals(tag.name)) {

                            selected = true;

                            break;
                        }
                    }

                    tag.selected = selected;
                }
            }
        }

        return this;
    }

    public TextWithLabel setSelectionListWithKey(List<FilterOption> tagList, String... selectedKeys) {

        // Passing no keys leaves the list null, so the flags stay untouched as described above.
        List<String> selectedStringList = null;

        if (selectedKeys != null && selectedKeys.length > 0) {

            selectedStringList = new ArrayList<String>();

            for (int i = 0; i < selectedKeys.length; i++) {

                selectedStringList.add(selectedKeys[i]);
            }
        }

        return setSelectionList(tagList, selectedStringList);
    }

    public TextWithLabel setValues(String labelStr, String valueStr) {
        return setValues(labelStr, valueStr, null);
    }

    public TextWithLabel setValues(String labelStr, String valueStr, String noteStr) {

        // The note is stored even when the view is then hidden.
        note = noteStr;

        if (goneWhenEmptyValue && StringUtils.isEmpty(valueStr)) {

            // The label and text are not updated on this path, and setValues never makes the view
            // visible again.
            setVisibility(GONE);

        } else {

            label.setText(labelStr);
            text.setText(StringUtils.emptyIfNull(valueStr));

            // The countries text is split on "\r\n". With seven entries, the first five lines are
            // shown followed by "...", and tapping the text opens all seven.
            if (getId() == R.id.travel_accepted_countries) {

                if (!StringUtils.isEmpty(text.getText())) {

                    String[] parts = text.getText().toString().split("\r\n");

                    if (parts != null && parts.length > 5) {

                        int maxLines = 5;

                        StringBuilder sb = new StringBuilder();

                        for (int i = 0; i < maxLines; i++) sb.append(parts[i]).append("\r\n");

                        sb.append("...");

                        text.setText(sb.toString());

                        // This listener is set on the inner value text, not on the container, so
                        // it is separate from the editor listener.
                        text.setOnClickListener(new View.OnClickListener() { // shows the full list in a dialog

                            @Override
                            public void onClick(View view) {

                                final ScrollView sv;
                                final LinearLayout ll;
                                final Activity activity = ActivityStack.instance.getCurrentActivity();

                                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.RoundedDialog);

                                builder.setPositiveButton(StringUtils.getString(R.string.general_okay), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        dialogInterface.dismiss();
                                    }
                                });

                                // The dialog lists every entry in a scrolling vertical layout with
                                // 20dp padding and text size 12.
                                int pad = LayoutUtils.dpToPx(getContext(), 20);

                                int ts = 12;

                                sv = new ScrollView(getContext());

                                ll = new LinearLayout(getContext());

                                ll.setPadding(pad, pad, pad, pad);

                                ll.setOrientation(LinearLayout.VERTICAL);

                                for (int i = 0; i < parts.length; i++) {

                                    TextView tv = new TextView(getContext());

                                    tv.setText(parts[i]);

                                    tv.setTextSize(ts);

                                    ll.addView(tv);
                                }

                                sv.addView(ll);

                                builder.setView(sv);

                                // The dialog is skipped when the current activity is finishing.
                                // Otherwise it is shown after a 1 ms delay through a new Handler.
                                if (!activity.isFinishing()) {

                                    new Handler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {

                                            builder.create().show();
                                        }

                                    }, 1);
                                }
                            }
                        });
                    } else {

                        // Five or fewer entries clear any listener left from an earlier, longer
                        // value.
                        text.setOnClickListener(null);
                    }
                }
            }

        }

        return this;
    }
}
