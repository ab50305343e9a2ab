package de.calvavio.norcamps.api.camp;

/**
 * A compact camp row. Rating is a primitive int, so it defaults to a value and is never null.
 */
public class CampSummary {

    private Integer id;
    private String name;
    private String city;
    private String country;
    private Integer campId;
    private String street;
    private int rating;

    /**
     * The final parameters only stop reassignment inside this constructor.
     */
    public CampSummary(final Integer id,
                       final String name,
                       final String city,
                       final String country,
                       final Integer campId,
                       final String street,
                       final int rating) {
        this.id = id;
        this.name = name;
        this.city = city;
        this.country = country;
        this.campId = campId;
        this.street = street;
        this.rating = rating;
    }

    public Integer getCampId() {
        return campId;
    }

    public String getStreet() {
        return street;
    }

    public String getCountry() {
        return country;
    }

    public Integer getId() {
        return id;
    }

    public int getRating() {
        return rating;
    }

    public String getCity() {
        return city;
    }

    public String getName() {
        return name;
    }
}
