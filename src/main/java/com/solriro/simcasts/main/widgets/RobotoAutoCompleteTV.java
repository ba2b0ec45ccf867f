/*
 * Auto-complete text field whose constructors, after the superclass has applied any XML
 * attributes, replace the typeface with the cached regular Roboto one.
 */
package com.solriro.simcasts.main.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class RobotoAutoCompleteTV extends AppCompatAutoCompleteTextView implements RobotoFont {

    public RobotoAutoCompleteTV(final Context context) {
        super(context);
        applyCustomFont(context);
    }

    public RobotoAutoCompleteTV(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }

    public RobotoAutoCompleteTV(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context);
    }

    @Override
    public void applyCustomFont(Context context)
    {
        // Passes the result straight to setTypeface, including null when the font asset failed to
        // load.
        setTypeface(CustomFontCache.getTypeface(context));
    }
}
