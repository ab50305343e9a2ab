/*
 * Callback that receives a progress value as a float.
 */
package de.calvavio.norcamps.ui2;

public interface ProgressListener {
    void onProgress(float progress);
}
