/*
 * Base class for the map engine presenters. It keeps the hosting ClusterMapActivity and the engine
 * kind, and remembers the last position jumped to so subclasses can skip repeating the same camera
 * move. initMap() and applyFilter() are empty hooks that subclasses override and call through
 * super; the abstract methods cover position, cache, permission and lifecycle.
 */
package de.calvavio.norcamps.map;

import android.util.Log;

import de.calvavio.norcamps.ClusterMapActivity;
import de.calvavio.norcamps.api.camp.CampListItem;
import de.calvavio.norcamps.r0.MapEngine;
import de.calvavio.norcamps.model.MapFilter;
import de.calvavio.norcamps.map2.MapPosition;

import java.util.List;

public abstract class MapPresenter implements MapControl {

    protected ClusterMapActivity activity;
    private MapEngine provider;
    /**
     * Null until the first jump, so the first position is never treated as a repeat.
     */
    private MapPosition lastJump = null;

    public MapPresenter(ClusterMapActivity activity, MapEngine provider) {
        this.activity = activity;
        this.provider = provider;
    }

    /**
     * Checks and updates in one call. A position that differs from the last one, according to
     * MapPosition.equals, becomes the new last jump and returns false, so calling this twice with
     * the same position returns false and then true.
     */
    protected boolean alreadyJumped(MapPosition currentJump) {
        if ((lastJump != null) && lastJump.equals(currentJump)) {
            Log.d(getClass().getName(), "alreadyJumped() yes");
            return true;
        } else {
            lastJump = currentJump;
            Log.d(getClass().getName(), "alreadyJumped() no");
            return false;
        }
    }

    public void initMap(List<CampListItem> campsites, MapFilter usedMapFilterPO) {
    }

    public abstract MapPosition createPosition();

    public void applyFilter(MapFilter mapFilterPO) {}

    public abstract void clearCache();

    public abstract void onLocationPermissionGranted();

    public ClusterMapActivity getActivity() {
        return activity;
    }

    public MapEngine getProvider() {
        return provider;
    }

    public abstract void onPause();

    public abstract void onResume();
}
