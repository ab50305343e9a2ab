/*
 * A checkbox whose checked state can be changed without notifying its listener. It remembers the
 * last non-null listener so it can detach it and put it back.
 */
package de.calvavio.norcamps.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A custom checkbox that allows you to activate the listener only in certain conditions.
 */
public class NCCheckbox extends CheckBox {

    private OnCheckedChangeListener listener = null;

    public NCCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setListenerAttached(boolean attached) {
        if (attached) {
            this.setOnCheckedChangeListener(this.listener);
        } else {
            this.setOnCheckedChangeListener(null);
        }
    }

    /**
     * Detaching the listener before super.setChecked means no change callback fires. The
     * remembered listener is then reattached.
     */
    public void setCheckedSilently(boolean checked) {
        this.setListenerAttached(false);
        super.setChecked(checked);
        this.setListenerAttached(true);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // A null listener is passed on to super but not stored. Because of this, later silent
        // changes restore the previous listener.
        if (listener != null) {
            this.listener = listener;
        }
        super.setOnCheckedChangeListener(listener);
    }
}
