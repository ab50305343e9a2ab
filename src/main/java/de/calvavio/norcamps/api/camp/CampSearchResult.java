package de.calvavio.norcamps.api.camp;

import de.calvavio.norcamps.r0.Atmosphere;

import java.util.List;
import java.util.Map;

/**
 * One page of search results, plus facet counts keyed by atmosphere.
 */
public class CampSearchResult {

    private List<CampRecord> camps;
    private Map<Atmosphere, Integer> typeCounts;
    private Map<Atmosphere, Integer> facilityCounts;
    private Integer totalCount;
    private Integer pageCount;

    /**
     * The maps and list are kept by reference. Changes made by the caller afterwards show through
     * the getters.
     */
    public CampSearchResult(List<CampRecord> camps, Map<Atmosphere, Integer> typesCount, Map<Atmosphere, Integer> facilitiesCount, Integer totalCount, Integer pageCount) {

        this.camps = camps;
        this.typeCounts = typesCount;
        this.facilityCounts = facilitiesCount;
        this.totalCount = totalCount;
        this.pageCount = pageCount;
    }

    public List<CampRecord> getCamps() {
        return camps;
    }

    public Map<Atmosphere, Integer> getTypeCounts() {
        return typeCounts;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    /**
     * Stored as supplied and never derived from totalCount here.
     */
    public Integer getPageCount() {
        return pageCount;
    }

    public Map<Atmosphere, Integer> getFacilityCounts() {
        return facilityCounts;
    }
}
