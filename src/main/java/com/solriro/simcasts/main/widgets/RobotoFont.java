/*
 * Contract that each Roboto widget's constructors call to set their cached typeface.
 */
package com.solriro.simcasts.main.widgets;

import android.content.Context;

interface RobotoFont {
    void applyCustomFont(Context context);
}
