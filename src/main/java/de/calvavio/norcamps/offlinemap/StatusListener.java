/*
 * Callback interface whose single method hands a DownloadStatusRegistry to the implementer.
 */
package de.calvavio.norcamps.offlinemap;

public interface StatusListener {
    void onResult(DownloadStatusRegistry statusRegistry);
}
