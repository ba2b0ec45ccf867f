/*
 * Button that sets the cached regular Roboto typeface in each constructor after super has applied
 * its attributes, so it overrides any typeface from the layout or style.
 */
package com.solriro.simcasts.main.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class RobotoButton extends AppCompatButton implements RobotoFont {
    public RobotoButton(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public RobotoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }

    public RobotoButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCustomFont(context);
    }

    @Override
    public void applyCustomFont(Context context) {
        // Shares the one cached Typeface with the other Roboto widgets.
        setTypeface(CustomFontCache.getTypeface(context));
    }
}
