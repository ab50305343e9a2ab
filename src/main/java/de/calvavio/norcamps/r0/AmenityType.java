/*
 * Enumerates site amenities, each with a string code, a sparse numeric id and a separate display
 * rank.
 */
package de.calvavio.norcamps.r0;

public enum AmenityType {
    /**
     * Ids skip 31, 33 and 38 to 42, while ranks run 1 to 12 without repeats, so id order and rank
     * order differ.
     */
    DOGS_ALLOWED("dogs_allowed", 25, 12),
    KITCHEN("kitchen", 26, 5),
    TOILET("toilet", 27, 1),
    SHOWER("shower", 28, 2),
    WASHING_MACHINE("washing_machine", 29, 6),
    TOILET_EMPTYING_POINT("toilet_emptying_point", 30, 8),
    CHEMICAL_TOILET_DISCHARGE("chemical_toilet_discharge", 32, 9),
    PLAYGROUND("playground", 34, 4),
    WIFI("wifi", 35, 11),
    ELECTRICITY("electricity", 36, 3),
    DRYER("dryer", 37, 7),
    ELECTRIC_CAR_CHARGING("electric_car_charging", 43, 10);

    private String code;
    private int id;
    private int rank;

    private AmenityType(String code, int id, int rank) {
        this.code = code;
        this.id = id;
        this.rank = rank;
    }

    /**
     * Linear scan of values(); returns null when no constant has the id.
     */
    public static AmenityType fromId(int id) {
        for (AmenityType type : AmenityType.values()) {
            if (type.id == id) return type;
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public int getRank() {
        return this.rank;
    }

    /**
     * Yields the code rather than the constant name, so WIFI prints as wifi.
     */
    @Override
    public String toString() {
        return this.code;
    }
}
