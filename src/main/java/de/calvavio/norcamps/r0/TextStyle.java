/*
 * Text styles keyed by integer value; only PLAIN with value 0 exists, and the code argument is not
 * stored.
 */
package de.calvavio.norcamps.r0;

import java.util.HashMap;
import java.util.Map;

public enum TextStyle {
    PLAIN("plain", 0);

    private final int value;
    private static final Map<Integer, TextStyle> byValue = new HashMap<Integer, TextStyle>();
    static {
        for (TextStyle style: TextStyle.values()) {
            byValue.put(style.getValue(), style);
        }
    }

    TextStyle(String code, int value) {
        this.value = value;
    }
    /**
     * fromValue(0) gives PLAIN; every other value gives null.
     */
    public static TextStyle fromValue(Integer value) { return TextStyle.byValue.get(value); }
    public Integer getValue() { return this.value; }
}
