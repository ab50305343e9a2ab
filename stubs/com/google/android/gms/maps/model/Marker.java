// Stand-in for the Google Maps SDK's Marker, own code. The map creates it from its MarkerOptions
// and keeps it in its marker list until remove().
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> owner;
    private final MarkerOptions options;
    private LatLng position;

    /** Stand-in glue: the real SDK builds markers from an internal delegate. */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        this.options = options;
        this.owner = owner;
        this.position = options.getPosition();
        owner.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        position = latlng;
    }

    public boolean isDraggable() {
        return options.isDraggable();
    }

    public void remove() {
        owner.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{" + position + "}";
    }
}
