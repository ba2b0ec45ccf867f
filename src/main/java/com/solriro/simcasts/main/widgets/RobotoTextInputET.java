/*
 * Material text input field that applies the cached regular Roboto typeface in each constructor
 * after super, so a typeface set in XML is replaced.
 */
package com.solriro.simcasts.main.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

public class RobotoTextInputET extends TextInputEditText implements RobotoFont {
    public RobotoTextInputET(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public RobotoTextInputET(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }

    public RobotoTextInputET(Context context, AttributeSet attrs,int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCustomFont(context);
    }

    @Override
    public void applyCustomFont(Context context) {
        // All three constructors route here, so the font for this field is changed in this one
        // line.
        setTypeface(CustomFontCache.getTypeface(context));
    }
}
