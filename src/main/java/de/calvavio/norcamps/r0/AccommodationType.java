/*
 * Enumerates accommodation kinds, each with a string code and numeric id, plus a reverse lookup by
 * id and the pitch options allowed per kind.
 */
package de.calvavio.norcamps.r0;

import java.util.HashMap;
import java.util.Map;

public enum AccommodationType {
    RV("rv", 0),
    CARAVAN("caravan", 1),
    TENT("tent", 2),
    CABIN("cabin", 3),
    ROOM("room", 4),
    ADULT("adult", 5),
    CHILD("child", 6),
    ELECTRO("electro", 7),
    GLAMPING("glamping", 8),
    HOLIDAY_HOME("holiday_home", 9);

    private final String code;
    private final int id;
    /**
     * Built in the static block below, which runs after all constants exist; a repeated id would
     * overwrite the earlier entry.
     */
    private static final Map<Integer, AccommodationType> byId;
    static {
        byId = new HashMap<Integer, AccommodationType>();
        for (AccommodationType accommodationType : AccommodationType.values()) {
            byId.put(accommodationType.getId(), accommodationType);
        }
    } // static

    /**
     * Only RV, CARAVAN and TENT have entries, so get returns null for CABIN, ROOM and the rest;
     * TENT alone adds CAR and MOTORBIKE.
     */
    public static final Map<AccommodationType, PitchOption[]> allowedPitchOptions = new HashMap<AccommodationType, PitchOption[]>() {
        {
            put(RV, new PitchOption[]{PitchOption.ELECTRO, PitchOption.ONE_PERSON, PitchOption.TWO_PERSON, PitchOption.THREE_PERSON, PitchOption.FOUR_PERSON, PitchOption.FIVE_PERSON, PitchOption.SIX_PERSON});
            put(CARAVAN, new PitchOption[]{PitchOption.ELECTRO, PitchOption.ONE_PERSON, PitchOption.TWO_PERSON, PitchOption.THREE_PERSON, PitchOption.FOUR_PERSON, PitchOption.FIVE_PERSON, PitchOption.SIX_PERSON});
            put(TENT, new PitchOption[]{PitchOption.ELECTRO, PitchOption.ONE_PERSON, PitchOption.TWO_PERSON, PitchOption.THREE_PERSON, PitchOption.FOUR_PERSON, PitchOption.FIVE_PERSON, PitchOption.SIX_PERSON, PitchOption.CAR, PitchOption.MOTORBIKE});
        }
    };

    AccommodationType(String code, int id) {
        this.code = code;
        this.id = id;
    }
    public String getCode() { return this.code; }
    public Integer getId() { return this.id; }
    /**
     * Returns null for an unknown or null id; fromId(3) gives CABIN, fromId(10) null.
     */
    public static AccommodationType fromId(Integer id) { return byId.get(id); }
}
