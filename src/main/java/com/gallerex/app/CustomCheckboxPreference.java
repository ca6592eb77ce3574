/*
 * Checkbox preference whose only added behaviour is to let its title wrap: after the standard
 * binding, it switches the title view out of single-line mode.
 */
package com.gallerex.app;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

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

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr,
                              int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Final, so subclasses cannot skip the call to super that does the regular binding before the
     * title is changed.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Let long titles wrap onto several lines.
        TextView titleView = (TextView)holder.findViewById(android.R.id.title);

        // A layout without a view for android.R.id.title is left as bound.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }

}
