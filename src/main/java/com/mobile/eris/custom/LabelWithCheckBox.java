/*
 * A SwitchCompat whose label takes its size and color from the checkbox_label resources; both
 * constructors install a CheckedChangeListener given this switch. bindKeyed and bindUnkeyed set
 * the label and checked state, but only bindKeyed records a key.
 */
package com.mobile.eris.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import com.erra.dating.app.R;

import app.anim.CheckedChangeListener;
import app.image.LayoutUtils;

/** 
 * A switch with a label
 */
public class LabelWithCheckBox
    extends SwitchCompat
{
	public CheckedResultListener resultListener;
	public String key;
	
    public LabelWithCheckBox(Context context)
    {
        super(context);
        initView(context);
    }

    public LabelWithCheckBox(Context context,
                             AttributeSet attrs)
    {
        super(context, attrs);

        initView(context);
    }

	/**
	 * The label dimension is read in pixels, converted to dp and passed to setTextSize, which
	 * treats the number as sp.
	 */
	public final void initView(Context context)
	{
		// Set style
        this.setTextSize(
            LayoutUtils.pxToDp(context, (int) this.getResources().getDimension(R.dimen.checkbox_label)));

		this.setTextColor(getResources().getColor(R.color.checkbox_label));
		
		this.setOnCheckedChangeListener(new CheckedChangeListener(this));
	}
	
	/**
	 * Checked change listener
	 */
	public static interface CheckedResultListener
	{
		public boolean onResult
			(String key, boolean value);
	}
	
	public LabelWithCheckBox bindKeyed(String key, String label,
									   boolean value)
	{
		this.setText(label);
		this.setChecked(value);
		
		this.key = key;

		return this;
	}
	
	/**
	 * The key argument is ignored and key is set to null. enabled false makes the switch neither
	 * clickable nor focusable; true leaves both unchanged, so it does not re-enable a switch
	 * disabled earlier.
	 */
	public LabelWithCheckBox bindUnkeyed(String key, String label,
										 boolean value, boolean enabled)
	{		
		this.setText(label);
		this.setChecked(value);

		if (!enabled)
		{
			this.setClickable(enabled);
			this.setFocusable(enabled);
		}
		
		this.key = null;
		
		return this;
	}
	
	public void setResultListener(CheckedResultListener value)
	{
		this.resultListener = value;
	}
}
