/*
 * Binds a list of CampRecord reviews to reusable rows, showing camp name or nickname, rating,
 * dates, status, accommodation icon, return answer and a helpful checkbox, plus review, details
 * and remove buttons. The adapter is its own delete listener: the remove button leads through
 * DeleteClickListener and a confirmation dialog to DeleteReviewTask, whose result comes back to
 * onDeleteResult and removes the row by id. It also passes itself to each HelpfulToggleListener as
 * the callback, and onHelpfulSet keeps per-review states that getView prefers over the record's
 * value when a row is bound again.
 */
package de.calvavio.norcamps.userreviews;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import de.calvavio.norcamps.CampDetailsActivity;
import de.calvavio.norcamps.CampReviewActivity;
import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.camp.CampRecord;
import de.calvavio.norcamps.gui.NCCheckbox;
import de.calvavio.norcamps.task.member.DeleteReviewTask.ReviewDeleteListener;
import de.calvavio.norcamps.tasks.review.ReviewHelpfulTask.ReviewHelpfulCallback;
import de.calvavio.norcamps.ui.HelpfulToggleListener;

import java.text.DateFormatSymbols;
import java.util.HashMap;
import java.util.List;

public class ReviewAdapter extends ArrayAdapter<CampRecord> implements ReviewHelpfulCallback, ReviewDeleteListener {
	
	/**
	 * Kept for string and resource lookups, date formatting and starting activities; the delete
	 * listeners read it directly to show the dialog and start the task.
	 */
	final Context context;
	/**
	 * Always this adapter; DeleteConfirmListener passes it to DeleteReviewTask so the task's
	 * result arrives in onDeleteResult.
	 */
	final ReviewDeleteListener listener;
	
	/**
	 * Helpful states set while this adapter lives, keyed by review id; an entry here wins over the
	 * record's own memberFoundHelpful whenever a row is bound.
	 */
	private HashMap<Integer, Boolean> memberHelpfulStates = new HashMap<>();
	
	public ReviewAdapter(Context context, List<CampRecord> objects) {
		super(context, R.layout.list_row_review, objects);
		this.context = context;
		this.listener = this;
	}

	/**
	 * Holds a row's child views so findViewById runs once per inflated row; it is stored as the
	 * row's tag and read back when the row is recycled.
	 */
	private static class ReviewViewHolder {
		TextView reviewName;
		TextView comment;
		TextView creationDate;
		TextView lastVisitDate;
		RatingBar ratingBar;
		ImageView accommodationTypeIcon;
		TextView  wouldIReturn;
		NCCheckbox helpfulCheckbox;
		ImageButton removeButton;
		ImageButton detailsButton;
		ImageButton reviewButton;
	}

	/**
	 * Only result code 1 changes the list, and any other code leaves it untouched. The id is boxed
	 * before comparing, so an item whose id is null never matches; when no item matches, nothing
	 * is removed but the list is still refreshed.
	 */
	@Override
	public void onDeleteResult(int resultCode, int reviewId) {
		if (resultCode == 1) {
			// Removes the row by the review's id, as rows removed since the click shift the positions.
			for (int i = 0; i < this.getCount(); i++) {
				if (Integer.valueOf(reviewId).equals(this.getItem(i).getId())) {
					this.remove(this.getItem(i));
					break;
				}
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * A null review id is ignored. A null state is stored as given, and because a null lookup
	 * makes getView fall back to the record, it acts like having no stored state.
	 */
	@Override
	public void onHelpfulSet(Integer reviewId, Boolean state) {
		if (reviewId != null) {
			memberHelpfulStates.put(reviewId, state);
		}
	}
	
	/**
	 * Each bind sets or hides every part it touches, because a recycled row may still carry
	 * another review's values. The record must not be null, since its getters are called without a
	 * check.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final CampRecord review = getItem(position);
		final View rowView;
		ReviewViewHolder viewHolder;
		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
			viewHolder = new ReviewViewHolder();
			LayoutInflater inflater = LayoutInflater.from(getContext());
			// Inflated without attaching to the parent, because the list view adds the row itself.
			rowView = inflater.inflate(R.layout.list_row_review, parent, false);
			viewHolder.reviewName =         rowView.findViewById(R.id.reviewName);
			viewHolder.comment =            rowView.findViewById(R.id.comment);
			viewHolder.creationDate =       rowView.findViewById(R.id.creationDate);
			viewHolder.lastVisitDate =      rowView.findViewById(R.id.lastVisitDate);
			viewHolder.ratingBar =          rowView.findViewById(R.id.ratingBar);
			viewHolder.accommodationTypeIcon = rowView.findViewById(R.id.accommodationTypeIcon);
			viewHolder.wouldIReturn =       rowView.findViewById(R.id.wouldIReturn);
			viewHolder.helpfulCheckbox =    rowView.findViewById(R.id.memberFoundHelpfulCheckbox);
			viewHolder.removeButton =       rowView.findViewById(R.id.removeReview);
			viewHolder.detailsButton =      rowView.findViewById(R.id.openDetails);
			viewHolder.reviewButton =       rowView.findViewById(R.id.openReview);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ReviewViewHolder) convertView.getTag();
			rowView = convertView;
		}

		// Summary and rating
		final Float rating = review.getRating();
		Log.d(ReviewAdapter.class.getName(),"setting rating="+rating+" for position="+position);
		// A missing rating hides the bar instead of showing zero stars.
		if (rating != null) {
			viewHolder.ratingBar.setRating(rating);
			viewHolder.ratingBar.setVisibility(View.VISIBLE);
		} else {
			viewHolder.ratingBar.setVisibility(View.GONE);
		}
		// The nickname is the fallback title; the action buttons are shown only when a camp name
		// exists.
		String name = review.getNickname();
		if (review.getCampName() != null) {
			name = review.getCampName();
			viewHolder.reviewName.setText(name);
			viewHolder.reviewName.setVisibility(View.VISIBLE);
			viewHolder.removeButton.setVisibility(View.VISIBLE);
			viewHolder.reviewButton.setVisibility(View.VISIBLE);
			viewHolder.detailsButton.setVisibility(View.VISIBLE);
		} else if (name != null) {
			viewHolder.reviewName.setText(name);
			viewHolder.reviewName.setVisibility(View.VISIBLE);
			viewHolder.removeButton.setVisibility(View.GONE);
			viewHolder.reviewButton.setVisibility(View.GONE);
			viewHolder.detailsButton.setVisibility(View.GONE);
		} else {
			// With neither camp name nor nickname the buttons keep whatever visibility the recycled
			// row last had.
			viewHolder.reviewName.setVisibility(View.GONE);
		}
		String comment = review.getComment();
		viewHolder.comment.setText(comment);
		// The creation date uses the device's short date format from
		// android.text.format.DateFormat.
		String dateTimeStr = DateFormat.getDateFormat(context).format(review.getCreationDate());
		// Only rows with a camp name get a status suffix, so the text reads as the date, a dash,
		// the status label, a colon and the state's text.
		if (review.getCampName() != null) {
			// The status text comes from a resource named "status_" plus the state;
			// getIdentifier returns 0 when no such resource exists, which skips the suffix.
			final int resId = context.getResources().getIdentifier("status_"+review.getState(), "string", context.getPackageName());
			if (resId > 0) {
				dateTimeStr += " - " + context.getString(R.string.status) + ": " + context.getString(resId);
			}
		}
		viewHolder.creationDate.setText(dateTimeStr);
		// Starts empty so that, without a month, only the year follows the last-visit label; month
		// names come from DateFormatSymbols for the default locale.
		String lastVisit = "";
		// The month runs from 1 to 12; months[] is zero-based, so 3 gives months[2], the third
		// month. A value above 12 would index past the month names.
		if (review.getLastVisitMonth() != null && review.getLastVisitMonth() > 0) {
			DateFormatSymbols dfs = new DateFormatSymbols();
			String[] months  = dfs.getMonths();
			lastVisit = months[review.getLastVisitMonth()-1] + " ";
		}
		lastVisit += review.getLastVisitYear();
		viewHolder.lastVisitDate.setText(context.getString(R.string.last_visit)+": "+lastVisit);

		// The accommodation type selects the icon from 0 to 6; any other value or null
		// hides it.
		final Integer accommodationType = review.getAccommodationType();
		if (accommodationType != null) {
			if (accommodationType == 0) {
				viewHolder.accommodationTypeIcon.setImageResource(R.drawable.ic_rv);
				viewHolder.accommodationTypeIcon.setVisibility(View.VISIBLE);
			} else if (accommodationType == 1) {
				viewHolder.accommodationTypeIcon.setImageResource(R.drawable.ic_caravan);
				viewHolder.accommodationTypeIcon.setVisibility(View.VISIBLE);
			} else if (accommodationType == 2) {
				viewHolder.accommodationTypeIcon.setImageResource(R.drawable.ic_tent);
				viewHolder.accommodationTypeIcon.setVisibility(View.VISIBLE);
			} else if (accommodationType == 3) {
				viewHolder.accommodationTypeIcon.setImageResource(R.drawable.ic_cabin);
				viewHolder.accommodationTypeIcon.setVisibility(View.VISIBLE);
			} else if (accommodationType == 4) {
				viewHolder.accommodationTypeIcon.setImageResource(R.drawable.ic_room);
				viewHolder.accommodationTypeIcon.setVisibility(View.VISIBLE);
			} else if (accommodationType == 5) {
				viewHolder.accommodationTypeIcon.setImageResource(R.drawable.ic_glamping);
				viewHolder.accommodationTypeIcon.setVisibility(View.VISIBLE);
			} else if (accommodationType == 6) {
				viewHolder.accommodationTypeIcon.setImageResource(R.drawable.ic_holiday_home);
				viewHolder.accommodationTypeIcon.setVisibility(View.VISIBLE);
			} else {
				// Values outside 0 to 6 hide the icon, so a recycled row does not keep another
				// review's image.
				viewHolder.accommodationTypeIcon.setVisibility(View.GONE);
			}
		} else {
			viewHolder.accommodationTypeIcon.setVisibility(View.GONE);
		}

		// A null answer hides the line; true or false picks the yes or no label, which is inserted
		// into the short_label_would_i_return format string.
		if (review.getWouldIReturn() != null) {
			final String answer = review.getWouldIReturn() ? context.getString(R.string.input_label_yes) : context.getString(R.string.input_label_no);
			viewHolder.wouldIReturn.setText(context.getString(R.string.short_label_would_i_return, answer));
			viewHolder.wouldIReturn.setVisibility(View.VISIBLE);
		} else {
			viewHolder.wouldIReturn.setVisibility(View.GONE);
		}

		// "Was this review helpful for you"
		final Integer reviewId = review.getId();
		// Without a review id the checkbox is hidden, because both the stored states and the
		// toggle listener are keyed by that id.
		if (reviewId != null) {
			String helpfulText;
			// The helpful count is the number of members who found the review helpful; for 3 the
			// plural line is chosen with quantity 3 and 3 is also passed as the format argument.
			if (review.getHelpfulCount() != null && review.getHelpfulCount() > 0) {
				int helpful = review.getHelpfulCount();
				helpfulText = context.getString(R.string.review_helpful_question)+"\n"+context.getResources().getQuantityString(R.plurals.review_helpful_question_addition,helpful,helpful);
			} else {
				helpfulText = context.getString(R.string.review_helpful_question);
			}
			viewHolder.helpfulCheckbox.setText(helpfulText);

			// preserve state of the checkbox if the row is reused for a different review
			Boolean helpfulState = memberHelpfulStates.get(reviewId);
			// The checked state comes first from the stored map, then from the record's
			// memberFoundHelpful, and is false when both are null.
			if (helpfulState == null) {
				if (review.getMemberFoundHelpful() != null) {
					helpfulState = review.getMemberFoundHelpful();
				} else {
					helpfulState = false;
				}
			}
			if (review.getMemberFoundHelpful() != null) {
				viewHolder.helpfulCheckbox.setCheckedSilently(helpfulState);
			} else {
				viewHolder.helpfulCheckbox.setCheckedSilently(helpfulState);
			}
			Log.d(ReviewAdapter.class.getName(),"setting helpful entries reviewId="+review.getId()+" helpful="+review.getHelpfulCount()+" memberFoundHelpful="+review.getMemberFoundHelpful()+" helpfulText="+helpfulText+" helpfulStatus="+helpfulState);
			// Only records with a memberFoundHelpful value show the checkbox; a fresh
			// HelpfulToggleListener for this review id replaces any listener left from the row's
			// earlier review.
			if (review.getMemberFoundHelpful() != null) {
				viewHolder.helpfulCheckbox.setOnCheckedChangeListener(new HelpfulToggleListener(context, review.getId(), this));
				viewHolder.helpfulCheckbox.setVisibility(View.VISIBLE);
			} else {
				viewHolder.helpfulCheckbox.setVisibility(View.GONE);
			}
		} else {
			viewHolder.helpfulCheckbox.setVisibility(View.GONE);
		}

		// Without a camp id, the recycled row keeps its earlier click listeners.
		if (review.getCampId() != null) {
			// The review and details buttons send the same extras (the camp id, the
			// opened_from_user_area flag and the camp name) and differ only in the activity they
			// start.
			viewHolder.reviewButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i = new Intent(ReviewAdapter.this.context, CampReviewActivity.class);
					Bundle b = new Bundle();
					// The camp id is passed under the "id" key to the review screen.
					b.putInt("id", review.getCampId());
					b.putBoolean("opened_from_user_area", true);
					b.putString("name", review.getCampName());
					i.putExtras(b);
					ReviewAdapter.this.context.startActivity(i);
				}
			});

			viewHolder.detailsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i = new Intent(ReviewAdapter.this.context, CampDetailsActivity.class);
					Bundle b = new Bundle();
					b.putInt("id", review.getCampId());
					b.putBoolean("opened_from_user_area", true);
					b.putString("name", review.getCampName());
					i.putExtras(b);
					ReviewAdapter.this.context.startActivity(i);
				}
			});

			// ask for confirmation before deleting the review
			viewHolder.removeButton.setOnClickListener(new DeleteClickListener(this, position, review));
		}

		return rowView;
	}

}
