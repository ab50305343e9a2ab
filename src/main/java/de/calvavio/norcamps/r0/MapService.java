/*
 * Holds the single external map service with its code, id and label, and looks it up by id.
 */
package de.calvavio.norcamps.r0;

import java.util.HashMap;
import java.util.Map;

public enum MapService {
    GOOGLE_MAPS("google_maps", 0, "google maps");

    private final String code;
    private final int id;
    private final String label;
    private static final Map<Integer, MapService> byId = new HashMap<Integer, MapService>();
    static {
        for (MapService mapService : MapService.values()) {
            byId.put(mapService.getId(), mapService);
        }
    } // static

    MapService(String code, int id, String label) {
        this.code = code;
        this.id = id;
        this.label = label;
    }
    public String getCode() { return this.code; }
    public Integer getId() { return this.id; }
    public String getLabel() {return this.label; };
    /**
     * With one constant the map has one entry: fromId(0) gives GOOGLE_MAPS and any other id gives
     * null.
     */
    public static MapService fromId(Integer id) { return byId.get(id); }
}
