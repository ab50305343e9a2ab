/*
 * Maps image URLs to files in a "photos" folder of the external cache, falling back to the
 * internal cache. File names are URL hashCodes, so URLs with equal hashes share a file.
 */
package de.calvavio.norcamps.util.imagecache;

import android.content.Context;

import java.io.File;

public class PhotoFileStore {
    private File directory;

    public PhotoFileStore(Context context) {
        File root = context.getExternalCacheDir();
        if (root == null) // external storage unavailable
            root = context.getCacheDir();
        directory = new File(root + "/photos");
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    public File fileFor(String url) {
        String filename = String.valueOf(url.hashCode());
        return new File(directory, filename);
    }
}
