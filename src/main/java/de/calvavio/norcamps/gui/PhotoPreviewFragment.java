/*
 * Shows one full-size photo out of a list, chosen by the position in its arguments, with a
 * progress bar while a background task downloads and decodes the image. The fragment needs
 * arguments holding photo_urls, photo_dates and position, as PhotoPagerAdapter sets them. With no
 * URL list nothing is loaded and the view gets no click handler. Tapping the page hands the lists
 * and the position to a PhotoPreviewClickListener.
 */
package de.calvavio.norcamps.gui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.ui.click.PhotoPreviewClickListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotoPreviewFragment extends Fragment {

    public PhotoPreviewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_photo, container, false);
        final Bundle arguments = this.getArguments();

        // Extract urls from bundle
        final List< String> urls  = arguments.getStringArrayList("photo_urls");
        final ArrayList<String> dates = arguments.getStringArrayList("photo_dates");
        final int position = arguments.getInt("position");
        Log.d("PreviewPhotoFragment", "dates: " + dates);

        if (urls != null) {
            final ImageView imageView = rootView.findViewById(R.id.mainImageView);
            final ProgressBar progressBar = rootView.findViewById(R.id.imgProgress);

            PhotoLoadTask task = new PhotoLoadTask(imageView, progressBar);
            // position must lie within the URL list; only the URL at that position is fetched.
            task.execute(urls.get(position));
        }

        if (urls != null) {
            rootView.setOnClickListener(new PhotoPreviewClickListener(urls, dates, position));
        }

        return rootView;
    }

    private class PhotoLoadTask extends AsyncTask< String, Void, Bitmap > {

        ImageView imageView;
        ProgressBar progressBar;

        public PhotoLoadTask(ImageView imageView, ProgressBar progressBar) {
            this.imageView = imageView;
            this.progressBar = progressBar;
            // The bar is shown as soon as the task is built, before it runs.
            this.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String imgUrl = params[0];

            Bitmap bitmap = null;
            // The image is read straight from the URL's stream, which try-with-resources closes;
            // any failure is logged and leaves a null bitmap.
            try (InputStream input = new java.net.URL(imgUrl).openStream()) {
                bitmap = BitmapFactory.decodeStream(input);
            } catch (Exception e) {
                Log.e(PhotoPreviewFragment.class.getName(), "Error", e);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            progressBar.setVisibility(View.GONE);
            // A null result from a failed download clears the image view once loading ends.
            imageView.setImageBitmap(result);
        }
    }
}
