/*
 * Enumerates booking channels, each with a lowercase code, an id from 0 to 7 and a display label,
 * and maps ids back to constants.
 */
package de.calvavio.norcamps.r0;

import java.util.HashMap;
import java.util.Map;

public enum BookingSource {
    BOOKING_COM("booking_com", 0, "Booking.com"),
    AGODA("agoda", 1, "Agoda"),
    OWNER("owner", 2, "Owner"),
    CAMPCATION("campcation", 3, "Campcation"),
    CAMPIO("campio", 4, "Campio"),
    CAMPANYON("campanyon", 5, "Campanyon"),
    ACAMP("acamp", 6, "Acamp"),
    CAMPING_SE("camping_se", 7, "Camping.se");

    private final String code;
    private final int id;
    private final String label;
    /**
     * Created in its declaration and filled by the static block once all constants exist; ids must
     * be unique or a later put replaces the earlier entry.
     */
    private static final Map<Integer, BookingSource> byId = new HashMap<Integer, BookingSource>();
    static {
        for (BookingSource bookingSource : BookingSource.values()) {
            byId.put(bookingSource.getId(), bookingSource);
        }
    } // static

    BookingSource(String code, int id, String label) {
        this.code = code;
        this.id = id;
        this.label = label;
    }
    public String getCode() { return this.code; }
    public Integer getId() { return this.id; }
    public String getLabel() {return this.label; };
    /**
     * Returns null for any id not in 0 to 7, including null.
     */
    public static BookingSource fromId(Integer id) { return byId.get(id); }
}
