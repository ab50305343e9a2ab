/*
 * Small file helpers: one deletes a directory tree depth-first, children before their parent, and
 * one formats a byte count in binary units of 1024.
 */
package de.calvavio.norcamps.offlinemap;

import java.io.File;
import java.text.DecimalFormat;

public class FileUtils {

    public static void deleteRecursively(File file) {
        File[] contents = file.listFiles();
        if (contents != null) {
            for (File f : contents) {
                if(f.isDirectory()) {
                    deleteRecursively(f);
                } else {
                    f.delete();
                }
            }
        }
        file.delete();
    }

    public static String formatBytes(long bytes) {
        if (bytes <= 0) return "0";
        final String[] units = new String[]{"Byte", "kB", "MB", "GB", "TB"};
        // For 1536 bytes the log base 1024 is about 1.06, so the group is 1 and the result is 1.5
        // kB; zero or negative input returns 0.
        int digitGroups = (int) (Math.log10(bytes)/Math.log10(1024));
        return new DecimalFormat("#,##0.0").format(bytes/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
