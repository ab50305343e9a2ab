/*
 * Shows a camp's photos as swipeable full-screen pages. onCreate reads the photo URLs, a matching
 * array of date strings and a start index from the launching intent. It hands the two arrays to a
 * pager adapter and then jumps to the start page. The adapter builds a fresh PhotoFragment for
 * each page and packs that page's URL and date into its argument bundle.
 */
package de.calvavio.norcamps;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.calvavio.norcamps.gui.PhotoFragment;

import java.util.Arrays;

public class CampPhotosActivity extends FragmentActivity {
    private PagerAdapter adapter;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camp_photos);

        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        // getInt returns 0 when "start_pos" is absent, so the pager then opens on the first photo.
        Integer startPosition = data.getInt("start_pos");
        String[] photoUrls = data.getStringArray("start_photo_urls");
        String[] photoDates = data.getStringArray("start_photo_dates");

        pager = findViewById(R.id.photoPager);
        adapter = new PhotoPagerAdapter(getSupportFragmentManager(), photoUrls, photoDates);
        pager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one alive, so neighbouring photos
        // stay loaded while swiping.
        pager.setOffscreenPageLimit(3);
        Log.d("CampPhotosActivity", "dates: " + Arrays.toString(photoDates));
        if(startPosition != null && photoUrls != null && startPosition <= photoUrls.length) {
            pager.setCurrentItem(startPosition);
        }
    }

    /**
     * Page count and page content both index the urls array, and dates is read at the same index,
     * so the two arrays have to line up one to one.
     */
    private class PhotoPagerAdapter extends FragmentPagerAdapter {
        private String[] urls;
        private String[] dates;

        public PhotoPagerAdapter(FragmentManager fragmentManager, String[] urls, String[] dates) {
            super(fragmentManager);
            this.urls = urls;
            this.dates = dates;
        }

        @Override
        public int getCount() {
            // The page count equals the number of URLs; for example, three URLs give pages 0 to 2.
            return urls.length;
        }

        @Override
        public PhotoFragment getItem(int position) {
            PhotoFragment photoFragment = new PhotoFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("photo_url", urls[position]);
            Log.d("CampPhotosActivity", "dates one: " + dates[position]);
            bundle.putSerializable("photo_date", dates[position]);
            photoFragment.setArguments(bundle);
            return photoFragment;
        }
    }
}
