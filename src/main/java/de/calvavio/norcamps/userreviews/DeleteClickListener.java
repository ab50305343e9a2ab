/*
 * Handles a click on a review row's remove button by showing a confirmation dialog built by
 * DialogHelper; the yes button's DeleteConfirmListener reads the adapter and review back from this
 * listener, while the other button only closes the dialog.
 */
package de.calvavio.norcamps.userreviews;

import android.content.DialogInterface;
import android.view.View;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.camp.CampRecord;
import de.calvavio.norcamps.gui.DialogHelper;

class DeleteClickListener implements View.OnClickListener {
	final ReviewAdapter adapter;
	final int position;
	final CampRecord review;

	DeleteClickListener(ReviewAdapter adapter, int pos, CampRecord review) {
		this.adapter = adapter;
		this.position = pos;
		this.review = review;
	}

	@Override
	public void onClick(View button) {
		DialogHelper.showDialogWithButton(
				adapter.context,
				null,
				adapter.context.getString(R.string.delete_review_question),
				new DeleteConfirmListener(this),
				adapter.context.getString(android.R.string.yes),
				true,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancelling only closes the dialog, so nothing is deleted.
						dialog.dismiss();
					}
				}
		);
	}
}
