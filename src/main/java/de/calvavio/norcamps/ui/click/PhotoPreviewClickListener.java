/*
 * Opens CampPhotosActivity at a start position, with the preview's photo URLs and dates passed as
 * string arrays.
 */
package de.calvavio.norcamps.ui.click;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import de.calvavio.norcamps.CampPhotosActivity;

import java.util.Arrays;
import java.util.List;

public class PhotoPreviewClickListener implements View.OnClickListener {
    /**
     * Empty arrays by default, so the activity receives arrays rather than null when the URL list
     * is null or empty.
     */
    private String[] photoUrls = new String[] {};
    private String[] photoDates = new String[] {};
    private int startPosition;

    public PhotoPreviewClickListener(List<String> photoUrlList, List<String> dateList, int startPosition) {
        this.startPosition = startPosition;
        Log.d("PreviewOnClickListener", "dates: " + Arrays.toString(photoDates));
        if (photoUrlList!=null && photoUrlList.size()>0) {
            photoUrls = photoUrlList.toArray(new String[photoUrlList.size()]);
            // dateList is read only when the URL list is non-empty, and must then be non-null.
            photoDates = dateList.toArray(new String[dateList.size()]);
        }

    }
    @Override
    public void onClick(View view) {

        Intent intent = new Intent(view.getContext(), CampPhotosActivity.class);
        Bundle bundle = new Bundle();

        // startPosition is passed on without a range check against the arrays.
        bundle.putInt("start_pos", startPosition);
        bundle.putStringArray("start_photo_urls", photoUrls);
        bundle.putStringArray("start_photo_dates", photoDates);
        intent.putExtras(bundle);

        view.getContext().startActivity(intent);
    }
}
