/*
 * Holds one campsite's details: the full constructor sets every field and getters read them back,
 * with no setters and no logic. Every field is a reference type, so any of them may be null, and
 * the no-argument constructor leaves all of them null.
 */
package de.calvavio.norcamps.model;

import de.calvavio.norcamps.r0.AmenityType;
import de.calvavio.norcamps.r0.PlaceType;

import java.io.Serializable;
import java.util.Map;

/**
 * Serialization writes every field, including the features map, so a Camp that is serialized needs
 * a serializable Map implementation such as HashMap.
 */
public class Camp implements Serializable {

    private String name;
    private PlaceType region;
    private String address;
    private String street;
    private String phone;
    private String fax;
    private String mobile;
    private String website;
    private String description;
    private String city;
    private String postcode;
    /**
     * The amenity flags are Boolean, not boolean, so null stays distinct from false, and callers
     * must check for null before unboxing.
     */
    private Boolean hasShower;
    private Boolean hasToilet;
    private Boolean hasWifi;
    private Boolean hasElectricity;
    private Boolean petsAllowed;
    /**
     * Star rating and counts are boxed Integers with no range check here; unboxing a null one
     * throws NullPointerException.
     */
    private Integer stars;
    private Integer reviewCount;
    private Integer pitchCount;
    private Integer capacity;
    private String coordinates;
    private String email;
    private String openingHours;
    /**
     * Stored as the same map instance the constructor receives and returned as that instance by
     * getFeatures, so changes made through either reference are seen by the Camp.
     */
    private Map<AmenityType, Boolean> features;

    public Camp() {
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public PlaceType getRegion() {
        return region;
    }

    public String getPostcode() {
        return postcode;
    }

    public Boolean getPetsAllowed() {
        return petsAllowed;
    }

    public String getWebsite() {
        return website;
    }

    public String getPhone() {
        return phone;
    }

    public Map<AmenityType, Boolean> getFeatures() {
        return features;
    }

    public Boolean getHasShower() {
        return hasShower;
    }

    public Boolean getHasToilet() {
        return hasToilet;
    }

    public String getEmail() {
        return email;
    }

    public String getOpeningHours() {
        return openingHours;
    }

    public Boolean getHasElectricity() {
        return hasElectricity;
    }

    public Integer getStars() {
        return stars;
    }

    public Integer getReviewCount() {
        return reviewCount;
    }

    public Integer getPitchCount() {
        return pitchCount;
    }

    public Integer getCapacity() {
        return capacity;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public String getFax() {
        return fax;
    }

    public Boolean getHasWifi() {
        return hasWifi;
    }

    public String getStreet() {
        return street;
    }

    public String getMobile() {
        return mobile;
    }

    /**
     * Parameters are assigned in declaration order, and many neighbours share a type (String,
     * Boolean, Integer), so swapping two arguments compiles without error and silently mixes
     * fields, e.g. passing phone and fax the other way round.
     */
    public Camp(String name, PlaceType region, String address, String street, String phone, String fax, String mobile, String website, String description, String city, String postcode, Boolean hasShower, Boolean hasToilet, Boolean hasWifi, Boolean hasElectricity, Boolean petsAllowed, Integer stars, Integer reviewCount, Integer pitchCount, Integer capacity, String coordinates, String email, String openingHours, Map<AmenityType, Boolean> features) {
        this.name = name;
        this.region = region;
        this.address = address;
        this.street = street;
        this.phone = phone;
        this.fax = fax;
        this.mobile = mobile;
        this.website = website;
        this.description = description;
        this.city = city;
        this.postcode = postcode;
        this.hasShower = hasShower;
        this.hasToilet = hasToilet;
        this.hasWifi = hasWifi;
        this.hasElectricity = hasElectricity;
        this.petsAllowed = petsAllowed;
        this.stars = stars;
        this.reviewCount = reviewCount;
        this.pitchCount = pitchCount;
        this.capacity = capacity;
        this.coordinates = coordinates;
        this.email = email;
        this.openingHours = openingHours;
        this.features = features;
    }
}
