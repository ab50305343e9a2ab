/*
 * Message lifecycle states keyed by integer value; the code argument is accepted but not stored.
 */
package de.calvavio.norcamps.r0;

import java.util.HashMap;
import java.util.Map;

public enum MessageStatus {
    NEW("new", 0),
    RECEIVED("received", 1),
    DELETED("deleted", 2),
    READ("read", 3);

    private final int value;
    private static final Map<Integer, MessageStatus> byValue = new HashMap<Integer, MessageStatus>();
    static {
        for (MessageStatus status: MessageStatus.values()) {
            byValue.put(status.getValue(), status);
        }
    }

    MessageStatus(String code, int value) {
        this.value = value;
    }
    /**
     * Goes through the map rather than the ordinal, so fromValue(3) gives READ and unknown values
     * give null.
     */
    public static MessageStatus fromValue(Integer value) { return MessageStatus.byValue.get(value); }
    public Integer getValue() { return this.value; }
}
