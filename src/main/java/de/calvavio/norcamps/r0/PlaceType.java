/*
 * Enumerates place kinds, each with a string code and an id from 0 to 10, plus a reverse lookup by
 * id.
 */
package de.calvavio.norcamps.r0;

import java.util.HashMap;
import java.util.Map;

public enum PlaceType {
    CAMPSITE("campsite", 0),
    MOTORHOME_AREA("motorhome_area", 1),
    RESTING_AREA("resting_area", 2),
    PARKING_AREA("parking_area", 3),
    NATURE_CAMPSITE("nature_campsite", 4),
    HARBOUR("harbour", 5),
    NATURIST("naturist", 6),
    YOUTH_HOSTEL_MOTEL("youth_hostel_motel", 7),
    CABIN_PARK("cabin_park", 8),
    PRIVATE_BUSINESS("private_business", 9),
    BIVOUAC_SHELTER("bivouac_shelter", 10);

    private final String code;
    private final int id;
    /**
     * Filled once after all constants are built; a duplicate id would leave only the later
     * constant reachable.
     */
    private static final Map<Integer, PlaceType> byId = new HashMap<Integer, PlaceType>();
    static {
        for (PlaceType placeType : PlaceType.values()) {
            byId.put(placeType.getId(), placeType);
        }
    } // static

    PlaceType(String code, int id) {
        this.code = code;
        this.id = id;
    }
    public String getCode() { return this.code; }
    public Integer getId() { return this.id; }
    /**
     * fromId(5) gives HARBOUR; ids outside 0 to 10, or null, give null.
     */
    public static PlaceType fromId(Integer id) { return byId.get(id); }
}
