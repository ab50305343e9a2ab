/*
 * Uploads picked photos to a server, each attached to a campground given by its id. For each URI
 * the content is copied to a cache file and its EXIF position, time and orientation are read. The
 * image is then decoded, rotated upright, scaled to fit 1024x768 or 768x1024, recompressed as JPEG
 * and sent as a multipart form with the stored session cookie and metadata. A progress dialog
 * opened by the constructor stays up until onPostExecute, which reports success if at least one
 * upload was answered with OK.
 */
package de.calvavio.norcamps.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.r0.ScaleMode;
import de.calvavio.norcamps.prefs.AppPreferences;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.util.GeoUtils;
import de.calvavio.norcamps.util.ImageUtils;
import de.calvavio.norcamps.util.MultipartUploader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class PhotoUploadTask extends AsyncTask<Integer, Void, Boolean> {

    private ProgressDialog progressDialog;

    private Activity activity;

    private List<Uri> photoUris;

    public PhotoUploadTask(Activity activity, List<Uri> photoUris) {
        this.activity = activity;
        this.photoUris = photoUris;

        // Building the task shows the dialog, so the task has to be built on the UI thread;
        // onPostExecute dismisses it.
        progressDialog = DialogHelper.createProgressDialog(activity, activity.getString(R.string.text_upload_progress));
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Integer... parentIds) {
        // The first integer is the campground id, sent as the parent_id field.
        final Integer parentId = parentIds[0];

        // Becomes true at the first photo answered with OK; later failures do not reset it.
        boolean anyUploaded = false;

        MimeTypeMap mime = MimeTypeMap.getSingleton();

        // With a null list nothing is sent and false is returned, so no success message appears.
        if (photoUris != null) {
            for (final Uri uri : photoUris) {
                Log.w(PhotoUploadTask.class.getName(), "uri=" + uri);

                File file = null;

                // Copy the picked content into a cache file so it can be read by path
                try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                    // The extension comes from the content's MIME type, for example image/jpeg
                    // gives jpg. Every photo reuses this one cache name, and the copy is deleted
                    // at the end of each iteration.
                    String fileExtension = mime.getExtensionFromMimeType(activity.getContentResolver().getType(uri));

                    Log.w(PhotoUploadTask.class.getName(), "fileExtension=" + fileExtension);

                    file = new File(activity.getCacheDir(), "upload_temp_file." + fileExtension);
                    try (OutputStream output = new FileOutputStream(file)) {
                        byte[] buffer = new byte[4 * 1024];
                        int read;

                        while ((read = input.read(buffer)) != -1) {
                            output.write(buffer, 0, read);
                        }

                        output.flush();
                    }
                } catch (IOException e) {
                    Log.e(PhotoUploadTask.class.getName(), "could not save temp file", e);
                    FirebaseCrashlytics.getInstance().log("could not save temp file" + uri);
                    FirebaseCrashlytics.getInstance().recordException(e);

                    // A copy failure skips to the next URI without a toast.
                    continue;
                }

                final String imagePath = file.getAbsolutePath();

                Double gpsLat = null;
                Double gpsLon = null;
                String photoTime = null;
                int orientation = 0;

                try {
                    ExifInterface exif = new ExifInterface(imagePath);

                    String lat = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                    String latRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                    String lon = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                    String lonRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

                    // All four tags are needed; otherwise both coordinates stay null and no
                    // position fields are sent.
                    if (lat != null && latRef != null && lon != null && lonRef != null) {
                        // Any reference other than N or E is taken as south or west and negated;
                        // for example a parsed 60.39 with reference S gives -60.39.
                        if (latRef.equals("N")) {
                            gpsLat = GeoUtils.parseCoordinate(lat);
                        } else {
                            gpsLat = 0. - GeoUtils.parseCoordinate(lat);
                        }

                        if (lonRef.equals("E")) {
                            gpsLon = GeoUtils.parseCoordinate(lon);
                        } else {
                            gpsLon = 0. - GeoUtils.parseCoordinate(lon);
                        }
                    }

                    photoTime = exif.getAttribute(ExifInterface.TAG_DATETIME);

                    // Normal, flipped and transposed orientations all leave orientation at 0, so
                    // no rotation is applied.
                    int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);

                    if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        orientation = 90;
                    } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        orientation = 180;
                    } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        orientation = 270;
                    }
                } catch (Exception e) {
                    Log.e(PhotoUploadTask.class.getName(), "could read exif", e);
                }

                // Landscape box by default, swapped to portrait below when the upright image is
                // taller than it is wide.
                int scaledWidth = 1024;
                int scaledHeight = 768;

                ScaleMode scale = ScaleMode.FIT;

                Bitmap bitmapPre = ImageUtils.decodeScaledFile(imagePath, scaledWidth, scaledHeight, scale);

                if (bitmapPre == null) {
                    Log.e(PhotoUploadTask.class.getName(), "could not decode bitmap " + imagePath);
                    FirebaseCrashlytics.getInstance().log("could not decode bitmap " + imagePath);

                    // Only this photo is skipped; its cache copy is removed and later URIs go on.
                    file.delete();
                    continue;
                }

                Bitmap rotatedBitmap = null;

                if (orientation != 0) {
                    Matrix mat = new Matrix();
                    mat.postRotate(orientation);

                    // A 90 or 270 rotation swaps width and height, so the portrait check must use
                    // the rotated bitmap; for example a 1024x768 decode with orientation 90
                    // becomes 768x1024 and gets the 768x1024 box.
                    rotatedBitmap = Bitmap.createBitmap(bitmapPre, 0, 0, bitmapPre.getWidth(),
                            bitmapPre.getHeight(), mat, true);

                    if (rotatedBitmap.getWidth() < rotatedBitmap.getHeight()) {
                        scaledWidth = 768;
                        scaledHeight = 1024;
                    }
                } else if (bitmapPre.getWidth() < bitmapPre.getHeight()) {
                    scaledWidth = 768;
                    scaledHeight = 1024;
                }

                Bitmap scaledBitmap;

                if (rotatedBitmap != null) {
                    scaledBitmap = ImageUtils.scaleBitmap(rotatedBitmap, scaledWidth, scaledHeight, scale);
                } else {
                    scaledBitmap = ImageUtils.scaleBitmap(bitmapPre, scaledWidth, scaledHeight, scale);
                }

                // The bitmap is always recompressed as JPEG, so this type matches the sent file
                // whatever the source format was.
                final String fileType = "image/jpeg";

                AppPreferences settings = new AppPreferences(activity);
                // The stored session id is sent as the cookie and may be null.
                String cookie = settings.getString("php_session_id", null);

                try {
                    FileOutputStream fileStream = null;
                    File scaledFile = null;

                    try {
                        // The upload address can be overridden by a system property, with the
                        // built-in address as the default.
                        MultipartUploader uploader = new MultipartUploader(System.getProperty("norcamps.upload_url", "https://www.tentsites.example/media/upload.php"),
                                cookie, fileType, "UTF-8");

                        if (gpsLat != null) {
                            uploader.addFormField("lat[]", String.valueOf(gpsLat));
                        }

                        if (gpsLon != null) {
                            uploader.addFormField("lng[]", String.valueOf(gpsLon));
                        }

                        if (photoTime != null && photoTime.length() > 0) {
                            uploader.addFormField("date[]", photoTime);
                        }

                        String appIdent = Preferences.getGenericSetting(activity, "app_id", String.class, null);

                        if (appIdent != null) {
                            uploader.addFormField("app_ident", appIdent);
                        }

                        uploader.addFormField("parent_id", String.valueOf(parentId));
                        uploader.addFormField("parent_type", "campground");
                        uploader.addFormField("language", activity.getString(R.string.language_short));
                        uploader.addFormField("caller", "tentsites-android-app");

                        // createTempFile appends a unique suffix to this prefix, so repeated
                        // uploads never collide; the file lives in the files directory, not the
                        // cache, and is deleted after the upload.
                        scaledFile = File.createTempFile("nr_scaled_photo_upload.jpg", null,
                                activity.getFilesDir());

                        fileStream = new FileOutputStream(scaledFile);
                        // Written at quality 97 and flushed before the file is attached, so the
                        // uploader reads complete data.
                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 97, fileStream);
                        fileStream.flush();

                        uploader.addFilePart("file[]", scaledFile);

                        // finish sends the request and returns the response body as lines.
                        List<String> response = uploader.finish();

                        String responseText = null;

                        // Lines are joined with no separator. An empty response leaves
                        // responseText null, and any text besides exactly OK counts as a failure,
                        // with no toast.
                        for (String line : response) {
                            Log.d(getClass().getName(), " response line : " + line);

                            if (responseText == null) {
                                responseText = "";
                            }

                            responseText += line;
                        }

                        if (responseText != null && "OK".equals(responseText)) {
                            anyUploaded = true;
                        }
                    } catch (IOException e) {
                        Log.e(PhotoUploadTask.class.getName(), "could not upload photo", e);
                        FirebaseCrashlytics.getInstance().log("could not upload photo imagePath=" + imagePath);
                        FirebaseCrashlytics.getInstance().recordException(e);

                        // doInBackground runs off the UI thread, so the toast is posted to it;
                        // only IO errors during the upload reach this point.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, activity.getString(R.string.photo_upload_failed), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } finally {
                        // Closed before the delete below, on success and failure alike, so the
                        // scaled file never outlives its upload attempt.
                        if (fileStream != null) {
                            try {
                                fileStream.close();
                            } catch (IOException e) {
                                Log.e(PhotoUploadTask.class.getName(), "could not close stream", e);
                            }
                        }
                        if (scaledFile != null) {
                            scaledFile.delete();
                        }
                    }
                } finally {
                    // Removes the cache copy on every path after a successful copy, including
                    // upload failures.
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }

        // Partial success counts as success: one OK among several failed photos still returns
        // true.
        return anyUploaded;
    }

    @Override
    protected void onPostExecute(Boolean uploadResult) {
        // Dismissed in every case; failed photos get no summary here beyond any toasts shown
        // during the upload.
        DialogHelper.dismissDialog(progressDialog);

        // Only true shows the success message.
        if (uploadResult != null && uploadResult) {
            DialogHelper.showMessage(activity, activity.getString(R.string.photo_upload_successful));
        }
    }

}
