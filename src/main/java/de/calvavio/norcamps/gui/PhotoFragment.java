/*
 * Shows one photo in a zoomable view. The URL and an optional upload date come from the fragment
 * arguments. A background task downloads and decodes the image while a progress bar is visible.
 * When the task finishes, it hides the bar and sets the bitmap.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;

import de.calvavio.norcamps.R;

import java.io.InputStream;
import java.net.URL;

public class PhotoFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_zoomable_photo, viewGroup, false);

        // The arguments must be present. A null bundle throws here.
        Bundle arguments = getArguments();
        String photoUrl = arguments.getString("photo_url");
        String photoUploadDate = arguments.getString("photo_date");

        // Without a URL the layout is returned as inflated, with no download and no date set.
        if(photoUrl != null){
            PhotoView imageView = view.findViewById(R.id.mainImageView);
            ProgressBar progressBar = view.findViewById(R.id.imgProgress);
            if (photoUploadDate != null) {
                TextView uploadDate = view.findViewById(R.id.uploadDate);
                uploadDate.setText(photoUploadDate);
            }
            new LoadPhotoTask(imageView, progressBar).execute(photoUrl);
        }
        return view;
    }

    private class LoadPhotoTask extends AsyncTask<String, Void, Bitmap> {
        PhotoView photoView;
        ProgressBar progressBar;

        public LoadPhotoTask(PhotoView photoView, ProgressBar progressBar) {
            this.photoView = photoView;
            this.progressBar = progressBar;
            // The progress bar is made visible when the task is constructed, before execute starts
            // the background work.
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * doInBackground(Params... params)
         *      Override this method to perform a computation on a background thread.
         */
        protected Bitmap doInBackground(String...args) {
            // Only the first argument is used. It is the URL passed to execute.
            String photoUrl = args[0];
            Bitmap bitMap = null;
            // The try-with-resources block closes the stream even when decoding fails.
            try (InputStream in = new URL(photoUrl).openStream()) {
                bitMap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return bitMap;
        }

        /**
         * onPostExecute(Result result)
         *      Runs on the UI thread after doInBackground(Params...).
         */
        protected void onPostExecute(Bitmap result){
            // The progress bar is hidden whether the load succeeded or not. A null result sets no
            // image on the view.
            progressBar.setVisibility(View.GONE);
            this.photoView.setImageBitmap(result);
        }
    }
}
