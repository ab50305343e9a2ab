package de.calvavio.norcamps.api.camp;

/**
 * A named place of a place type: a point (lat/lon) and, for an area, its second corner
 * (areaLat/areaLon). Label and subtitle exist only with the eight-argument constructor.
 */
public class MapRegion {

    private String name;
    private String label;
    private String subtitle;
    private Double lat;
    private Double lon;
    private Double areaLat;
    private Double areaLon;
    private Integer type;

    public MapRegion(String name, Double lat, Double lon, Double areaLat, Double areaLon, Integer type) {
        this.name = name;
        this.lat = lat;
        this.lon = lon;
        this.areaLat = areaLat;
        this.areaLon = areaLon;
        this.type = type;
    }

    public Double getAreaLat() {
        return areaLat;
    }

    public Double getAreaLon() {
        return areaLon;
    }

    /**
     * Builds a cache key. Each coordinate string is cut, not rounded, to at most 5 characters;
     * shorter strings are kept whole. For example, "North Cape", type 7, lat 71.1 and lon 25.7834
     * give "north_cape_7_71.1_25.78". A minus sign uses one of the 5 characters. A null name, type,
     * lat or lon throws.
     */
    public String getKey() {
        return name.toLowerCase().replace(" ", "_") + "_" + type.toString() + "_" + lat.toString().substring(0, lat.toString().length() < 5 ? lat.toString().length() : 5) + "_" + lon.toString().substring(0, lon.toString().length() < 5 ? lon.toString().length() : 5);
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

    public Integer getType() {
        return type;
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

    public MapRegion(String name, Double lat, Double lon, Double areaLat, Double areaLon, Integer type, String label, String subtitle) {
        this.name = name;
        this.lat = lat;
        this.lon = lon;
        this.areaLat = areaLat;
        this.areaLon = areaLon;
        this.type = type;
        this.label = label;
        this.subtitle = subtitle;
    }
}
