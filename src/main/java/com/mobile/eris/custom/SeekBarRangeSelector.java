/*
 * Builds a two-line view, a label above a value, and holds a list of one or two FilterOption
 * entries read from XML attributes. The constructor reads four integers from the styled
 * attributes, turns them into options and then creates the two text views. The value sits below
 * the label by a relative rule. bindDialogClick makes a tap on the view open a dialog over that
 * same option list, and setLabelAndValue fills both texts.
 */
package com.mobile.eris.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.erra.dating.app.R;

import app.anim.DialogCallbackWrapper;
import app.anim.DialogOpenClickListener;
import app.base.ui.AttributeIdGroups;
import app.image.LayoutUtils;
import app.model.FilterOption;
import app.support.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class SeekBarRangeSelector extends RelativeLayout {

    public TextView labelView;
    public TextView valueView;

    /**
     * Filled once in the constructor, holding either one option or two, and handed by reference to
     * the click listener in bindDialogClick.
     */
    public List<FilterOption> selectionList = new ArrayList<>();

    public int firstKey, firstValue, secondKey, secondValue;

    public SeekBarRangeSelector(Context context, AttributeSet attrs) {

        super(context, attrs);

        final TypedArray attributes = context.obtainStyledAttributes(attrs, AttributeIdGroups.seekBarRangeSelector);

        // Attributes are read by index into the AttributeIdGroups.seekBarRangeSelector array, and
        // each defaults to 0 when not set in XML.
        firstKey = attributes.getInt(3, 0);
        firstValue = attributes.getInt(2, 0);
        secondKey = attributes.getInt(1, 0);
        secondValue = attributes.getInt(0, 0);

        FilterOption option = new FilterOption();

        option.optionId = firstKey;
        option.description = String.valueOf(firstValue);

        selectionList.add(option);

        // The second option is added only for a positive value, so a missing or zero attribute
        // leaves the list with just the first option.
        if (secondValue > 0) {

            option = new FilterOption();

            option.optionId = secondKey;
            option.description = String.valueOf(secondValue);

            selectionList.add(option);
        }

        // The TypedArray is recycled only after every read above, since values can't be read from
        // it afterwards.
        attributes.recycle();

        // Setting up views

        labelView = new TextView(getContext());

        valueView = new TextView(getContext());

        addView(labelView, 0);

        addView(valueView, 1);

        // Ids come from AppUtils.nextRequestId, so the BELOW rule on valueView has a label id to
        // point at.
        labelView.setId(AppUtils.nextRequestId());

        valueView.setId(AppUtils.nextRequestId());

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        labelView.setLayoutParams(layoutParams);

        // The profile_label dimension, in pixels, is passed through LayoutUtils.pxToDp before
        // setTextSize, and the value view uses the same size.
        labelView.setTextSize(LayoutUtils.pxToDp(context, (int) getResources().getDimension(R.dimen.profile_label)));

        labelView.setTextColor(getResources().getColor(R.color.profilePageLabel));

        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        layoutParams.addRule(RelativeLayout.BELOW, labelView.getId());

        valueView.setLayoutParams(layoutParams);

        valueView.setTextSize(LayoutUtils.pxToDp(context, (int) getResources().getDimension(R.dimen.profile_label)));

        valueView.setTextColor(getResources().getColor(R.color.profilePageValue));
    }

    public SeekBarRangeSelector bindDialogClick(final String type,

                                                final InputDialog.InputResultListener resultListener) {

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final DialogCallbackWrapper callbackWrapper = new DialogCallbackWrapper(this, resultListener);

        // The listener gets the field's current list object, not a copy, so later changes to its
        // entries show in the dialog, but reassigning the field does not.
        final List<FilterOption> finalSelectionList = this.selectionList;

        OnClickListener listener = new DialogOpenClickListener(this, inflater, type, finalSelectionList, callbackWrapper);

        setOnClickListener(listener);

        return this;
    }

    public SeekBarRangeSelector setLabelAndValue(String label, String value) {

        labelView.setText(label);

        valueView.setText(value);

        return this;
    }
}
