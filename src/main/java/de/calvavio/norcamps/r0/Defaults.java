package de.calvavio.norcamps.r0;

public class Defaults {

    /**
     * Boxed Integer and Boolean constants with no units stated here.
     */
    public static final Integer defaultFirstValue = 5;

    public static final Integer defaultSecondValue = 30;

    /**
     * A shared Boolean, so reading it unboxes and never yields null.
     */
    public static final Boolean defaultTrue = true;

    public static final Boolean defaultFalse = false;

    public static final Integer defaultThirdValue = 11;
}
