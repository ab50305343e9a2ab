/*
 * Holds one camp's detail record as read-only values: identity, address and contact, opening
 * period, capacity counts, position, phone numbers, ratings, facilities and a temporary closure
 * time. The constructor stores its 26 arguments in order into final fields, and the getters hand
 * them back with no checks or conversion. The lists and maps are stored as passed, so their
 * contents stay shared with whoever built the record.
 */
package de.calvavio.norcamps.api.camp;

import android.util.SparseArray;

import de.calvavio.norcamps.r0.AmenityType;
import de.calvavio.norcamps.r0.PlaceType;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

public class Camp {

    private final String name;
    private final PlaceType campType;
    private final String street;
    private final String zip;
    private final String city;
    private final String country;
    private final String email;
    private final String url;
    /**
     * The open period is four separate boxed day and month numbers rather than a date. Any of them
     * may be null, and nothing here checks their range or that the start comes before the end.
     */
    private final Integer openFromDay;
    private final Integer openFromMonth;
    private final Integer openToDay;
    private final Integer openToMonth;
    /**
     * Capacity counts are boxed, so an unknown count can be null rather than zero. Callers that
     * unbox them into int must handle that case.
     */
    private final Integer campervanPitches;
    private final Integer caravanPitches;
    private final Integer tentPitches;
    private final Integer cabinNumber;
    private final Integer roomNumber;
    private final Integer caravanRentalNumber;
    private final Integer glampingRental;
    private final Integer holidayHomeRental;
    /**
     * Coordinates are boxed Doubles, and the constructor accepts null for either one.
     */
    private final Double lat;
    private final Double lon;
    /**
     * Stored by reference, so getPhoneNumbers returns this same list object.
     */
    private final List<String> phoneNumbers;
    /**
     * Ratings are grouped by an int key in an Android SparseArray, and each entry is a map of
     * string keys to string values. Nothing in this class interprets either part.
     */
    private final SparseArray<Map<String, String>> ratings;
    /**
     * Facility flags per amenity type. A Boolean value can be true, false or null, and an amenity
     * missing from the map is a fourth case.
     */
    private final Map<AmenityType, Boolean> facilities;
    /**
     * Holds a single point in time. This class gives no end for the closure and does not compare
     * it with the current time.
     */
    private final Timestamp closedTemporarily;

    /**
     * Several neighbouring parameters share a type, for example the four Integer opening values
     * and the eight Integer counts. Arguments swapped among them still compile, so calls must
     * follow this exact order.
     */
    public Camp(String name, PlaceType campType, String street, String zip, String city, String country, String email, String url, Integer openFromDay, Integer openFromMonth, Integer openToDay, Integer openToMonth, Integer campervanPitches, Integer caravanPitches, Integer tentPitches, Integer cabinNumber, Integer roomNumber, Integer caravanRentalNumber, Integer glampingRental, Integer holidayHomeRental, Double lat, Double lon, List<String> phoneNumbers, SparseArray<Map<String, String>> ratings, Map<AmenityType, Boolean> facilities, Timestamp closedTemporarily) {

        this.name = name;
        this.campType = campType;
        this.street = street;
        this.zip = zip;
        this.city = city;
        this.country = country;
        this.email = email;
        this.url = url;
        this.openFromDay = openFromDay;
        this.openFromMonth = openFromMonth;
        this.openToDay = openToDay;
        this.openToMonth = openToMonth;
        this.campervanPitches = campervanPitches;
        this.caravanPitches = caravanPitches;
        this.tentPitches = tentPitches;
        this.cabinNumber = cabinNumber;
        this.roomNumber = roomNumber;
        this.caravanRentalNumber = caravanRentalNumber;
        this.glampingRental = glampingRental;
        this.holidayHomeRental = holidayHomeRental;
        this.lat = lat;
        this.lon = lon;
        this.phoneNumbers = phoneNumbers;
        this.ratings = ratings;
        this.facilities = facilities;
        this.closedTemporarily = closedTemporarily;
    }

    public Integer getCabinNumber() {
        return cabinNumber;
    }

    public PlaceType getCampType() {
        return campType;
    }

    public Integer getCampervanPitches() {
        return campervanPitches;
    }

    public Integer getCaravanPitches() {
        return caravanPitches;
    }

    public Integer getCaravanRentalNumber() {
        return caravanRentalNumber;
    }

    public String getCity() {
        return city;
    }

    public Timestamp getClosedTemporarily() {
        return closedTemporarily;
    }

    public String getCountry() {
        return country;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns the map that was passed in, not a copy, so changes made through it are seen by every
     * holder of this camp.
     */
    public Map<AmenityType, Boolean> getFacilities() {
        return facilities;
    }

    public Integer getGlampingRental() {
        return glampingRental;
    }

    public Integer getHolidayHomeRental() {
        return holidayHomeRental;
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

    public Integer getOpenFromDay() {
        return openFromDay;
    }

    public Integer getOpenFromMonth() {
        return openFromMonth;
    }

    public Integer getOpenToDay() {
        return openToDay;
    }

    public Integer getOpenToMonth() {
        return openToMonth;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public SparseArray<Map<String, String>> getRatings() {
        return ratings;
    }

    public Integer getRoomNumber() {
        return roomNumber;
    }

    public String getStreet() {
        return street;
    }

    public Integer getTentPitches() {
        return tentPitches;
    }

    public String getUrl() {
        return url;
    }

    public String getZip() {
        return zip;
    }

    @Override
    public String toString() {
        // Prints every field under the label CampVO, with the ratings and facilities rendered by
        // their own toString.
        return "CampVO{" +
                "name='" + name + '\'' +
                ", campType=" + campType +
                ", street='" + street + '\'' +
                ", zip='" + zip + '\'' +
                ", city='" + city + '\'' +
                ", country='" + country + '\'' +
                ", email='" + email + '\'' +
                ", url='" + url + '\'' +
                ", openFromDay=" + openFromDay +
                ", openFromMonth=" + openFromMonth +
                ", openToDay=" + openToDay +
                ", openToMonth=" + openToMonth +
                ", campervanPitches=" + campervanPitches +
                ", caravanPitches=" + caravanPitches +
                ", tentPitches=" + tentPitches +
                ", cabinNumber=" + cabinNumber +
                ", roomNumber=" + roomNumber +
                ", caravanRentalNumber=" + caravanRentalNumber +
                ", glampingRental=" + glampingRental +
                ", holidayHomeRental=" + holidayHomeRental +
                ", lat=" + lat +
                ", lon=" + lon +
                ", phoneNumbers=" + phoneNumbers +
                ", ratings=" + ratings +
                ", facilities=" + facilities +
                ", closedTemporarily=" + closedTemporarily +
                '}';
    }
}
