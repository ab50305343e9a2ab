/*
 * Two scaling choices, crop or fit, with no codes or ids.
 */
package de.calvavio.norcamps.r0;

public enum ScaleMode {
    CROP,
    FIT
}
