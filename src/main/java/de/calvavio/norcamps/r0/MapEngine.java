/*
 * Names the map rendering engines; the constructor drops the id and toString returns only the
 * name.
 */
package de.calvavio.norcamps.r0;

public enum MapEngine {
    GOOGLE("google", 0),
    OSMDROID("osmdroid", 1),
    MAPSFORGE("mapsforge", 2),
    VTM("vtm", 3);

    private String name;

    private MapEngine(String name, int id) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
