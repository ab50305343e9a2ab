package de.calvavio.norcamps.api.camp;

import de.calvavio.norcamps.r0.AmenityType;

/**
 * Sorts amenity types in ascending order of their rank.
 */
public class CampRank implements Comparable<CampRank> {

    final AmenityType camp;

    public CampRank(AmenityType camp) {
        this.camp = camp;
    }

    /**
     * The difference of the two ranks gives the sign of the comparison.
     */
    @Override
    public int compareTo(CampRank other) {
        return camp.getRank() - other.camp.getRank();
    }

    public AmenityType getCamp() {
        return camp;
    }
}
