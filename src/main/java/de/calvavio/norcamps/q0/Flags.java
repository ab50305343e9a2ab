package de.calvavio.norcamps.q0;

/**
 * Two mutable process-wide switches, both false until some code sets them.
 */
public class Flags {
    public static boolean firstFlag = false;
    public static boolean secondFlag = false;
}
