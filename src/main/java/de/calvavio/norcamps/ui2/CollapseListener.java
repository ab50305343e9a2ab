/*
 * Click handler that expands the row by step × offset, then replaces itself on the clicked view
 * with an ExpandListener and switches the icon to the collapse drawable. Each click therefore
 * toggles between the two listeners.
 */
package de.calvavio.norcamps.ui2;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.gui.DialogHelper;

public class CollapseListener implements View.OnClickListener {

    /**
     * Shared with ExpandListener so both directions move by the same amount; an offset of 3 gives
     * 120.
     */
    protected static final Integer step = 40;
    private View row;
    private ImageView icon;
    private int offset;

    public CollapseListener(View row, ImageView icon, int offset) {
        this.row = row;
        this.icon = icon;
        this.offset = offset;
    }

    @Override
    public void onClick(View v) {
        // A clicked view without a parent is ignored, and nothing changes.
        View view = (View)v.getParent();
        if (view != null) {
            // The view stays disabled while the listener and icon are swapped, then is re-enabled.
            v.setEnabled(false);
            DialogHelper.expandView(row, step * offset);
            v.setOnClickListener(new ExpandListener(row, icon, offset));
            Drawable drawable = view.getResources().getDrawable(R.drawable.ic_collapse);
            icon.setImageDrawable(drawable);
            v.setEnabled(true);
        }
    }
}
