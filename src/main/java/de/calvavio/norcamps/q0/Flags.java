package de.calvavio.norcamps.q0;

/**
 * Mutable process-wide switches, all false until some code sets them.
 */
public class Flags {
    public static boolean firstFlag = false;
    public static boolean secondFlag = false;
    /** When set, reads of "premium_enabled" answer the default (false). */
    public static boolean ignorePremiumSetting = false;
    /** When set, ads request the test ad units. */
    public static boolean useTestAds = false;
    /** When set, debug-only controls are shown. */
    public static boolean debugMode = false;
}
