/*
 * Enumerates pitch options, each with a code and an id from 0 to 8;
 * AccommodationType.allowedPitchOptions lists which ones each kind permits.
 */
package de.calvavio.norcamps.r0;

import java.util.HashMap;
import java.util.Map;

public enum PitchOption {
    ELECTRO("electro", 0),
    /**
     * Person-count codes start with a digit, such as 1person, so they exist only as strings and
     * not as identifiers.
     */
    ONE_PERSON("1person", 1),
    TWO_PERSON("2person", 2),
    THREE_PERSON("3person", 3),
    FOUR_PERSON("4person", 4),
    FIVE_PERSON("5person", 5),
    SIX_PERSON("6person", 6),
    CAR("car", 7),
    MOTORBIKE("motorbike", 8);


    private final String code;
    private final int id;
    private static final Map<Integer, PitchOption> byId = new HashMap<Integer, PitchOption>();
    static {
        for (PitchOption pitchOption : PitchOption.values()) {
            byId.put(pitchOption.getId(), pitchOption);
        }
    } // static

    PitchOption(String code, int id) {
        this.code = code;
        this.id = id;
    }
    public String getCode() { return this.code; }
    public Integer getId() { return this.id; }
    public static PitchOption fromId(Integer id) { return byId.get(id); }
}
