/*
 * Wraps each AmenityType in a CampRank and returns a new list sorted by CampRank's natural order;
 * an empty collection yields an empty list.
 */
package de.calvavio.norcamps.billing2;

import de.calvavio.norcamps.api.camp.CampRank;
import de.calvavio.norcamps.r0.AmenityType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SortedCampListFactory {
	public static List<CampRank> toSortedCampList(Collection<AmenityType> amenityTypeOptions) {
		List<CampRank> campRankList = new ArrayList<>();
		for (AmenityType source : amenityTypeOptions) {
			campRankList.add(new CampRank(source));
		}
		Collections.sort(campRankList);
		return campRankList;
	}
}
