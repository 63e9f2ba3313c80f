/*
 * Lets this checkbox preference show its title over several lines. The constructors only pass
 * their arguments on to the superclass. After the superclass binds the row, the title view is
 * looked up by the platform title id and set to wrap.
 */
package com.ralsavel.keroncongkangmusmulyadi;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * CheckBoxPreference whose title may wrap over several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The superclass must bind first so that the title view already holds its text before it
        // is changed.
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // A layout with no view of that id returns null, and the title is then left as it is.
        if (null != title) {
            title.setSingleLine(false);
        }
    }
}
