/*
 * A FlexboxLayout that behaves like a radio group. Each RadioButton added through either addView
 * overload gets this layout as its click listener. A click, or setCheckedRadioButton, unchecks the
 * button recorded earlier and then records the new one. The layout therefore keeps at most one
 * button checked.
 */
package de.calvavio.norcamps.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.google.android.flexbox.FlexboxLayout;

/**
 * A container for radiobuttons replicating the functionality of android's RadioGroup
 * Call {@link NCRadioGroupFlexLayout#setCheckedRadioButton(RadioButton)} to set a RadioButton as checked
 *
 */
public class NCRadioGroupFlexLayout extends FlexboxLayout implements View.OnClickListener {

    /**
     * Null until the first click or setCheckedRadioButton call.
     */
    private RadioButton checkedButton;

    public NCRadioGroupFlexLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Setting the click listener replaces any click listener the button already had.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if(child instanceof RadioButton) {
            final RadioButton button  = (RadioButton) child;
            button.setOnClickListener(this);
        }
    }

    public int getCheckedRadioButtonId() {
        if(checkedButton != null) {
            return checkedButton.getId();
        } else {
            // A result of -1 means no button has been chosen yet.
            return -1;
        }
    }

    @Override
    public void onClick(View view) {
        // The cast is safe because this listener is only attached to RadioButton children.
        final RadioButton button = (RadioButton) view;
        if(checkedButton != null) {
            checkedButton.setChecked(false);
        }
        button.setChecked(true);
        checkedButton = button;
    }

    /**
     * The argument must be non-null. It is also not checked to be a child of this layout.
     */
    public void setCheckedRadioButton(RadioButton radioButton) {
        if(checkedButton != null) {
            checkedButton.setChecked(false);
        }
        checkedButton = radioButton;
        radioButton.setChecked(true);
    }



    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        if(child instanceof RadioButton) {
            final RadioButton button  = (RadioButton) child;
            button.setOnClickListener(this);
        }
    }
}
