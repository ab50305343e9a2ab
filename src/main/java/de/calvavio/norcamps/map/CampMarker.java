/*
 * Holds one camp as an item for the map clustering library, which reads its position, title and
 * snippet through the ClusterItem accessors. Alongside those it carries the camp id, the place
 * type and a marked flag, and the Google map renderer reads these to choose the pin icon.
 */
package de.calvavio.norcamps.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import de.calvavio.norcamps.r0.PlaceType;

public class CampMarker implements ClusterItem {

    private final LatLng position;
    private final Integer campId;
    private final PlaceType campType;
    /**
     * Returned both as the info window title and through getName().
     */
    private final String name;
    private final String snippet;
    /**
     * There is no setter, so the value passed to the constructor decides for the marker's lifetime
     * whether the "_marked" pin variant is used.
     */
    private boolean marked;

    public CampMarker(double lat, double lng, Integer campId, PlaceType campType, String name, String snippet, boolean marked) {
        this.position = new LatLng(lat, lng);
        this.campId = campId;
        this.campType = campType;
        this.name = name;
        this.snippet = snippet;
        this.marked = marked;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getSnippet() {
        return snippet;
    }

    @Override
    public String getTitle() {
        return name;
    }

    /**
     * Callers unbox this id with Bundle.putInt, so a marker built with a null id throws a
     * NullPointerException there.
     */
    public Integer getCampId() {
        return campId;
    }

    public PlaceType getCampType() {
        return campType;
    }

    public String getName() {
        return name;
    }

    public boolean isMarked() {
        return marked;
    }
}
