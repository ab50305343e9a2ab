package de.calvavio.norcamps.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import de.calvavio.norcamps.r0.ScaleMode;

/**
 * Bitmap helpers: drawables to bitmaps and map icons, and scaling photos to a bounding size.
 */
public class ImageUtils {

    /**
     * Draws the drawable resource (bitmap or vector) into a bitmap of its intrinsic size. Throws
     * Resources.NotFoundException for an unknown id.
     */
    public static Bitmap drawableToBitmap(Context context, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static BitmapDescriptor toMapIcon(Context context, int resId) {
        return BitmapDescriptorFactory.fromBitmap(drawableToBitmap(context, resId));
    }

    /**
     * Decodes the file with the largest power-of-two sample size that still leaves the image at
     * least the target size (FIT: one side, CROP: both sides), or null when it cannot be decoded.
     */
    public static Bitmap decodeScaledFile(String path, int width, int height, ScaleMode mode) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (fits(options.outWidth / (sample * 2), options.outHeight / (sample * 2), width, height, mode)) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * FIT scales the bitmap to lie inside width x height keeping its aspect ratio; CROP scales it
     * to cover width x height and cuts the centre. A bitmap already inside the bounds (FIT) is
     * returned as it is.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, ScaleMode mode) {
        float scaleX = (float) width / bitmap.getWidth();
        float scaleY = (float) height / bitmap.getHeight();
        if (mode == ScaleMode.CROP) {
            float scale = Math.max(scaleX, scaleY);
            int cropWidth = Math.min(bitmap.getWidth(), Math.round(width / scale));
            int cropHeight = Math.min(bitmap.getHeight(), Math.round(height / scale));
            Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - cropWidth) / 2,
                    (bitmap.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
            return Bitmap.createScaledBitmap(cropped, width, height, true);
        }
        float scale = Math.min(scaleX, scaleY);
        if (scale >= 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    private static boolean fits(int imageWidth, int imageHeight, int width, int height, ScaleMode mode) {
        if (mode == ScaleMode.CROP) {
            return imageWidth >= width && imageHeight >= height;
        }
        return imageWidth >= width || imageHeight >= height;
    }
}
