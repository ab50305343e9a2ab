package de.calvavio.norcamps.api.camp;

import de.calvavio.norcamps.r0.Atmosphere;

import java.util.List;
import java.util.Map;

/**
 * A camp's reviews, plus the total and yes votes of each review fact (keyed by atmosphere) and of
 * "would I return".
 */
public class CampSearchResult {

    private List<CampRecord> reviews;
    private Map<Atmosphere, Integer> factTotalVotes;
    private Map<Atmosphere, Integer> factYesVotes;
    private Integer wouldIReturnTotalVotes;
    private Integer wouldIReturnYesVotes;

    /**
     * The maps and list are kept by reference. Changes made by the caller afterwards show through
     * the getters.
     */
    public CampSearchResult(List<CampRecord> reviews, Map<Atmosphere, Integer> factTotalVotes, Map<Atmosphere, Integer> factYesVotes, Integer wouldIReturnTotalVotes, Integer wouldIReturnYesVotes) {

        this.reviews = reviews;
        this.factTotalVotes = factTotalVotes;
        this.factYesVotes = factYesVotes;
        this.wouldIReturnTotalVotes = wouldIReturnTotalVotes;
        this.wouldIReturnYesVotes = wouldIReturnYesVotes;
    }

    public List<CampRecord> getReviews() {
        return reviews;
    }

    public Map<Atmosphere, Integer> getFactTotalVotes() {
        return factTotalVotes;
    }

    public Integer getWouldIReturnTotalVotes() {
        return wouldIReturnTotalVotes;
    }

    /**
     * Stored as supplied and never derived from the total votes here.
     */
    public Integer getWouldIReturnYesVotes() {
        return wouldIReturnYesVotes;
    }

    public Map<Atmosphere, Integer> getFactYesVotes() {
        return factYesVotes;
    }
}
