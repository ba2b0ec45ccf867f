/*
 * Text view that swaps in the cached regular Roboto typeface from each constructor once super has
 * applied the layout attributes.
 */
package com.solriro.simcasts.main.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class RobotoTextView extends AppCompatTextView implements RobotoFont {

    public RobotoTextView(Context context) {
            super(context);
            applyCustomFont(context);
        }

    public RobotoTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            applyCustomFont(context);
        }

    public RobotoTextView(Context context, AttributeSet attrs,int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            applyCustomFont(context);
        }

    @Override
    public void applyCustomFont(Context context) {
        // The font asset is loaded only on the first call across all Roboto widgets, and later
        // calls hit the cache.
        setTypeface(CustomFontCache.getTypeface(context));
    }
}
