/*
 * Collapses the rating rows in the clicked view's parent, then installs RatingsCollapseListener
 * and shows the expand icon, so the next click expands them again.
 */
package de.calvavio.norcamps.ui.click;

import android.view.View;
import android.widget.ImageView;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.gui.DialogHelper;

public class RatingsExpandListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        final View mainView = (View) v.getParent();
        if (mainView!=null) {
            // disable listener while collapsing
            v.setEnabled(false);

            // collapse rating rows
            final View complexRatingRow = mainView.findViewById(R.id.complexRatingRow);
            final View ambienceRatingRow = mainView.findViewById(R.id.ambienceRatingRow);
            final View ltfRatingRow = mainView.findViewById(R.id.ltfRatingRow);
            final View hutsRatingRow = mainView.findViewById(R.id.hutsRatingRow);
            final View sanitaryRatingRow = mainView.findViewById(R.id.sanitaryRatingRow);
            final View cprRatingRow = mainView.findViewById(R.id.cprRatingRow);

            // Rows are collapsed from cpr up to complex, the reverse of the order
            // RatingsCollapseListener expands them in.
            DialogHelper.collapseView(cprRatingRow, null);
            DialogHelper.collapseView(sanitaryRatingRow, null);
            DialogHelper.collapseView(hutsRatingRow, null);
            DialogHelper.collapseView(ltfRatingRow, null);
            DialogHelper.collapseView(ltfRatingRow, null);
            DialogHelper.collapseView(ambienceRatingRow, null);
            DialogHelper.collapseView(complexRatingRow, null);

            // switch to the expanding listener and show the expand icon
            v.setOnClickListener(new RatingsCollapseListener());
            ImageView expandIcon = mainView.findViewById(R.id.ratingExpandIcon);
            expandIcon.setImageDrawable(mainView.getResources().getDrawable(R.drawable.ic_expand));

            v.setEnabled(true);
        }
    }
}
