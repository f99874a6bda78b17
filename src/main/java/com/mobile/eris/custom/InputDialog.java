/*
 * Builds one AlertDialog whose body depends on the prefix of the type string: "text_" gives an
 * edit field, "list_" a multi-select checkbox list, "combo_" a single-choice list, and "seekbar_"
 * one or two numeric range bars, each with a number field. configure assembles the body into
 * contentView and creates the dialog. getEnteredValue later reads that same view tree, the adapter
 * and the currentValue/maxValue fields back into one string. Text and list dialogs get OK/Cancel
 * buttons that pass that string to the InputResultListener; a combo gets no buttons and reports
 * from the row tap inside OptionAdapter instead. The bar, field and click helper listeners are all
 * handed this dialog instance.
 */
package com.mobile.eris.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.erra.dating.app.R;
import com.mobile.eris.profile.UpdateUserFragment;

import app.api.mapper.ActivityStack;
import app.anim.DialogItemClickListener;
import app.anim.LowerCaseInputFilter;
import app.anim.RangeTextWatcher;
import app.anim.SeekBarSyncListener;
import app.anim.UsernameWatcher;
import app.image.LayoutUtils;
import app.model.FilterOption;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.image.ImageLoader;
import app.support.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.regex.Pattern;

/**
 * A generic renderer to display text fields, seekbars,
 * combo boxes (choose 1)
 * list boxes (choose many)
 */
public class InputDialog
        extends RelativeLayout
{
    /**
     * Created at the end of configure but not shown there; the caller shows it, and a combo row
     * tap dismisses it before reporting the choice.
     */
    public AlertDialog dialog;

    /**
     * Root of the dialog body; for text types its first child must stay the EditText, because both
     * the OK handler and getEnteredValue read child 0.
     */
    public View contentView;
    /**
     * Only set for list and combo types with at least one option; getEnteredValue reads its
     * selectedPositions.
     */
    public OptionAdapter adapter;
    public String type;

    /**
     * Low end of a seekbar range, taken from the first bar's progress at the end of configure;
     * getEnteredValue clamps it so it never exceeds maxValue.
     */
    public int currentValue;
    /**
     * High end of a two-bar range, taken from the second bar's progress. For a single bar it ends
     * up as the hidden second bar's untouched progress, 0, which makes getEnteredValue return
     * currentValue alone.
     */
    public int maxValue;
	
    /**
     * Options as passed to configure; getEnteredValue rewrites their selected flags.
     */
    public List<FilterOption> options;
    public InputResultListener resultListener;

	public Timer timer;
	public UpdateUserFragment.Marker textValidator;

    public InputDialog(Context context,
                       AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Stores the type, options and listener, builds the body for the type's prefix, pads it 15dp
     * on the left, right and bottom with no top padding, and creates the dialog. Returns this so a
     * caller can chain the call and then show dialog. OK and Cancel buttons are added only when
     * listener is non-null and the type does not start with "combo".
     */
    public InputDialog configure(final String type,
                                 final String title,
								 String value,
								 String hint,
                                 List<FilterOption> options,
                                 final InputResultListener listener)
    {
        this.type = type;
        this.options = options;
        this.resultListener = listener;

        // Add a dialog box
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext(), R.style.RoundedDialog);

        builder.setTitle(title);

        contentView = null;

        // Check if we need a simple text field
        if (type.startsWith("text_"))
        {
			contentView = createTextInput(type, value, hint);
		}

        // Check if we're showing a list or a combo
        else if (type.startsWith("list_") ||
                 type.startsWith("combo_"))
        {
            // Add a listview to the dialog
            // first scan all the options and add to a list
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			// Vertical column: an optional italic hint on top, then the list view.
			LinearLayout linearLayout = new LinearLayout(getContext());
    
			if (hint != null)
			{
				TextView popupHint = new TextView(getContext());
				// When a hint exists, params is replaced by a fresh wrap-content set, which the
				// list view then uses; the hint itself keeps default layout params.
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				popupHint.setText(hint);
				popupHint.setTypeface(null, Typeface.ITALIC);
						
				linearLayout.addView(popupHint);
			}
			
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			
			// Add a listview below
            ListView listView = new ListView(this.getContext());

            linearLayout.addView(listView);
            
            listView.setId(AppUtils.nextRequestId());
            listView.setLayoutParams(params);

            // Get all labels
            List<String> labels = new ArrayList<String>();

            // With null or empty options the list view gets no adapter and no item click listener.
            if (options != null)
            {
                if (options.size() > 0)
                {
                    for (FilterOption option : options)
                    {
                        // Labels run parallel to options, so row i shows
                        // options.get(i).description.
                        labels.add(option.description);
                    }

                    adapter = new OptionAdapter(this.getContext(), options, labels, type);
                    listView.setAdapter(adapter);

                    listView.setFocusableInTouchMode(true);

                    // Intercept selection
                    listView.setOnItemClickListener(new DialogItemClickListener(this));
                }
            }

            contentView = linearLayout;
        }
        else if (type.startsWith("seekbar_"))
        {
			// The value holds the current range as "low-high". For example, "18 - 40" splits into
			// "18 " and " 40", which are trimmed below. An empty value splits into a single empty
			// string, so both bars fall back to their defaults.
			String[] values = value.split("-");

            // One option means one bar; otherwise options.get(0) and options.get(1) must both
            // exist. Each option's description must be integer text giving a bar maximum.
            boolean isSingleSeekBar = options.size() == 1;

            // Ids are drawn up front because the two-bar layout positions each bar relative to its
            // number field's id.
            int seekBarResourceId1 = AppUtils.nextRequestId();
            int seekBarResourceId2 = AppUtils.nextRequestId();
            int seekResourceId1 = AppUtils.nextRequestId();
            int seekResourceId2 = AppUtils.nextRequestId();
            
            // just 1 seekbar if there's just 1 option
            // 2 seekbars if there's 2 options
            SeekBar seekTo1 = new SeekBar(this.getContext());

            final EditText number1 = new EditText(this.getContext());
            final EditText number2 = new EditText(this.getContext());

            number1.setId(seekResourceId1);
            number2.setId(seekResourceId2);

            seekTo1.setId(seekBarResourceId1);
            seekTo1.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            number1.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            number2.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // First seekbar
            FilterOption keyOption = options.get(0);

            // The first bar's maximum comes from the first option's description; that option's
            // optionId is the default low value used below.
            seekTo1.setMax(Integer.parseInt(keyOption.description));

            SeekBar seekTo2 = new SeekBar(this.getContext());

            if (!isSingleSeekBar)
            {
                seekTo2.setId(seekBarResourceId2);
                seekTo2.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                seekTo2.setMax(Integer.parseInt(options.get(1).description));

                // Upper bound for the range, kept in maxLimit before maxValue is overwritten with
                // the second bar's progress.
                maxValue = seekTo2.getMax();

                // A non-empty second value, e.g. "40", sets the high end; otherwise the high end
                // starts at the bar's maximum.
                if (values.length > 1 &&
                    !StringUtils.isEmpty(values[1]))
                {
                    number2.setText(values[1].trim());
                    seekTo2.setProgress(Integer.parseInt(values[1].trim()));
                }
                else
                {
                    number2.setText(String.valueOf(maxValue));
                    seekTo2.setProgress(maxValue);
                }
            }
            else
            {
                // In single mode the second bar and field stay GONE and are never added to the
                // layout; the upper bound is the first bar's maximum.
                seekTo2.setVisibility(GONE);
                number2.setVisibility(GONE);
                maxValue = Integer.parseInt(keyOption.description);
            }

            // Update the progress
            currentValue = keyOption.optionId;

            // Keep the upper bound before it is replaced by the second bar's progress
            int maxLimit = maxValue;

            // An empty low value falls back to the first option's optionId; e.g. optionId 18 puts
            // "18" in the field and sets progress to 18.
            if (!StringUtils.isEmpty(values[0]))
            {
                number1.setText(values[0].trim());
                seekTo1.setProgress(Integer.parseInt(values[0].trim()));
            }
            else
            {
                number1.setText(String.valueOf(currentValue));
                seekTo1.setProgress(currentValue);
            }
            
            // Re-get
            currentValue = seekTo1.getProgress();
            // Re-read from the bars so both fields hold the progress the bars accepted, which
            // SeekBar clamps to its range. With maxima 99 and value "18-40" this gives
            // currentValue 18 and maxValue 40. In single mode the second bar's progress was never
            // set, so maxValue becomes 0.
            maxValue = seekTo2.getProgress();

            // One listener serves both bars. It receives this dialog, the bar ids and number
            // fields, the default low value, the upper limit and the single-bar flag.
            SeekBarSyncListener seekBarSyncListener = new SeekBarSyncListener(
				this, seekBarResourceId1, number1,
				seekBarResourceId2, number2, keyOption.optionId, maxLimit, isSingleSeekBar);
				
            seekTo1.setOnSeekBarChangeListener(seekBarSyncListener);

            if (!isSingleSeekBar)
            {
                seekTo2.setOnSeekBarChangeListener(seekBarSyncListener);
            }
            
            // Add listeners to update the seekbars
            final RangeTextWatcher textWatcher = new RangeTextWatcher(
                this, number1, keyOption.optionId, maxLimit,
                seekTo1, isSingleSeekBar, number2, seekTo2);

            // Number-only keyboard for the low field; the high field gets it only in two-bar mode,
            // where it is visible.
            number1.setInputType(InputType.TYPE_CLASS_NUMBER);

            if (!isSingleSeekBar)
            {
                number2.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            // First number
            number1.addTextChangedListener(textWatcher);

            // Second number
            if (!isSingleSeekBar)
            {
                number2.addTextChangedListener(textWatcher);
            }

            // create the view arrangement
            RelativeLayout relativeLayout = new RelativeLayout(getContext());
            relativeLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // Make the seek bars fill about 2/3rd of the screen
            ViewGroup.LayoutParams seekbarParams1, seekbarParams2 = null;

            double divisor = 0.65;

            // Bar width is 65% of the screen width, halved when two bars share the row; e.g. a
            // 1080 px screen gives 702 px for one bar, or 351 px each for two.
            int seekbarWidth = (int) Math.round(LayoutUtils.getScreenSize(getContext()).x * divisor);

            if (!isSingleSeekBar)
            {
                seekbarWidth /= 2;
                seekbarParams1 = seekTo1.getLayoutParams();
                seekbarParams2 = seekTo2.getLayoutParams();
            }
            else
            {
                seekbarParams1 = seekTo1.getLayoutParams();
            }
    
            // These are the same params objects set on the bars earlier, so changing the width
            // here takes effect without another setLayoutParams.
            seekbarParams1.width = seekbarWidth;

            if (!isSingleSeekBar)
            {
                seekbarParams2.width = seekbarWidth;
            }
            
            // Two-bar row from left to right: number1 pinned left, bar 1 right of number1, bar 2
            // left of number2, number2 pinned right, all centered vertically. The casts hold
            // because each view was given RelativeLayout params above.
            if (!isSingleSeekBar)
            {
                // Number first
                RelativeLayout.LayoutParams numberParams1 = (LayoutParams) number1.getLayoutParams();
                numberParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                numberParams1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                
                RelativeLayout.LayoutParams seekParams1 = (LayoutParams) seekTo1.getLayoutParams();
                seekParams1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                seekParams1.addRule(RelativeLayout.RIGHT_OF, seekResourceId1);
                seekParams1.setMargins(0, 0, 0, 0);
                
                RelativeLayout.LayoutParams seekParams2 = (LayoutParams) seekTo2.getLayoutParams();
                seekParams2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                seekParams2.addRule(RelativeLayout.LEFT_OF, seekResourceId2);
                seekParams2.setMargins(0, 0, 0, 0);
                
                RelativeLayout.LayoutParams numberParams2 = (LayoutParams) number2.getLayoutParams();
                numberParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                numberParams2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

                relativeLayout.addView(number1);
                relativeLayout.addView(seekTo1);
                relativeLayout.addView(seekTo2);
                relativeLayout.addView(number2);
            }
            else
            {
                // Put seekbar first
                LayoutParams numberLayoutParams =
                    (LayoutParams) number1.getLayoutParams();

                // In the single row the bar is pinned left and its number field right, both
                // vertically centered.
                numberLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                numberLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
    
                LayoutParams seekParams1 =
                    (LayoutParams) seekTo1.getLayoutParams();
            
                seekParams1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                seekParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                
                relativeLayout.addView(seekTo1);
                relativeLayout.addView(number1);
            }

            contentView = relativeLayout;
        }

		// Pad the content
        int padding = LayoutUtils.dpToPx(this.getContext(), 15);
        int topPadding = 0;
        int bottomPadding = padding;

        contentView.setPadding(padding, topPadding, padding, bottomPadding);

        builder.setView(contentView);

        // Add handlers if we have what it takes
        if (listener != null &&
            !type.startsWith("combo"))
        {
            DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
					// The dialog is dismissed before the value is read, so a rejected username
					// closes the dialog without any callback.
					dialog.dismiss();
					
					try
					{
						// Skip an invalid username
						if ("text_username".equals(type))
						{
							ViewGroup viewGroup = (ViewGroup) contentView;
							EditText editText = (EditText) viewGroup.getChildAt(0);
							
							// The username is reported only when the field's tag is the string
							// "true"; createTextInput gave the field a UsernameWatcher with the
							// username pattern.
							if (!"true".equals(editText.getTag()))
							{
								return;
							}
						}
						
						// Arguments are evaluated left to right, so getEnteredValue runs first.
						// For lists it updates each option's selected flag, and the listener
						// therefore sees the updated options.
						listener.onResult(getType(), getEnteredValue(), options);
					}
					catch (Throwable t)
					{
						// Any failure, including one thrown by the listener, goes to CrashReporter
						// instead of escaping the click handler.
						CrashReporter.instance.report(t, true);
					}
                }
            };
            
            // Okay
            builder.setPositiveButton(StringUtils.getString(R.string.general_okay), onOkListener);

            // Cancel
            DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id) 
                {
                    dialog.dismiss();
                }
            };

            builder.setNegativeButton(StringUtils.getString(R.string.general_cancel), onCancelListener);
        }

        this.dialog = builder.create();

        return this;
    }
	
	/**
	 * Builds a vertical column with the EditText as child 0, prefilled with value and given 7dp
	 * margins on the left, top and right. An italic 14sp hint follows below it when hint is
	 * non-empty. The text size is the profile_value dimension in pixels, converted to dp and
	 * passed to setTextSize, whose default unit is sp.
	 */
	public final View createTextInput(String type, String value, String hint)
	{
		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		EditText editText = new EditText(getContext());
		editText.setId(AppUtils.nextRequestId());
					
		LayoutParams editTextParams = new LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
	
		int marginDp = LayoutUtils.dpToPx(getContext(), 7);
		editTextParams.setMargins(marginDp, marginDp, marginDp, 0);
		editText.setLayoutParams(editTextParams);
		
		editText.setTextSize(
			LayoutUtils.pxToDp(getContext(), (int) this.getResources().getDimension(R.dimen.profile_value)));					
		
		editText.setTextColor(getResources().getColor(R.color.profilePageValue));
		editText.setText(value);
		
		// Usernames go through LowerCaseInputFilter and are watched against a pattern allowing 5
		// to 20 lowercase letters, digits, underscores or hyphens; e.g. "anna_92" matches and
		// "ann" does not.
		if ("text_username".equals(type))
		{
			editText.setFilters(new InputFilter[] { new LowerCaseInputFilter(this) });
			
			// For username, use regex to prevent foul chars
			String usernameRegex = "^[a-z0-9_-]{5,20}$";
			Pattern p = Pattern.compile(usernameRegex);
			editText.addTextChangedListener(
				new UsernameWatcher(this, editText, p));
		}
		
		linearLayout.addView(editText);
		
		if ( !StringUtils.isEmpty(hint))
		{
			TextView popupHint = new TextView(getContext());
			popupHint.setId(AppUtils.nextRequestId());
			popupHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			
			popupHint.setTypeface(null, Typeface.ITALIC);
			
			LayoutParams params = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

			params.setMargins(marginDp, marginDp, marginDp, 0);
			popupHint.setLayoutParams(params);
			popupHint.setText(hint);
							
			linearLayout.addView(popupHint);
		}
				
		return linearLayout;
	}

    /**
     * Custom adapter supporting both combos and lists
     */
    public class OptionAdapter
        extends ArrayAdapter<String>
    {
        /**
         * Same list the dialog holds; row i renders options.get(i).
         */
        public final List<FilterOption> options;
        /**
         * Set when any option has code "AU" with description "Australia". List rows then show a
         * flag for every option that has a non-empty code.
         */
        public boolean hasCountryFlags;
        /**
         * Mode values are 1 for combo rows with a check icon and 2 for list rows with a checkbox.
         * mode stays 0 for a type with neither prefix, and rows then show only their label.
         */
        public int comboMode = 1;
        public int listMode = 2;
        public int mode;

        /**
         * Chosen entries, read as row positions by getView and getEnteredValue. The constructor
         * seeds it with the optionId of each already selected option, so the two agree when an
         * option's optionId equals its index.
         */
        public List<Integer> selectedPositions = new ArrayList<>();

        /**
         * Brings the selection set in line with a checkbox after its state changed; the checkbox
         * id is its row position, set in getView.
         */
        public void toggleSelection(CheckBox checkBox)
        {
            boolean isChecked = checkBox.isChecked();
            int optionId = (Integer) checkBox.getId();

            if (isChecked)
            {
                this.selectedPositions.add(optionId);
            }
            else
            {
                // The Integer cast makes remove drop the matching value rather than the element at
                // that index; e.g. removing 3 from [7, 3] leaves [7].
                this.selectedPositions.remove((Integer)optionId);
            }
        }
    
        public OptionAdapter(Context context,
                             List<FilterOption> options,
                             List<String> labels,
                             String type)
        {
            // The -1 resource ids are never used, because getView builds every row itself and
            // never calls the superclass version.
            super(context, -1, -1, labels);
        
            // Scan for any already selected options
            this.options = options;
            this.selectedPositions.clear();

            this.hasCountryFlags = false;

            for (FilterOption option : options)
            {
                if (option.selected)
                {
                    this.selectedPositions.add(option.optionId);
                }

                if ("AU".equals(option.code) &&
                    "Australia".equals(option.description))
                {
                    // We should support flags
                    this.hasCountryFlags = true;
                }
            }

            if (type.startsWith("list"))
            {
                this.mode = this.listMode;
            }
            else if (type.startsWith("combo"))
            {
                this.mode = this.comboMode;
            }
        }

        /**
         * Builds a new row on every call and ignores convertView. A list row holds a checkbox, an
         * optional flag and the label; a combo row holds the check icon and the label. The
         * checkbox or icon is always child 0, which the row click handlers read back with
         * getChildAt(0). A failure while building is reported, and the partly built row is still
         * returned.
         */
        @Override
        public View getView(final int position,
                            View convertView,
                            ViewGroup parent)
        {
            final LinearLayout linearLayout = new LinearLayout(getContext());

            try
            {
                ListView.LayoutParams lparams =
                    new ListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                    
                ScrollView scrollView = new ScrollView(getContext());
                scrollView.setLayoutParams(lparams);
                scrollView.addView(linearLayout);
                // The row is handed to the ListView, so it must not keep a parent.
                scrollView.removeView(linearLayout);

                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setLayoutParams(new ListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            
                linearLayout.setGravity(Gravity.CENTER);

                // Add a custom checkbox or word selector depending on whether it's a
                // non-combo list or combo list
                if (position < this.options.size() &&
                    position < this.getCount())
                {
                    String option = this.getItem(position);

                    TextView optionView = new TextView(getContext());
                    optionView.setText(option);

                    optionView.setTextSize(
                        LayoutUtils.pxToDp(
                            getContext(), (int) InputDialog.this.getResources().getDimension(R.dimen.profile_value)));
                
                    if (this.mode == this.listMode)
                    {
                        final CheckBox checkBox = new CheckBox(getContext());

                        // Check if which options are selected
                        boolean isChecked = this.selectedPositions.contains(position);

                        checkBox.setChecked(isChecked);

                        linearLayout.addView(checkBox);
                        checkBox.setId(position);

                        // Toggle on click
                        linearLayout.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Use the position to identify the selected checkbox
                                LinearLayout this1 = (LinearLayout) v;

                                CheckBox checkBoxCheckable = (CheckBox) this1.getChildAt(0);
                                checkBoxCheckable.setChecked(!checkBoxCheckable.isChecked());
                            
                                toggleSelection(checkBoxCheckable);
                            }
                        });

                        // Toggle on checkbox click too
                        checkBox.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                CheckBox this1 = (CheckBox) v;
                                toggleSelection(this1);
                            }
                        });

                        // Add a country flag, if we have it
                        if (this.hasCountryFlags)
                        {
                            FilterOption filterOption = this.options.get(position);

                            // The flag is loaded from the option's code into a 30x18dp image with
                            // a 5dp right margin, placed between the checkbox and the label.
                            if (!StringUtils.isEmpty(filterOption.code))
                            {
								ImageView flagImage = new ImageView(getContext());

                                ImageLoader.loadFlag(flagImage, filterOption.code);

                                LinearLayout.LayoutParams flagLayoutParams =
                                    new LinearLayout.LayoutParams(
                                        LayoutUtils.dpToPx(getContext(), 30),
                                        LayoutUtils.dpToPx(getContext(), 18));

                                flagLayoutParams.setMargins(
                                    0, 0, LayoutUtils.dpToPx(getContext(), 5), 0);
                                
                                flagImage.setLayoutParams(flagLayoutParams);

                                linearLayout.addView(flagImage);
                            }
                        }
                    }
                
                    if (this.mode == this.comboMode)
                    {
                        // Add an image for selected
                        // Use layout params to position the right/left
                        ImageView imageView = new ImageView(getContext());
                        imageView.setImageResource(R.drawable.icon_ok);

                        LinearLayout.LayoutParams imageLayoutParams =
                            new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
        
                        imageLayoutParams.setMargins(
                            LayoutUtils.dpToPx(getContext(), 5),
                            LayoutUtils.dpToPx(getContext(), 5),
                            LayoutUtils.dpToPx(getContext(), 10),
                            0);

                        imageLayoutParams.height = LayoutUtils.dpToPx(getContext(), 20);
                        imageLayoutParams.width = LayoutUtils.dpToPx(getContext(), 20);
                        imageLayoutParams.gravity = Gravity.LEFT;

                        imageView.setId(position);
				
                        // INVISIBLE rather than GONE keeps the icon's 20dp space, so labels line
                        // up whether or not they are chosen. Only options already flagged selected
                        // show the icon and the selected text color.
                        imageView.setVisibility(View.INVISIBLE);

                        if (options.get(position).selected)
                        {
                            imageView.setVisibility(View.VISIBLE);
                            optionView.setTextColor(getResources().getColor(R.color.text_selected));
                        }

                        imageView.setLayoutParams(imageLayoutParams);

                        linearLayout.addView(imageView);

                        // Set a click that selects the option and closes the dialog
                        linearLayout.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    LinearLayout this1 = (LinearLayout) v;
                                    ImageView imageView = (ImageView) this1.getChildAt(0);

                                    // Select this and deselect the others
                                    selectedPositions.clear();
                                    selectedPositions.add(imageView.getId());
						
                                    // Close the dialog
                                    dialog.dismiss();

                                    // Trigger the callback
                                    resultListener.onResult(getType(), getEnteredValue(), options);
                                }
                                catch (Throwable t)
                                {
                                    CrashReporter.instance.report(t, true);
                                }
                            }
                        });
                    }
                
                    linearLayout.addView(optionView);
                }

                linearLayout.setClickable(true);
                // 5dp left padding, 10dp top and bottom, none on the right.
                linearLayout.setPadding(LayoutUtils.dpToPx(getContext(), 5), LayoutUtils.dpToPx(getContext(), 10), 0, LayoutUtils.dpToPx(getContext(), 10));
            }
            catch (Exception e)
            {
                CrashReporter.instance.report(e, true);
            }
            
            return linearLayout;
        }
    }

    public String getType()
    {
        return this.type;
    }

    /**
     * Reads the result back in the shape the type produced: the edit field's text, a
     * comma-separated list of chosen descriptions, or a seekbar range. Returns null for a list or
     * combo with nothing chosen and for a type with no known prefix.
     */
    public String getEnteredValue()
    {
        if (this.type.startsWith("text_"))
        {
            ViewGroup viewGroup = (ViewGroup) this.contentView;
            EditText editText = (EditText) viewGroup.getChildAt(0);
            
            return editText.getText().toString();
        }
        else if (this.type.startsWith("list_") ||
            this.type.startsWith("combo_"))
        {
            // Reset all the options to unselected
            // then scan the adapter and update any selected
            // options
            for (FilterOption option : this.options)
            {
                // Every option is cleared first, so afterwards only the options kept below stay
                // selected, even when the method returns null.
                option.selected = false;
            }
        
            // Then scan for selected options
			if (this.adapter.selectedPositions != null &&
				this.adapter.selectedPositions.size() > 0)
			{
				StringBuffer stringBuffer = new StringBuffer();

				int countriesFiltered = 0;

				for (Integer selectedPosition : this.adapter.selectedPositions)
				{
					// Options named "-1" or "0" are skipped and never marked selected.
					if ("-1".equals(this.options.get(selectedPosition).name) ||
						"0".equals(this.options.get(selectedPosition).name))
					{
						// Skip the null select
						continue;
					}

					this.options.get(selectedPosition).selected = true;

					stringBuffer.append(this.options.get(selectedPosition).description + ", ");

					// Check if it's countries greater
					// than 20 to show a toast message
					if ("list_ALLOWED_COUNTRIES".equals(this.type) ||
						"list_BLOCKED_COUNTRIES".equals(this.type))
					{
						// For the two country filter types the count is raised before the test, so
						// the twentieth country is kept and the loop then stops with a toast; e.g.
						// 25 chosen countries yield the first 20 in set order.
						if (++countriesFiltered >= 20)
						{
							ActivityStack.instance
								.getCurrentActivity()
									.showToast(R.string.broadcast_country_filter_max);

							break;
						}
					}

				}

				// Each entry appended ", ", so trim drops the final space and deleteCharAt drops
				// the final comma: "Spain, France, " becomes "Spain, France". If every choice was
				// skipped the result is the empty string.
				StringBuffer trimmedBuffer = new StringBuffer(stringBuffer.toString().trim());

				if (trimmedBuffer.length() > 0)
				{
					trimmedBuffer.deleteCharAt(trimmedBuffer.length() - 1);
				}

				return trimmedBuffer.toString();
			}
        }
        else if (this.type.startsWith("seekbar_"))
        {
            // Return the string
            if (this.maxValue > 0) 
            {
                if (this.currentValue >= this.maxValue)
                {
                    this.currentValue = this.maxValue;
                }

                return this.currentValue + " - " + this.maxValue;
            }
            else
            {
                return String.valueOf(this.currentValue);
            }

        }
        
        return null;
    }

    /**
     * Receives the dialog type, the entered value and the options
     */
    public static interface InputResultListener
    {
        /**
         * Both calls in this class ignore the boolean this returns.
         */
        public boolean onResult
            (String InputBoxType, String changedValue, List<FilterOption> selectedValues);
    }

    public UpdateUserFragment.Marker getTextValidator()
    {
        return this.textValidator;
    }

    public void setTextValidator(UpdateUserFragment.Marker textValidator)
    {
        this.textValidator = textValidator;
    }
}
