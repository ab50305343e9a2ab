package de.calvavio.norcamps.userreviews;

import android.content.DialogInterface;

import de.calvavio.norcamps.task.member.DeleteReviewTask;

/**
 * Confirms a delete and starts the task, which reports back to the adapter with the review's id.
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final DeleteClickListener clickListener;

	DeleteConfirmListener(DeleteClickListener parent) {
		this.clickListener = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// The review id is sent to the task and travels back in the result.
		new DeleteReviewTask(clickListener.adapter.context, clickListener.review.getId(), clickListener.adapter.listener)
				.execute(clickListener.review.getId());
	}
}
