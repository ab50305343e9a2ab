/*
 * Binds watchlist entries to reusable rows showing a camp-type icon, the camp name, the city with
 * its country name and the date the camp was added. Tapping the row or its details button opens
 * details for the camp id. The remove button hands the position, id, name and fragment manager to
 * WatchlistRemoveClickListener, and the map button starts LoadingActivity aimed at the entry's
 * coordinates. Country names and type icon ids are looked up from resources by name, using static
 * maps shared by every adapter instance.
 */
package de.calvavio.norcamps.watchlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import de.calvavio.norcamps.ClusterMapActivity;
import de.calvavio.norcamps.LoadingActivity;
import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.camp.WatchlistEntryDetail;
import de.calvavio.norcamps.watchlist2.CampDetailsClickListener;
import de.calvavio.norcamps.watchlist2.WatchlistRemoveClickListener;
import de.calvavio.norcamps.util.DateFormatUtil;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WatchlistAdapter extends ArrayAdapter<WatchlistEntryDetail> {

	/**
	 * Static, so its entries outlive the adapter; it is checked by short country code before any
	 * resource lookup.
	 */
	private static Map<String, String>  countryNames = new HashMap<>();
	/**
	 * Maps a camp type code to its drawable id. The result of getIdentifier is stored even when it
	 * is 0 because no drawable exists, and -1 marks a code not yet seen.
	 */
	private static Map<String, Integer> typeIconIds  = new HashMap<>();
	private FragmentManager  fragmentManager;
	/**
	 * Used for resource lookups and to start the map screen.
	 */
	private Activity activity;
	/**
	 * Used only to format the date the entry was added.
	 */
	private Locale locale;

	public WatchlistAdapter(Context context, List<WatchlistEntryDetail> objects, FragmentManager fragmentManager, Locale locale, Activity activity) {
		super(context, R.layout.list_row_watchlist, objects);
		this.fragmentManager = fragmentManager;
		this.locale = locale;
		this.activity = activity;
	}

	private static class WatchlistViewHolder {
		LinearLayout layout;
		ImageView typeIcon;
		TextView   campName;
		TextView   campAddress;
		TextView   campAddDate;
		ImageButton detailsButton;
		ImageButton mapButton;
		ImageButton removeButton;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		WatchlistViewHolder viewHolder;
		// Read before the row is prepared; the entry must not be null, since its getters are
		// called directly.
		final WatchlistEntryDetail entry = getItem(position);
		String campName    = entry.getCampName();
		Integer campId     = entry.getCampId();
		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
			viewHolder = new WatchlistViewHolder();

			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.list_row_watchlist, parent, false);
			viewHolder.layout = convertView.findViewById(R.id.mainReviewLayout);
			viewHolder.typeIcon = convertView.findViewById(R.id.typeIcon);
			viewHolder.campName = convertView.findViewById(R.id.campName);
			viewHolder.campAddress = convertView.findViewById(R.id.campAddress);
			viewHolder.campAddDate = convertView.findViewById(R.id.campAddDate);
			viewHolder.detailsButton = convertView.findViewById(R.id.openDetails);
			viewHolder.mapButton = convertView.findViewById(R.id.openInMap);
			viewHolder.removeButton = convertView.findViewById(R.id.removeCamp);
			convertView.setTag(viewHolder);
		} else {
			// A recycled row's holder was stored in its tag when the row was inflated.
			viewHolder = (WatchlistViewHolder) convertView.getTag();
		}
		String countryName = countryNames.get(entry.getCountryShort());
		if (countryName == null) {
			// Country names come from resources named "country_" plus the short code; a code
			// without such a resource gives id 0 and is shown as it is.
			int resId = activity.getResources().getIdentifier("country_" + entry.getCountryShort(), "string", activity.getPackageName());
			countryName = resId != 0 ? activity.getString(resId) : entry.getCountryShort();
		}

		Log.d(WatchlistAdapter.class.getName(),"getView() campName="+campName+" campType="+entry.getCampType());
		if (entry.getCampType() != null) {
			String campTypeCode = entry.getCampType().getCode();
			// Any exception while reading the cache or setting the image is logged and hides the
			// icon instead of failing the row.
			try {
				int typeIconId = -1;
				if (typeIconIds.containsKey(campTypeCode)) {
					typeIconId = typeIconIds.get(campTypeCode);
				}
				if (typeIconId == -1) {
					typeIconId = activity.getResources().getIdentifier("ic_type_" + campTypeCode, "drawable", activity.getPackageName());
					typeIconIds.put(campTypeCode, typeIconId);
				}
				viewHolder.typeIcon.setImageResource(typeIconId);
				viewHolder.typeIcon.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				Log.e(WatchlistAdapter.class.getName(), "getView() no icon found for " + campTypeCode, e);
				viewHolder.typeIcon.setVisibility(View.GONE);
			}
		} else {
			viewHolder.typeIcon.setVisibility(View.GONE);
		}
		viewHolder.campName.setText(campName);
		// The address line is the city, a comma and the resolved country name.
		viewHolder.campAddress.setText(entry.getCity()+", "+countryName);
		// The add time is passed to DateFormatUtil with medium style and the adapter's locale
		// instead of the device default.
		String dateTimeStr = DateFormatUtil.formatDate(this.locale, entry.getAddTime(), DateFormat.MEDIUM);
		viewHolder.campAddDate.setText(dateTimeStr);

		viewHolder.detailsButton.setOnClickListener(new CampDetailsClickListener(campId));
		// The whole row layout opens the same details as the button, each through its own listener
		// instance.
		viewHolder.layout.setOnClickListener(new CampDetailsClickListener(campId));
		viewHolder.removeButton.setOnClickListener(new WatchlistRemoveClickListener(position, campId, campName, fragmentManager));

		viewHolder.mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The map is reached through LoadingActivity, which receives the target class's
				// canonical name under load_activity_class, along with the coordinates and
				// ignore_saved_filter set to true.
				Intent i = new Intent(view.getContext(), LoadingActivity.class);
				Bundle b = new Bundle();
				b.putDouble("jump_to_lat", entry.getLat());
				b.putDouble("jump_to_lon", entry.getLon());
				b.putBoolean("ignore_saved_filter", true);
				b.putString("load_activity_class", ClusterMapActivity.class.getCanonicalName());
				i.putExtras(b);
				activity.startActivity(i);
			}
		});

		return convertView;
	}
}
