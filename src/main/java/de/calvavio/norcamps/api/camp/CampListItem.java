/*
 * Carries one row of a camp list result: id, name, place type, position and a watchlist flag. The
 * values are fixed at construction and only read back.
 */
package de.calvavio.norcamps.api.camp;

import de.calvavio.norcamps.r0.PlaceType;

/**
 * Represents a minimal camp object for results of camp list queries
 */
public class CampListItem {

    private Integer campId;
    private String name;
    private PlaceType campType;
    private Double lat;
    private Double lon;
    /**
     * Primitive, so it is never null. The other fields are boxed and may be.
     */
    private boolean onWatchlist;

    public CampListItem(Integer campId, String name, PlaceType campType, Double lat, Double lon, boolean onWatchlist) {
        this.campId = campId;
        this.name = name;
        this.campType = campType;
        this.lat = lat;
        this.lon = lon;
        this.onWatchlist = onWatchlist;
    }

    public Integer getCampId() {
        return campId;
    }

    public PlaceType getCampType() {
        return campType;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public String getName() {
        return name;
    }

    public boolean isOnWatchlist() {
        return onWatchlist;
    }

    @Override
    public String toString() {
        // Log text is labelled CampListVO and includes the watchlist flag.
        return "CampListVO{" +
                "campId=" + campId +
                ", name='" + name + '\'' +
                ", campType=" + campType +
                ", lat=" + lat +
                ", lon=" + lon +
                ", onWatchlist=" + onWatchlist +
                '}';
    }
}
