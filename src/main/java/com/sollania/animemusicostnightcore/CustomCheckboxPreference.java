package com.sollania.animemusicostnightcore;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A checkbox preference whose title is not limited to a single line, so that checkboxes
 * with large amounts of text still show all their text
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		// The title view may not exist in a custom layout, so it is looked up and checked for null
		// before its single-line limit is removed.
		TextView title = (TextView) holder.findViewById(android.R.id.title);
		if (title != null) {
			title.setSingleLine(false);
		}
	}
}
