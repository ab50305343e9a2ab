/*
 * Supplies a ViewPager with one PhotoPreviewFragment per photo URL. Each fragment gets the
 * complete URL and date lists plus its own position in its arguments, so it can show its own photo
 * and pass the whole set on when tapped.
 */
package de.calvavio.norcamps.gui;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class PhotoPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<String> photoUrls;
    private ArrayList<String> photoDates;

    public PhotoPagerAdapter(FragmentManager fm, ArrayList<String> photoUrls, ArrayList<String> photoDates){
        super(fm);
        this.photoUrls = photoUrls;
        this.photoDates = photoDates;
    }

    @Override
    public int getCount() {
        // The URL list alone sets the page count.
        return photoUrls.size();
    }

    @Override
    public PhotoPreviewFragment getItem(int position) {
        Log.d("PreviewPhotoPageAdapter", "dates: " + this.photoDates);
        PhotoPreviewFragment fragment = new PhotoPreviewFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("photo_urls", photoUrls);
        bundle.putStringArrayList("photo_dates", photoDates);
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        return fragment;
    }
}
