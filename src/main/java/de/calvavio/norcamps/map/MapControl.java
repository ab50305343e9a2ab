package de.calvavio.norcamps.map;

import de.calvavio.norcamps.map.BoundingBox;

/**
 * Operations the cluster map screen needs from whichever map engine is active.
 */
public interface MapControl {

    public void jumpToMapPosition(BoundingBox mapPosition);
    public Integer getClusterZoom();
}
