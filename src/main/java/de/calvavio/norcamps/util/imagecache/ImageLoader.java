/*
 * Shows remote images in ImageViews, looking first in an in-memory cache, then in a file on disk,
 * then fetching over HTTP on a five-thread pool. displayImage records which URL each view
 * currently wants. PhotoTask checks that map before and after loading, and BitmapSetter checks it
 * again on the Handler's thread, so a recycled view does not get a stale image. Loaded bitmaps are
 * downsampled by powers of two and put in the memory cache, and the Handler posts the final set to
 * the thread that created the loader.
 */
package de.calvavio.norcamps.util.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    private static final Logger LOG = Logger.getLogger(ImageLoader.class);

    MemoryCache memoryCache = new MemoryCache();
    PhotoFileStore diskCache;
    /**
     * Weak keys let views be collected while the map still holds them, and the synchronized
     * wrapper lets pool threads and the main thread use it together.
     */
    private Map<ImageView, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executor;

    public ImageLoader(Context context) {
        diskCache = new PhotoFileStore(context);
        executor = Executors.newFixedThreadPool(5);
    }

    final int stub_id = R.drawable.ic_photo;

    public void displayImage(String url, ImageView imageView) {
        // Recorded before any lookup, so a load still running for this view's previous URL is
        // discarded.
        viewUrls.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
        else {
            submitLoad(url, imageView);
            LOG.error("DisplayImage() %s %s", imageView, stub_id);
            // A placeholder is shown until the background load posts its result.
            if (imageView != null) {
                imageView.setImageResource(stub_id);
            }
        }
    }

    private void submitLoad(String url, ImageView imageView) {
        ImageRequest request = new ImageRequest(url, imageView);
        executor.submit(new PhotoTask(request));
    }

    private Bitmap decodeFile(File f) {
        try {

            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the image dimensions without allocating pixels.
            o.inJustDecodeBounds = true;
            FileInputStream stream1 = new FileInputStream(f);
            BitmapFactory.decodeStream(stream1, null, o);
            stream1.close();

            final int REQUIRED_SIZE = 85;
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            // Halves while both halved sides stay at or above 85, so 400x300 gives scale 2
            // (200x150), then stops because 75 would fall below 85.
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }


            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            FileInputStream stream2 = new FileInputStream(f);
            Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, o2);
            stream2.close();
            return bitmap;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A missing file or a read failure ends here with null, which downloadBitmap takes as a
        // cache miss.
        return null;
    }

    private Bitmap downloadBitmap(String url) {
        // The disk file doubles as the cache, and a decodable file skips the network entirely.
        File f = diskCache.fileFor(url);

        Bitmap bitmap = decodeFile(f);
        if (bitmap != null)
            return bitmap;
        HttpURLConnection conn = null;
        try {
            Bitmap bitmapResult = null;
            URL imageUrl = new URL(url);
            conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            InputStream imageInputStream = conn.getInputStream();

            // The response is written to the cache file first and decoded from there, so the same
            // downsampling applies.
            OutputStream os = new FileOutputStream(f);
            try {
                StreamUtils.copyStream(imageInputStream, os);
            } finally {
                os.close();
            }
            conn.disconnect();
            bitmapResult = decodeFile(f);

            return bitmapResult;
        } catch (Throwable ex) {
            ex.printStackTrace();
            if (conn != null)
                conn.disconnect();
            // A partly written file is not kept, so it is not served as the image later.
            f.delete();
            // Emptying the memory cache frees bitmaps after running out of memory.
            if (ex instanceof OutOfMemoryError)
                this.memoryCache.clear();
            return null;
        }
    }

    // true if the view has been reassigned to another url in the meantime
    boolean isViewReused(ImageRequest request) {
        String tag = viewUrls.get(request.view);
        return (tag == null || !tag.equals(request.url));
    }

    Handler handler = new Handler();

    class BitmapSetter implements Runnable {
        public BitmapSetter(Bitmap bitmap, ImageRequest request) {
            this.bitmap = bitmap;
            this.request = request;
        }

        Bitmap bitmap;
        ImageRequest request;

        public void run() {
            // Runs on the handler's thread, and the view may have been reassigned after the task
            // posted this.
            if (ImageLoader.this.isViewReused(request)) return;
            if (bitmap != null)
                request.view.setImageBitmap(bitmap);
            else {
                // A null bitmap means the load failed, so the placeholder is shown.
                request.view.setImageResource(stub_id);
            }
        }
    }

    class PhotoTask implements Runnable {
        ImageRequest request;

        PhotoTask(ImageRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            try {

                // Skips the download when the view already wants another URL.
                if (ImageLoader.this.isViewReused(request)) return;
                Bitmap bmp = downloadBitmap(request.url);
                // Cached even when the view has moved on, so a later request for this URL is
                // served from memory.
                memoryCache.put(request.url, bmp);
                if (ImageLoader.this.isViewReused(request)) return;
                BitmapSetter bd = new BitmapSetter(bmp, request);
                handler.post(bd);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    private class ImageRequest {
        public String url;
        public ImageView view;

        public ImageRequest(String url, ImageView view) {
            this.url = url;
            this.view = view;
        }
    }
}
