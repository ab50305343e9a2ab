/*
 * An autocomplete field that always filters with empty text, whatever the user has typed.
 */
package de.calvavio.norcamps.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * An {@link android.widget.AutoCompleteTextView} with always showing completion suggestions.
 */
public class SearchAutoCompleteTextView extends AutoCompleteTextView {
    public SearchAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // The typed text is replaced by "", so the adapter's filter never narrows by input.
        super.performFiltering("", keyCode);
    }
}
