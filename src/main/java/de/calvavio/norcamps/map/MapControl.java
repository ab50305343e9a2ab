/*
 * Lets callers move the map and read its cluster zoom.
 */
package de.calvavio.norcamps.map;

import de.calvavio.norcamps.map2.MapPosition;

public interface MapControl {

    public void moveToPosition(MapPosition mapPosition);
    public Integer getClusterZoom();
}
