/*
 * Extends a watchlist entry with the camp's type, city, short country code and position. The
 * superclass constructor runs first and stores the seven shared values, then this class stores its
 * own five.
 */
package de.calvavio.norcamps.api.camp;

import de.calvavio.norcamps.r0.PlaceType;

public class WatchlistEntryDetail extends WatchlistEntry {

    private PlaceType campType;
    private String city;
    private String countryShort;
    /**
     * These coordinates belong to the subclass, since WatchlistEntry has none.
     */
    private Double lat;
    private Double lon;

    public WatchlistEntryDetail(Integer id, Integer campId, String campName, Integer memberId, Long addTime, Long delTime, Long syncTime, PlaceType campType, String city, String countryShort, Double lat, Double lon) {
        // Passes the shared values in the order the base constructor declares them. The three Long
        // times must stay in add, delete, sync order, because swapping them still compiles.
        super(id, campId, campName, memberId, addTime, delTime, syncTime);
        this.campType = campType;
        this.city = city;
        this.countryShort = countryShort;
        this.lat = lat;
        this.lon = lon;
    }

    public PlaceType getCampType() {
        return campType;
    }

    public String getCity() {
        return city;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    @Override
    public String toString() {
        // Lists the subclass's fields first, then the inherited ones, which it reads directly from
        // the protected fields.
        return "WatchlistEntryDetailVO{" +
                "campType=" + campType +
                ", city='" + city + '\'' +
                ", countryShort='" + countryShort + '\'' +
                ", lat=" + lat +
                ", lon=" + lon +
                ", id=" + id +
                ", campId=" + campId +
                ", campName='" + campName + '\'' +
                ", memberId=" + memberId +
                ", addTime=" + addTime +
                ", delTime=" + delTime +
                ", syncTime=" + syncTime +
                '}';
    }
}
