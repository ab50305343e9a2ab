/*
 * Enumerates site atmospheres, each with a string code and an id from 0 to 4.
 */
package de.calvavio.norcamps.r0;

public enum Atmosphere {
    FAMILY_FRIENDLY("family_friendly", 0),
    RELAX_FRIENDLY("relax_friendly", 1),
    CROWDED("crowded", 2),
    TENT_FRIENDLY("tent_friendly", 3),
    MOBILE_HOME_FRIENDLY("mobile_home_friendly", 4);

    private String code;
    private int id;

    private Atmosphere(String code, int id) {
        this.code = code;
        this.id = id;
    }

    /**
     * Linear scan; returns null for an id outside 0 to 4.
     */
    public static Atmosphere fromId(int id) {
        for (Atmosphere atmosphere : Atmosphere.values()) {
            if (atmosphere.id == id) return atmosphere;
        }
        return null;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Returns the code, so FAMILY_FRIENDLY prints as family_friendly.
     */
    @Override
    public String toString() {
        return this.code;
    }
}
