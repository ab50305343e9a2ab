/*
 * Holds the criteria of a camp map filter. These are nullable flags for the watchlist and the
 * pitch and rental kinds, a minimum rating, an opening day and month, and two primitive
 * include-unknown flags, plus sets of facilities and camp types. The constructor sets the scalar
 * fields, while both sets start empty and are filled through addFacility and addCampType. equals
 * compares every field, getCacheKey builds a string key, and isEmpty and isOpenOutsideSummer
 * derive answers from the stored values.
 */
package de.calvavio.norcamps.model;

import de.calvavio.norcamps.r0.AmenityType;
import de.calvavio.norcamps.r0.PlaceType;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class MapFilter implements Serializable {

    /**
     * Boolean flags have three states: isEmpty treats only TRUE as set and counts FALSE and null
     * alike as unset, while equals still tells FALSE and null apart.
     */
    private Boolean watchlist;
    private Boolean campervanPitches;
    private Boolean caravanPitches;
    private Boolean tentPitches;
    private Boolean cabins;
    private Boolean rooms;
    private Boolean caravanRental;
    private Boolean glampingRental;
    private Boolean holidayHomeRental;
    private Integer minRating;
    /**
     * Primitive boolean, so it defaults to false and is never null.
     */
    private boolean includeUnknownRating;
    private Integer openDay;
    private Integer openMonth;
    private boolean includeUnknownOpenDate;
    /**
     * Initialised at declaration so both sets exist even after the no-argument constructor;
     * HashSet ignores a duplicate add.
     */
    private Set<AmenityType> facilities = new HashSet<>();
    private Set<PlaceType> campTypes = new HashSet<>();

    public MapFilter() {
    }

    /**
     * Adds to the live set, which takes part in equals and hashCode. Adding after the filter is
     * stored as a HashMap key or HashSet member changes its hash and can make it impossible to
     * find.
     */
    public void addCampType(PlaceType campType) {
        this.campTypes.add(campType);
    }

    public void addFacility(AmenityType facility){
        this.facilities.add(facility);
    }

    public Boolean getCabins() {
        return cabins;
    }

    public Set<PlaceType> getCampTypes() {
        return campTypes;
    }

    public Boolean getCampervanPitches() {
        return campervanPitches;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof MapFilter))
            return false;

        MapFilter that = (MapFilter) o;
        // Objects.equals treats two nulls as equal and null against FALSE as different; the sets
        // compare by content, so the order of adds does not matter.
        return Objects.equals(getWatchlist(), that.getWatchlist()) &&
                Objects.equals(getCampervanPitches(), that.getCampervanPitches()) &&
                Objects.equals(getCaravanPitches(), that.getCaravanPitches()) &&
                Objects.equals(getTentPitches(), that.getTentPitches()) &&
                Objects.equals(getCabins(), that.getCabins()) &&
                Objects.equals(getRooms(), that.getRooms()) &&
                Objects.equals(getCaravanRental(), that.getCaravanRental()) &&
                Objects.equals(getGlampingRental(), that.getGlampingRental()) &&
                Objects.equals(getHolidayHomeRental(), that.getHolidayHomeRental()) &&
                Objects.equals(getMinRating(), that.getMinRating()) &&
                isIncludeUnknownRating() == that.isIncludeUnknownRating() &&
                Objects.equals(getOpenDay(), that.getOpenDay()) &&
                Objects.equals(getOpenMonth(), that.getOpenMonth()) &&
                getIncludeUnknownOpenDate() == that.getIncludeUnknownOpenDate() &&
                Objects.equals(getFacilities(), that.getFacilities()) &&
                Objects.equals(getCampTypes(), that.getCampTypes());
    }

    public Boolean getCaravanPitches() {
        return caravanPitches;
    }

    public Boolean getCaravanRental() {
        return caravanRental;
    }

    /**
     * Joins the values with underscores, printing null as the text null, and the last two parts
     * are the sizes of the camp-type and facility sets. E.g. with only minRating 3 set and both
     * sets empty, the key is null_null_null_null_null_null_null_null_null_3_null_null_0_0.
     */
    public String getCacheKey() {
        return watchlist + "_" +
                campervanPitches + "_" +
                caravanPitches + "_" +
                tentPitches + "_" +
                cabins + "_" +
                rooms + "_" +
                caravanRental + "_" +
                glampingRental + "_" +
                holidayHomeRental + "_" +
                minRating + "_" +
                openDay + "_" +
                openMonth +
                "_" + campTypes.size() + "_" + facilities.size();
    }

    @Override
    public int hashCode() {
        // Hashes every field equals compares except glampingRental; equal filters still get the
        // same hash, since they agree on every hashed field.
        return Objects.hash(getWatchlist(), getCampervanPitches(), getCaravanPitches(), getTentPitches(), getCabins(), getCaravanRental(), getRooms(), getHolidayHomeRental(), getMinRating(), isIncludeUnknownRating(), getOpenDay(), getOpenMonth(), getIncludeUnknownOpenDate(), getFacilities(), getCampTypes());
    }

    public Boolean getGlampingRental() {
        return glampingRental;
    }

    public Boolean getHolidayHomeRental() {
        return holidayHomeRental;
    }

    public boolean getIncludeUnknownOpenDate() {
        return includeUnknownOpenDate;
    }

    public boolean isIncludeUnknownRating() {
        return includeUnknownRating;
    }

    public Integer getMinRating() {
        return minRating;
    }

    public Integer getOpenDay() {
        return openDay;
    }

    public Integer getOpenMonth() {
        return openMonth;
    }

    public Set<AmenityType> getFacilities() {
        return facilities;
    }

    public Boolean getRooms() {
        return rooms;
    }

    public Boolean getTentPitches() {
        return tentPitches;
    }

    public Boolean getWatchlist() {
        return watchlist;
    }

    /**
     * Needs a non-null openDay and a positive openMonth, otherwise false. E.g. day 10 with month 9
     * or 5 gives true, month 7 gives false, and any month above 8, even 13, counts as outside.
     */
    public boolean isOpenOutsideSummer() {
        if (openDay == null || openMonth == null || openMonth <= 0)
            return false;

        // Months 6 to 8 count as summer
        return openMonth > 8 || openMonth < 6;
    }

    @Override
    public String toString() {
        return "MapFilterPO{" +
                "watchlist=" + watchlist +
                ", campervanPitches=" + campervanPitches +
                ", caravanPitches=" + caravanPitches +
                ", tentPitches=" + tentPitches +
                ", cabins=" + cabins +
                ", rooms=" + rooms +
                ", caravanRental=" + caravanRental +
                ", glampingRental=" + glampingRental +
                ", holdayHomeRental=" + holidayHomeRental +
                ", minRating=" + minRating +
                ", inlcudeUnknownRating=" + includeUnknownRating +
                ", openDay=" + openDay +
                ", openMonth=" + openMonth +
                ", inlcudeUnknownOpenmDate=" + includeUnknownOpenDate +
                ", ownsFacility=" + facilities +
                ", campType=" + campTypes +
                '}';
    }

    /**
     * The two include-unknown flags play no part, and a minRating or openMonth of zero or below
     * counts as unset, so a filter from the no-argument constructor is empty.
     */
    public boolean isEmpty() {
        // A null flag counts as unset. openDay alone does not count, since only openMonth is
        // checked.
        return !Boolean.TRUE.equals(watchlist) && !Boolean.TRUE.equals(campervanPitches) && !Boolean.TRUE.equals(caravanPitches) && !Boolean.TRUE.equals(tentPitches) && !Boolean.TRUE.equals(cabins) && !Boolean.TRUE.equals(rooms) && !Boolean.TRUE.equals(caravanRental) && !Boolean.TRUE.equals(glampingRental) && !Boolean.TRUE.equals(holidayHomeRental) && (minRating == null || minRating <= 0) && (openMonth == null || openMonth <= 0) && (facilities.size() <= 0) && (campTypes.size() <= 0);
    }

    /**
     * Takes fourteen arguments in declaration order, the first nine of them Boolean in a row, so
     * swapped flags compile unnoticed.
     */
    public MapFilter(Boolean watchlist, Boolean campervanPitches, Boolean caravanPitches, Boolean tentPitches, Boolean cabins, Boolean rooms, Boolean caravanRental, Boolean glampingRental, Boolean holidayHomeRental, Integer minRating, boolean includeUnknownRating, Integer openDay, Integer openMonth, boolean includeUnknownOpenDate) {
        this.watchlist = watchlist;
        this.campervanPitches = campervanPitches;
        this.caravanPitches = caravanPitches;
        this.tentPitches = tentPitches;
        this.cabins = cabins;
        this.rooms = rooms;
        this.caravanRental = caravanRental;
        this.glampingRental = glampingRental;
        this.holidayHomeRental = holidayHomeRental;
        this.minRating = minRating;
        this.includeUnknownRating = includeUnknownRating;
        this.openDay = openDay;
        this.openMonth = openMonth;
        this.includeUnknownOpenDate = includeUnknownOpenDate;
    }
}
