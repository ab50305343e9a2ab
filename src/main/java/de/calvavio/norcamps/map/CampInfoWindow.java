/*
 * Shows the osmdroid info bubble for a camp marker and turns a tap on its title into a start of
 * LoadingActivity. The activity is given the camp's id and name and the class name of
 * CampDetailsActivity. onOpen stores the opened marker's CampListItem in the camp field, and the
 * title listener reads that field only when clicked. When one window serves several markers, a tap
 * therefore always refers to the marker opened last.
 */
package de.calvavio.norcamps.map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.calvavio.norcamps.CampDetailsActivity;
import de.calvavio.norcamps.LoadingActivity;
import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.camp.CampListItem;

import org.osmdroid.views.MapView;

public class CampInfoWindow extends org.osmdroid.views.overlay.infowindow.MarkerInfoWindow {

    private CampListItem camp;

    public CampInfoWindow(final Context context, MapView mapView) {
        super(R.layout.map_info_window_osm, mapView);

        // allow clicking on marker title to get camp details
        View titleView = mView.findViewById(R.id.bubble_title);
        // The listener is bound once, in the constructor, and not per marker, so it has to read
        // camp at click time.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LoadingActivity.class);

                // prepare activity arguments
                Bundle activityArgs = new Bundle();
                activityArgs.putInt("id", camp.getCampId());
                activityArgs.putString("load_activity_class", CampDetailsActivity.class.getCanonicalName());
                activityArgs.putString("name", camp.getName());

                // indicate that camp details should be displayed
                activityArgs.putBoolean("opened_from_map", true);

                intent.putExtras(activityArgs);

                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public void onOpen(Object o) {
        super.onOpen(o);

        org.osmdroid.views.overlay.Marker marker = (org.osmdroid.views.overlay.Marker) o;

        // Markers built in OsmMapLayer carry their CampListItem as related object; any other
        // related object would make this cast throw ClassCastException.
        camp = (CampListItem) marker.getRelatedObject();
    }
}
