package it.norvevia.android.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import it.norvevia.android.Util;

/**
 * Keeps the watched text to Util.LENGTH_MAX characters; one instance may watch several fields.
 */
public class TextWatcherLength implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > Util.LENGTH_MAX) {
            s.delete(Util.LENGTH_MAX, s.length());
        }
    }
}
