package de.calvavio.norcamps.r0;

import android.Manifest;

/**
 * Runtime permission groups the app requests, and the rating type ids: the keys of a camp's "rt"
 * object in the camp data and the rating_id column of the rating table.
 */
public class Permissions {

    /**
     * Offline map downloads into external storage (needed below Android 13).
     */
    public static final String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Reading photos from Android 13 on.
     */
    public static final String[] MEDIA_PERMISSIONS = {Manifest.permission.READ_MEDIA_IMAGES};

    /**
     * Reading photos below Android 13.
     */
    public static final String[] READ_STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};

    public static final int RATING_ID_A = 1;
    public static final int RATING_ID_B = 2;
    public static final int RATING_ID_C = 3;
    public static final int RATING_ID_D = 4;
    public static final int RATING_ID_E = 5;
    public static final int RATING_ID_F = 6;
    public static final int RATING_ID_G = 7;

    public static final int RATING_TOTAL = RATING_ID_A;
    public static final int RATING_COMPLEX = RATING_ID_B;
    public static final int RATING_AMBIENCE = RATING_ID_C;
    public static final int RATING_LTF = RATING_ID_D;
    public static final int RATING_HUTS = RATING_ID_E;
    public static final int RATING_SANITARY = RATING_ID_F;
    public static final int RATING_CPR = RATING_ID_G;
}
