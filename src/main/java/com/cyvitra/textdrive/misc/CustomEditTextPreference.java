/*
 * An androidx EditTextPreference that also carries a plain int tag, set and read through setTag
 * and getTag; the four constructors pass their arguments to the matching parent constructors.
 */
package com.cyvitra.textdrive.misc;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

public class CustomEditTextPreference extends EditTextPreference {

    /**
     * Stays -1 until setTag is called.
     */
    private int tag = -1;

    public CustomEditTextPreference(Context context) {
        super(context);
    }

    public CustomEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }
}
