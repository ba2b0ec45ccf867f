/*
 * Reduces TextWatcher to a single no-argument hook: subclasses implement onTextChanged(), which
 * runs on every text change, while the before-change and after-change callbacks do nothing.
 */
package com.solriro.simcasts.main.screens.login.for_ui;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class EmptyTextWatcher implements TextWatcher {

    public abstract void onTextChanged();

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        onTextChanged();
    }

}
