package de.calvavio.norcamps.r0;

public class Defaults {

    /**
     * Boxed Integer and Boolean defaults; the refresh values count days.
     */
    public static final Integer defaultRefreshDays = 5;

    public static final Integer maxRefreshDays = 30;

    /**
     * A shared Boolean, so reading it unboxes and never yields null.
     */
    public static final Boolean defaultTrue = true;

    public static final Boolean defaultFalse = false;

    public static final Integer defaultThirdValue = 11;
}
