/*
 * Makes amenity types sortable by their rank.
 */
package de.calvavio.norcamps.api.camp;

import de.calvavio.norcamps.r0.AmenityType;

public class CampRank implements Comparable<CampRank> {

    final AmenityType amenity;

    public CampRank(AmenityType amenity) {
        this.amenity = amenity;
    }

    @Override
    public int compareTo(CampRank other) {
        // Subtracts the ranks: rank 2 against rank 5 gives -3, so the first sorts earlier. A null
        // amenity throws.
        return amenity.getRank() - other.amenity.getRank();
    }

    public AmenityType getAmenity() {
        return amenity;
    }
}
