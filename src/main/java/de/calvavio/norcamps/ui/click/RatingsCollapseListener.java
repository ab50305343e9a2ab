/*
 * Expands the six rating rows found in the clicked view's parent. It then replaces itself with
 * RatingsExpandListener and shows the collapse icon. The same view thus alternates between
 * expanding and collapsing on successive clicks.
 */
package de.calvavio.norcamps.ui.click;

import android.view.View;
import android.widget.ImageView;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.gui.DialogHelper;

public class RatingsCollapseListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        // Rows and icon are looked up in the direct parent, so the clicked view must sit in the
        // same layout as them; without a parent the click does nothing.
        final View mainView = (View) v.getParent();
        if (mainView!=null) {
            // disable listener while expanding
            v.setEnabled(false);

            // look up rating rows
            final View complexRatingRow = mainView.findViewById(R.id.complexRatingRow);
            final View ambienceRatingRow = mainView.findViewById(R.id.ambienceRatingRow);
            final View ltfRatingRow = mainView.findViewById(R.id.ltfRatingRow);
            final View hutsRatingRow = mainView.findViewById(R.id.hutsRatingRow);
            final View sanitaryRatingRow = mainView.findViewById(R.id.sanitaryRatingRow);
            final View cprRatingRow = mainView.findViewById(R.id.cprRatingRow);

            // expand rows
            DialogHelper.expandView(complexRatingRow, null);
            DialogHelper.expandView(ambienceRatingRow, null);
            DialogHelper.expandView(ltfRatingRow, null);
            DialogHelper.expandView(hutsRatingRow, null);
            DialogHelper.expandView(sanitaryRatingRow, null);
            DialogHelper.expandView(cprRatingRow, null);

            // switch to the collapsing listener and show the collapse icon
            v.setOnClickListener(new RatingsExpandListener());
            ImageView expandIcon = mainView.findViewById(R.id.ratingExpandIcon);
            expandIcon.setImageDrawable(mainView.getResources().getDrawable(R.drawable.ic_collapse));

            v.setEnabled(true);
        }
    }
}
