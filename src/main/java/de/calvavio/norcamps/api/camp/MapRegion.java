package de.calvavio.norcamps.api.camp;

/**
 * A named bounding box given by two corner points. Label and subtitle exist only with the
 * eight-argument constructor.
 */
public class MapRegion {

    private String name;
    private String label;
    private String subtitle;
    private Double lon1;
    private Double lat1;
    private Double lon2;
    private Double lat2;
    private Integer id;

    public MapRegion(String name, Double lon1, Double lat1, Double lon2, Double lat2, Integer id) {
        this.name = name;
        this.lon1 = lon1;
        this.lat1 = lat1;
        this.lon2 = lon2;
        this.lat2 = lat2;
        this.id = id;
    }

    public Double getLon2() {
        return lon2;
    }

    public Double getLat2() {
        return lat2;
    }

    /**
     * Builds a cache key. Each coordinate string is cut, not rounded, to at most 5 characters;
     * shorter strings are kept whole. For example, "North Cape", id 7, lon1 25.7834 and lat1 71.1
     * give "north_cape_7_25.78_71.1". A minus sign uses one of the 5 characters. A null name, id
     * or first corner throws.
     */
    public String getKey() {
        return name.toLowerCase().replace(" ", "_") + "_" + id.toString() + "_" + lon1.toString().substring(0, lon1.toString().length() < 5 ? lon1.toString().length() : 5) + "_" + lat1.toString().substring(0, lat1.toString().length() < 5 ? lat1.toString().length() : 5);
    }

    public Double getLon1() {
        return lon1;
    }

    public Double getLat1() {
        return lat1;
    }

    public String getName() {
        return name;
    }

    public Integer getId() {
        return id;
    }

    @Override
    public String toString() {
        // Without a label, only the name is shown. The subtitle is appended only when the label is
        // set.
        String returnVal = name;

        if (label != null) {
            returnVal = returnVal + " - " + subtitle + " (" + label + ")";
        }

        return returnVal;
    }

    public MapRegion(String name, Double lon1, Double lat1, Double lon2, Double lat2, Integer id, String label, String subtitle) {
        this.name = name;
        this.lon1 = lon1;
        this.lat1 = lat1;
        this.lon2 = lon2;
        this.lat2 = lat2;
        this.id = id;
        this.label = label;
        this.subtitle = subtitle;
    }
}
