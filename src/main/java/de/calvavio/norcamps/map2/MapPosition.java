package de.calvavio.norcamps.map2;

/**
 * Holds a point (lat/lon), an optional second corner (areaLat/areaLon) and a zoom; any field may
 * be null. When an area is set, getStartPosition treats lat/lon as the lower corner and
 * areaLat/areaLon as the upper corner.
 */
public class MapPosition {

    private Integer zoom;
    private Double lat;
    private Double lon;
    private Double areaLat;
    private Double areaLon;

    public MapPosition(Double lat, Double lon, Double areaLat, Double areaLon, Integer zoom){
        this.lat = lat;
        this.lon = lon;
        this.areaLat = areaLat;
        this.areaLon = areaLon;
        this.zoom = zoom;
    }

    public Double getAreaLat() {
        return areaLat;
    }

    public Double getAreaLon() {
        return areaLon;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public Integer getZoom() {
        return zoom;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || MapPosition.class != o.getClass()) return false;

        MapPosition that = (MapPosition) o;

        // Null-aware comparison, where two nulls are equal. Double.equals treats NaN as equal to
        // NaN and 0.0 as different from -0.0.
        if (lat != null ? !lat.equals(that.lat) : that.lat != null) return false;
        if (lon != null ? !lon.equals(that.lon) : that.lon != null) return false;
        if (areaLat != null ? !areaLat.equals(that.areaLat) : that.areaLat != null) return false;
        if (areaLon != null ? !areaLon.equals(that.areaLon) : that.areaLon != null) return false;
        return zoom != null ? zoom.equals(that.zoom) : that.zoom == null;
    }

    /**
     * True without a point, or when all four coordinates are 0 (the bounds of an empty camp table).
     */
    public boolean isEmpty(){
        return lat == null || lon == null || (lat == 0 && lon == 0 && Double.valueOf(0).equals(areaLat) && Double.valueOf(0).equals(areaLon));
    }

    /**
     * Both corner values are required; one alone does not count as an area.
     */
    public boolean hasArea(){
        return areaLat != null && areaLon != null;
    }

    /**
     * zoom takes part in equals and hashCode, so changing it on an instance held in a HashSet or
     * used as a HashMap key makes it unfindable.
     */
    public void setZoom(Integer zoom) {
        this.zoom = zoom;
    }

    @Override
    public int hashCode() {
        // Must hash the same five fields that equals compares; null fields hash as 0.
        int result = lat != null ? lat.hashCode() : 0;
        result = 31 * result + (lon != null ? lon.hashCode() : 0);
        result = 31 * result + (areaLat != null ? areaLat.hashCode() : 0);
        result = 31 * result + (areaLon != null ? areaLon.hashCode() : 0);
        result = 31 * result + (zoom != null ? zoom.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MapPosition{" +
                "lat=" + lat +
                ", lon=" + lon +
                ", areaLat=" + areaLat +
                ", areaLon=" + areaLon +
                ", zoom=" + zoom +
                '}';
    }
}
