/*
 * Lists the member's uploaded photos, each row with a thumbnail, camp name, status text, upload
 * date, a button opening the camp's details and a button deleting the photo. The backing list
 * comes from the MemberPhotoList, which is also kept to build the URL and date arrays when a
 * thumbnail is tapped to open CampPhotosActivity at that position. Deletion goes through a confirm
 * dialog, then a DeleteMediaTask whose result comes back to this adapter, acting as its own
 * MediaDeleteListener, which removes the matching row. Thumbnails load through an ImageLoader
 * created per adapter.
 */
package de.calvavio.norcamps.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.calvavio.norcamps.CampDetailsActivity;
import de.calvavio.norcamps.CampPhotosActivity;
import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.camp.CampSummary;
import de.calvavio.norcamps.api.camp.MemberPhotoList;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.task.member.DeleteMediaTask;
import de.calvavio.norcamps.util.DateFormatUtil;
import de.calvavio.norcamps.util.Logger;
import de.calvavio.norcamps.util.imagecache.ImageLoader;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Locale;

public class UserPhotoAdapter extends ArrayAdapter< CampSummary> implements
        DeleteMediaTask.MediaDeleteListener {

    private static final Logger LOG = Logger.forClass(UserPhotoAdapter.class);

    Context context;
    private MemberPhotoList userPhotos;
    private ImageLoader imageLoader;
    private Locale locale;

    /**
     * Points at this adapter, so the static nested listeners can hand it to DeleteMediaTask as the
     * result callback.
     */
    final DeleteMediaTask.MediaDeleteListener removeListener;

    /**
     * memberPhotoList must not be null, since its photo list is read for the base adapter;
     * ArrayAdapter uses that list as its backing data, so removing rows changes it.
     */
    public UserPhotoAdapter(Context context, MemberPhotoList memberPhotoList, Locale locale) {
        super(context, R.layout.list_row_user_photo, memberPhotoList.getPhotos());
        this.locale = locale;
        this.imageLoader = new ImageLoader(context);
        this.context = context;
        this.userPhotos = memberPhotoList;
        this.removeListener = this;
    }

    private static class UserPhotoViewHolder {
        ImageView photoImage;
        TextView campName;
        TextView statusText;
        TextView uploadDateText;
        ImageButton openButton;
        ImageButton removeButton;
    }

    @Override
    public void onDeleteResult(int result, int mediaId) {
        // the row is only removed when the task reports result 1
        if (result == 1) {
            // The row is found by the photo's id, as rows removed since the request shift the
            // positions.
            for (int i = 0; i < getCount(); i++) {
                // The id is boxed so the comparison runs on the item's id object; a photo with a
                // null id never matches.
                if (Integer.valueOf(mediaId).equals(getItem(i).getId())) {
                    remove(getItem(i));
                    break;
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Click handler for a row's remove button that holds the adapter and the photo, so the confirm
     * dialog and the task can reach them without capturing the row view.
     */
    private static class DeleteMediaClickListener implements View.OnClickListener {

        final UserPhotoAdapter adapter;
        final int position;
        final CampSummary photo;

        DeleteMediaClickListener(UserPhotoAdapter adapter, int position, CampSummary photo) {
            this.adapter = adapter;
            this.position = position;
            this.photo = photo;
        }

        @Override
        public void onClick(View v) {
            // The yes button runs the deletion listener; the second listener only closes the
            // dialog and leaves the photo untouched.
            DialogHelper.showDialogWithButton(
                    adapter.context,
                    null,
                    adapter.context.getString(R.string.delete_media_question),
                    new DeleteMediaClickListener.DeleteMediaDialogListener(this),
                    adapter.context.getString(android.R.string.yes),
                    true,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );
        }

        private static class DeleteMediaDialogListener implements DialogInterface.OnClickListener {

            final DeleteMediaClickListener clickListener;

            DeleteMediaDialogListener(DeleteMediaClickListener clickListener) {
                this.clickListener = clickListener;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Deletion starts only after the user confirms; the result comes back through
                // onDeleteResult with the photo's id.
                new DeleteMediaTask(
                        clickListener.adapter.context,
                        clickListener.photo.getId(),
                        clickListener.adapter.removeListener
                ).execute(clickListener.photo.getId());
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CampSummary photoCamp = getItem(position);
        String campName = photoCamp.getCampName();

        final UserPhotoViewHolder viewHolder;
        // A new row caches its views in a holder stored as the tag, and recycled rows read that
        // holder back.
        if (convertView == null) {
            viewHolder = new UserPhotoViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_row_user_photo, parent, false);
            LinearLayout mainLayout = convertView.findViewById(R.id.mainReviewLayout);

            viewHolder.photoImage = convertView.findViewById(R.id.photoImageView);
            viewHolder.campName = convertView.findViewById(R.id.campName);
            viewHolder.statusText = convertView.findViewById(R.id.photoStatus);
            viewHolder.uploadDateText = convertView.findViewById(R.id.uploadDate);
            viewHolder.openButton = convertView.findViewById(R.id.openDetails);
            viewHolder.removeButton = convertView.findViewById(R.id.removePhoto);

            // Use view viewHolder as tag
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (UserPhotoViewHolder)convertView.getTag();
        }

        // Each bind requests the current photo's thumbnail for the reused image view.
        imageLoader.displayImage(photoCamp.getThumbnailUrl(), viewHolder.photoImage);
        viewHolder.photoImage.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, CampPhotosActivity.class);
                        Bundle bundle = new Bundle();
                        // The tapped position becomes start_pos, so the gallery opens on this
                        // photo within the full URL and date arrays, which are read from the photo
                        // list at the moment of the tap.
                        bundle.putInt("start_pos", position);
                        bundle.putStringArray("start_photo_urls", userPhotos.getPhotoUrls());
                        bundle.putStringArray("start_photo_dates", userPhotos.getPhotoDates(locale));
                        i.putExtras(bundle);
                        context.startActivity(i);
                    }
                }
        );

        viewHolder.campName.setText(campName);

        // Status text is resolved by name from the status, e.g. "status_" plus the status value;
        // id 0 means no such string.
        int resourceId = context.getResources().getIdentifier(
                "status_" + photoCamp.getStatus(),
                "string", context.getPackageName());
        // With no matching string the status text is cleared.
        if (resourceId > 0) {
            // The shown text joins the general status label and the specific one, as "label:
            // value".
            String photoStatus = context.getString(R.string.status)
                    + ": " + context.getString(resourceId);
            viewHolder.statusText.setText(photoStatus);
        } else {
            viewHolder.statusText.setText("");
        }

        try {
            // The upload date is a string; a parse failure clears the date.
            long uploadDateMillis = DateFormatUtil.parseUtc(photoCamp.getUploadDate());
            viewHolder.uploadDateText.setText(
                    DateFormatUtil.formatDate(locale, uploadDateMillis, DateFormat.MEDIUM));
        } catch (ParseException e) {
            LOG.warn("getView() could not parse date %s", photoCamp.getUploadDate());
            viewHolder.uploadDateText.setText("");
        }

        // A new listener on every bind ties the button to the photo now shown in this row.
        viewHolder.removeButton.setOnClickListener(new DeleteMediaClickListener(this, position, photoCamp));

        viewHolder.openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, CampDetailsActivity.class);
                Bundle bundle = new Bundle();
                // The camp details screen gets the camp id and name, plus a flag saying it was
                // opened from the user area.
                bundle.putInt("id", photoCamp.getCampId());
                bundle.putBoolean("opened_from_user_area", true);
                bundle.putString("name", photoCamp.getCampName());
                i.putExtras(bundle);
                context.startActivity(i);
            }
        });

        return convertView;
    }
}
