/*
 * Mirror of CollapseListener: collapses the row by step × offset, then puts a CollapseListener on
 * the clicked view and shows the expand drawable, so the next click reverses the change.
 */
package de.calvavio.norcamps.ui2;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.gui.DialogHelper;

public class ExpandListener implements View.OnClickListener {

    private View row;
    private ImageView icon;
    private int offset;

    public ExpandListener(View row, ImageView icon, int offset) {
        this.row = row;
        this.icon = icon;
        this.offset = offset;
    }

    @Override
    public void onClick(View v) {
        View view = (View)v.getParent();
        if (view != null) {
            v.setEnabled(false);
            // Uses CollapseListener's step, so both directions move by the same amount; an offset
            // of 2 gives 80.
            DialogHelper.collapseView(row, CollapseListener.step * offset);
            v.setOnClickListener(new CollapseListener(row, icon, offset));
            Drawable drawable = view.getResources().getDrawable(R.drawable.ic_expand);
            icon.setImageDrawable(drawable);
            v.setEnabled(true);
        }
    }

}
