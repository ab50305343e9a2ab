/*
 * Shows a map filter dialog whose checkboxes, rating bar and open-date spinners are prefilled from
 * a MapFilter and, on apply, are read back into a new MapFilter for a listener. setFilterData has
 * to supply the starting filter, listener and analytics before onCreateDialog builds the view,
 * because that method reads them. onCreateDialog inflates the layout, generates one checkbox per
 * facility and per camp type, records their view ids and then restores the saved values. The
 * rating and spinner callbacks keep minRating and openInSelected current. setFilterControlsEnabled
 * reads those two fields when the watchlist-only box is toggled, so re-enabling the controls keeps
 * each include-unknown box disabled while its own criterion is unset.
 */
package de.calvavio.norcamps.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.camp.CampRank;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.model.MapFilter;
import de.calvavio.norcamps.r0.AmenityType;
import de.calvavio.norcamps.r0.PlaceType;
import de.calvavio.norcamps.dialogs2.DialogButtonStyler;
import de.calvavio.norcamps.ui2.CollapseListener;
import de.calvavio.norcamps.ui2.ExpandListener;
import de.calvavio.norcamps.ui2.ProgressListener;
import de.calvavio.norcamps.ui2.DateSpinnerListener;
import de.calvavio.norcamps.util.AnalyticsEvents;
import de.calvavio.norcamps.billing2.SortedCampListFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the listener for its own rating bar and date spinners, so the rating and open-date
 * callbacks arrive at this fragment and change its fields.
 */
public class MapFilterFragment
        extends DialogFragment
        implements ProgressListener, DateSpinnerListener {

    /**
     * Passed to AnalyticsEvents when the filter is applied; set only through setFilterData.
     */
    private FirebaseAnalytics analytics;
    /**
     * Receives the result of the apply and clear buttons; the apply handler skips the call when
     * this is null.
     */
    private FilterListener filterListener;
    /**
     * Starting values for the dialog; when null every control keeps its layout default and no
     * section starts expanded.
     */
    private MapFilter filterParams;

    /**
     * Null until onCreateDialog inflates the layout; the callbacks below and
     * setFilterControlsEnabled dereference it, so they must only run after the dialog is built.
     */
    private View dialogView = null;
    private AlertDialog dialog = null;
    /**
     * Maps each camp type to the id from View.generateViewId given to its checkbox; filled in
     * onCreateDialog and read when enabling controls and when applying.
     */
    private Map<PlaceType, Integer> campTypeCheckBoxIds = new HashMap<>();
    /**
     * Same scheme as the camp type map, keyed by facility; a key appears once per generated
     * checkbox.
     */
    private Map<AmenityType, Integer> facilityCheckBoxIds = new HashMap<>();

    /**
     * Mirrors the rating bar value from onProgress or the restored filter; only whether it is
     * above zero matters here.
     */
    private float minRating = 0;
    /**
     * True while the last day or month callback reported a position above zero, or after a month
     * above zero was restored.
     */
    private boolean openInSelected = false;


    /**
     * Toggles every filter control except the watchlist box and greys the section labels, so a
     * watchlist-only filter cannot be combined with other criteria in the UI.
     */
    private void setFilterControlsEnabled(boolean enabled) {
        dialogView.findViewById(R.id.rentalLabel).setEnabled(enabled);
        dialogView.findViewById(R.id.campervanPitchesCheckbox).setEnabled(enabled);
        dialogView.findViewById(R.id.caravanPitchesCheckbox).setEnabled(enabled);
        dialogView.findViewById(R.id.tentPitchesCheckbox).setEnabled(enabled);
        dialogView.findViewById(R.id.cabinsCheckbox).setEnabled(enabled);
        dialogView.findViewById(R.id.roomsCheckbox).setEnabled(enabled);
        dialogView.findViewById(R.id.caravanRentalCheckbox).setEnabled(enabled);
        dialogView.findViewById(R.id.glampingRentalCheckbox).setEnabled(enabled);
        dialogView.findViewById(R.id.holidayHomeRentalCheckbox).setEnabled(enabled);

        dialogView.findViewById(R.id.minRatingLabel).setEnabled(enabled);
        DialogHelper.setRatingEnabled(
                dialogView.findViewById(R.id.minRating),
                enabled);

        dialogView.findViewById(R.id.openDaySpinner).setEnabled(enabled);
        dialogView.findViewById(R.id.openMonthSpinner).setEnabled(enabled);

        Log.d(getClass().getName(), "init() rating=" + minRating);
        // Disabling always applies, but enabling this box happens only with a rating above zero;
        // for example with minRating 0 the box stays disabled after the watchlist box is
        // unchecked.
        if (!enabled || minRating > 0) {
            dialogView.findViewById(R.id.ratingIncludeUnknownCheckbox).setEnabled(enabled);
        }

        // Same rule for the open-date box, keyed on whether a day or month is selected.
        if (!enabled || openInSelected) {
            dialogView.findViewById(R.id.openInIncludeUnknownCheckbox).setEnabled(enabled);
        }


        TextView campTypeLabel = dialogView.findViewById(R.id.campTypeLabel);
        TextView rentalLabel = dialogView.findViewById(R.id.rentalLabel);
        TextView openInLabel = dialogView.findViewById(R.id.openInLabel);
        TextView facilityLabel = dialogView.findViewById(R.id.facilityLabel);
        TextView minRatingLabel = dialogView.findViewById(R.id.minRatingLabel);
        // Labels get the normal head color when enabled and the disabled spinner text color
        // otherwise.
        int fontColor = getResources().getColor(R.color.table_content_head_color);
        if (!enabled) {
            fontColor = getResources().getColor(R.color.spinner_text_color_disabled);
        }
        campTypeLabel.setTextColor(fontColor);
        rentalLabel.setTextColor(fontColor);
        openInLabel.setTextColor(fontColor);
        facilityLabel.setTextColor(fontColor);
        minRatingLabel.setTextColor(fontColor);


        // Generated checkboxes have no fixed R.id, so they are reached through the recorded ids;
        // an empty map leaves them untouched.
        for (Integer checkboxId : campTypeCheckBoxIds.values()) {
            dialogView.findViewById(checkboxId).setEnabled(enabled);
        }
        for (Integer checkboxId : facilityCheckBoxIds.values()) {
            dialogView.findViewById(checkboxId).setEnabled(enabled);
        }
    }

    /**
     * When expandInitially is true the section is made visible, its icon switches to the collapse
     * drawable and an ExpandListener is attached; otherwise the layout's visibility and icon stay
     * and a CollapseListener is attached. currentRows is only passed on to the listener.
     */
    private void setupExpandableSection(View headLine, ImageView expand, View collapsible, int currentRows, boolean expandInitially) {
        if (expandInitially) {
            headLine.setOnClickListener(new ExpandListener(collapsible, expand, currentRows));
            collapsible.setVisibility(View.VISIBLE);
            expand.setImageDrawable(getResources().getDrawable(R.drawable.ic_collapse));
        } else {
            headLine.setOnClickListener(new CollapseListener(collapsible, expand, currentRows));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with a null parent because AlertDialog.Builder.setView supplies the container.
        dialogView = inflater.inflate(R.layout.dialog_map_filter, null);


        CheckBox watchlistOnlyCheckbox = dialogView.findViewById(R.id.watchlistOnlyCheckbox);
        watchlistOnlyCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setFilterControlsEnabled(!b);
            }
        });
        // This runs before the facility and camp type checkboxes are generated, so both id maps
        // are still empty and only the fixed layout controls are affected here. The generated rows
        // follow the watchlist state only later, when the initial values below check the box and fire the
        // listener, or when the user toggles it.
        setFilterControlsEnabled(!watchlistOnlyCheckbox.isChecked());


        Log.d(getClass().getName(), "onCreateDialog() initMapFilterPO=" + this.filterParams);
        // facilities
        List<CampRank> facilities = SortedCampListFactory.toSortedCampList(Arrays.asList(AmenityType.values()));
        // An empty set on a null filter lets the loop below treat every facility as unchecked
        // without null checks.
        Set<AmenityType> selectedFacilities = filterParams != null ? this.filterParams.getFacilities() : Collections.<AmenityType>emptySet();
        LinearLayout ll = dialogView.findViewById(R.id.facilityView);
        View facilityHeadLine = dialogView.findViewById(R.id.facilityHeadLine);
        ImageView facilityExpand = dialogView.findViewById(R.id.facilityExpandIcon);
        int nf = facilities.size();
        setupExpandableSection(
                facilityHeadLine,
                facilityExpand,
                ll,
                nf,
                filterParams != null && filterParams.getFacilities().size() > 0
        );
        for (int i = 0; i < nf; i++) {
            AmenityType facility = facilities.get(i).getAmenity();
            String facilityLabel = facility.getCode();
            try {
                // getIdentifier returns 0 when no string named facility_ plus the code exists, and
                // getString(0) then throws, so the catch leaves the raw code as the label.
                facilityLabel = getString(getResources().getIdentifier("facility_" + facility.getCode(), "string", getActivity().getPackageName()));
            } catch (Exception e) {
                Log.e(getClass().getName(), "onCreate() unknown facility " + facility, e);
            }
            LinearLayout checkboxLayout = (LinearLayout) inflater.inflate(R.layout.map_filter_checkbox, null);
            final CheckBox checkBox = (CheckBox) checkboxLayout.getChildAt(0);
            // Each generated id is unique within the process, which is what lets findViewById on
            // dialogView locate this box later.
            final int checkboxId = View.generateViewId();
            checkBox.setId(checkboxId);
            facilityCheckBoxIds.put(facility, checkboxId);
            checkBox.setText(facilityLabel);
            // first
            if (i == 0) {
                checkboxLayout.setPadding(checkboxLayout.getPaddingLeft(), 0, checkboxLayout.getPaddingRight(), 0);
            }
            else if (i < nf - 1) {
                checkboxLayout.setPadding(checkboxLayout.getPaddingLeft(), checkboxLayout.getPaddingTop(), checkboxLayout.getPaddingRight(), 0);
            }
            if (selectedFacilities.contains(facility)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            ll.addView(checkboxLayout);
        }


        // camp types
        PlaceType[] campTypes = PlaceType.values();
        // Camp types follow the enum order of PlaceType.values(), unlike the sorted facility list.
        Set<PlaceType> selectedCampTypes = filterParams != null ? this.filterParams.getCampTypes() : Collections.<PlaceType>emptySet();
        ll = dialogView.findViewById(R.id.campTypeView);
        View campTypeHeadLine = dialogView.findViewById(R.id.campTypeHeadLine);
        ImageView campTypeExpand = dialogView.findViewById(R.id.campTypeExpandIcon);
        int nc = campTypes.length;
        setupExpandableSection(
                campTypeHeadLine,
                campTypeExpand,
                ll,
                nc,
                filterParams != null && filterParams.getCampTypes().size() > 0
        );
        for (int i = 0; i < nc; i++) {
            // Indexes a fresh values() array, which has the same order as campTypes.
            PlaceType campType = PlaceType.values()[i];
            String campTypeLabel = campType.getCode();
            try {
                // Label lookup uses the camp_type_ prefix and falls back to the code on failure,
                // as for facilities.
                campTypeLabel = getString(getResources().getIdentifier("camp_type_" + campType.getCode(), "string", getActivity().getPackageName()));
            } catch (Exception e) {
                Log.e(getClass().getName(), "onCreate() unknown camp type " + campType, e);
            }
            LinearLayout checkboxLayout = (LinearLayout) inflater.inflate(R.layout.map_filter_checkbox, null);
            final CheckBox checkBox = (CheckBox) checkboxLayout.getChildAt(0);
            final int checkboxId = View.generateViewId();
            checkBox.setId(checkboxId);
            campTypeCheckBoxIds.put(campType, checkboxId);
            checkBox.setText(campTypeLabel);

            // first
            if (i == 0) {
                checkboxLayout.setPadding(checkboxLayout.getPaddingLeft(), 0, checkboxLayout.getPaddingRight(), 0);
            }
            else if (i < nc - 1) {
                checkboxLayout.setPadding(checkboxLayout.getPaddingLeft(), checkboxLayout.getPaddingTop(), checkboxLayout.getPaddingRight(), 0);
            }
            if (selectedCampTypes.contains(campType)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            ll.addView(checkboxLayout);
        }

        // rental
        View rentalHeadLine = dialogView.findViewById(R.id.rentalHeadLine);
        ImageView rentalExpand = dialogView.findViewById(R.id.rentalExpandIcon);
        View rentalView = dialogView.findViewById(R.id.rentalView);
        // The rental section opens if any one of the eight pitch or rental flags is set; the row
        // count passed is 5.
        setupExpandableSection(
                rentalHeadLine,
                rentalExpand,
                rentalView,
                5,
                filterParams != null && (
                        filterParams.getCampervanPitches() ||
                        filterParams.getCaravanPitches() ||
                        filterParams.getTentPitches() ||
                        filterParams.getCabins() ||
                        filterParams.getRooms() ||
                        filterParams.getCaravanRental() ||
                        filterParams.getGlampingRental() ||
                        filterParams.getHolidayHomeRental()
                )
        );

        // rating
        View ratingHeadLine = dialogView.findViewById(R.id.ratingHeadLine);
        ImageView ratingExpand = dialogView.findViewById(R.id.ratingExpandIcon);
        View ratingView = dialogView.findViewById(R.id.ratingView);
        // Opens only for a stored rating above zero; a null rating counts as unset.
        setupExpandableSection(
                ratingHeadLine,
                ratingExpand,
                ratingView,
                3,
                filterParams != null && (filterParams.getMinRating() != null) && filterParams.getMinRating() > 0
        );
        View ratingWidget = dialogView.findViewById(R.id.minRating);
        // Passing this fragment routes rating changes to onProgress.
        DialogHelper.bindRatingBar(ratingWidget, null, this);

        // open
        View openInHeadLine = dialogView.findViewById(R.id.openInHeadLine);
        ImageView openInExpand = dialogView.findViewById(R.id.openInExpandIcon);
        View openInView = dialogView.findViewById(R.id.openInView);
        // Opens only for a stored month above zero; a stored day alone does not expand the
        // section.
        setupExpandableSection(
                openInHeadLine,
                openInExpand,
                openInView,
                3,
                filterParams != null && (filterParams.getOpenMonth() != null) && filterParams.getOpenMonth() > 0
        );

        final Spinner openDaySpinner = dialogView.findViewById(R.id.openDaySpinner);
        openDaySpinner.setAdapter(DialogHelper.createDayAdapter(getContext()));
        Spinner openMonthSpinner = dialogView.findViewById(R.id.openMonthSpinner);
        openMonthSpinner.setAdapter(DialogHelper.createMonthAdapter(getContext(), true));
        // Spinner changes come back through onDaySelected and onMonthSelected, which track whether an
        // open date is selected.
        DialogHelper.linkSpinners(openDaySpinner, openMonthSpinner, this);


        // set initial values
        if (this.filterParams != null) {
            if (this.filterParams.getWatchlist()) {
                ((CheckBox)dialogView.findViewById(R.id.watchlistOnlyCheckbox)).setChecked(true);
            }
            if (this.filterParams.getCampervanPitches()) {
                ((CheckBox)dialogView.findViewById(R.id.campervanPitchesCheckbox)).setChecked(true);
            }
            if (this.filterParams.getCaravanPitches()) {
                ((CheckBox)dialogView.findViewById(R.id.caravanPitchesCheckbox)).setChecked(true);
            }
            if (this.filterParams.getTentPitches()) {
                ((CheckBox)dialogView.findViewById(R.id.tentPitchesCheckbox)).setChecked(true);
            }
            if (this.filterParams.getCabins()) {
                ((CheckBox)dialogView.findViewById(R.id.cabinsCheckbox)).setChecked(true);
            }
            if (this.filterParams.getRooms()) {
                ((CheckBox)dialogView.findViewById(R.id.roomsCheckbox)).setChecked(true);
            }
            if (this.filterParams.getCaravanRental()) {
                ((CheckBox)dialogView.findViewById(R.id.caravanRentalCheckbox)).setChecked(true);
            }
            if (this.filterParams.getGlampingRental()) {
                ((CheckBox)dialogView.findViewById(R.id.glampingRentalCheckbox)).setChecked(true);
            }
            if (this.filterParams.getHolidayHomeRental()) {
                ((CheckBox)dialogView.findViewById(R.id.holidayHomeRentalCheckbox)).setChecked(true);
            }
            // Restores the rating into both the widget and minRating, so later enable toggling
            // keeps the rating include-unknown box usable.
            if (this.filterParams.getMinRating() != null && this.filterParams.getMinRating() > 0) {
                minRating = this.filterParams.getMinRating().floatValue();
                DialogHelper.setRating(ratingWidget, Float.valueOf(this.filterParams.getMinRating()));
                if (minRating > 0) {
                    dialogView.findViewById(R.id.ratingIncludeUnknownCheckbox).setEnabled(true);
                }
            }
            if (this.filterParams.isIncludeUnknownRating()) {
                ((CheckBox)dialogView.findViewById(R.id.ratingIncludeUnknownCheckbox)).setChecked(true);
            }
            // A stored day is used directly as the spinner position, so the day value and adapter
            // positions must line up.
            if (this.filterParams.getOpenDay() != null) {
                openDaySpinner.setSelection(this.filterParams.getOpenDay());
            }
            // A month above 0 restores the selection and marks openInSelected, which keeps the
            // open-date include-unknown box enabled.
            if (this.filterParams.getOpenMonth() != null && this.filterParams.getOpenMonth() > 0) {
                openMonthSpinner.setSelection(this.filterParams.getOpenMonth());
                openInSelected = true;
                dialogView.findViewById(R.id.openInIncludeUnknownCheckbox).setEnabled(true);
            }
            if (this.filterParams.getIncludeUnknownOpenDate()) {
                ((CheckBox)dialogView.findViewById(R.id.openInIncludeUnknownCheckbox)).setChecked(true);
            }
        }


        // Three buttons: apply builds a filter, clear reports null, and cancel only closes the
        // dialog.
        builder
                .setView(dialogView)
                // Add action buttons
                .setPositiveButton(R.string.map_filter_button_apply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        CheckBox watchlistOnlyCheckbox = dialogView.findViewById(R.id.watchlistOnlyCheckbox);
                        CheckBox campervanPitchesCheckbox = dialogView.findViewById(R.id.campervanPitchesCheckbox);
                        CheckBox caravanPitchesCheckbox = dialogView.findViewById(R.id.caravanPitchesCheckbox);
                        CheckBox tentPitchesCheckbox = dialogView.findViewById(R.id.tentPitchesCheckbox);
                        CheckBox cabinsCheckbox = dialogView.findViewById(R.id.cabinsCheckbox);
                        CheckBox roomsCheckbox = dialogView.findViewById(R.id.roomsCheckbox);
                        CheckBox caravanRentalCheckbox = dialogView.findViewById(R.id.caravanRentalCheckbox);
                        CheckBox glampingRentalCheckbox = dialogView.findViewById(R.id.glampingRentalCheckbox);
                        CheckBox holidayHomeRentalCheckbox = dialogView.findViewById(R.id.holidayHomeRentalCheckbox);
                        // Math.round on the float rating gives the stored whole number; for
                        // example 3.5 becomes 4 and 2.4 becomes 2.
                        Integer minRating = Math.round(DialogHelper.getRating(dialogView.findViewById(R.id.minRating)));
                        CheckBox ratingIncludeUnknownCheckbox = dialogView.findViewById(R.id.ratingIncludeUnknownCheckbox);
                        Spinner openMonthSpinner = dialogView.findViewById(R.id.openMonthSpinner);
                        CheckBox openInIncludeUnknownCheckbox = dialogView.findViewById(R.id.openInIncludeUnknownCheckbox);

                        // Built straight from the widget state, so disabled controls still
                        // contribute whatever checked state they hold.
                        MapFilter filter = new MapFilter(
                                watchlistOnlyCheckbox.isChecked(),
                                campervanPitchesCheckbox.isChecked(),
                                caravanPitchesCheckbox.isChecked(),
                                tentPitchesCheckbox.isChecked(),
                                cabinsCheckbox.isChecked(),
                                roomsCheckbox.isChecked(),
                                caravanRentalCheckbox.isChecked(),
                                glampingRentalCheckbox.isChecked(),
                                holidayHomeRentalCheckbox.isChecked(),
                                minRating,
                                ratingIncludeUnknownCheckbox.isChecked(),
                                openDaySpinner.getSelectedItemPosition(),
                                openMonthSpinner.getSelectedItemPosition(),
                                openInIncludeUnknownCheckbox.isChecked()
                                );

                        // Only checked generated boxes are added, so an untouched dialog adds no
                        // camp types or facilities.
                        for (PlaceType campType : campTypeCheckBoxIds.keySet()) {
                            CheckBox checkBox = (CheckBox) dialogView.findViewById(campTypeCheckBoxIds.get(campType));
                            if (checkBox.isChecked()) {
                                filter.addCampType(campType);
                            }
                        }

                        for (AmenityType facility : facilityCheckBoxIds.keySet()) {
                            CheckBox checkBox = (CheckBox) dialogView.findViewById(facilityCheckBoxIds.get(facility));
                            if (checkBox.isChecked()) {
                                filter.addFacility(facility);
                            }
                        }

                        // The filter's cache key is logged as the selected content under the
                        // map_filter type, on every apply, empty filter included.
                        AnalyticsEvents.logSelectContent(
                                analytics,
                                filter.getCacheKey(),
                                "map_filter"
                        );

                        if (filterListener != null) {
                            // An empty filter is reported as null, the same signal the clear
                            // button sends, so the listener can treat both as no filtering.
                            if (!filter.isEmpty()) {
                                filterListener.onFilterChanged(filter);
                            }

                            else {
                                filterListener.onFilterChanged(null);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.map_filter_button_clear, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reports null without reading any control, so the listener drops the
                        // current filter whatever the dialog shows.
                        filterListener.onFilterChanged(null);
                    }
                })
                .setNeutralButton(R.string.map_filter_button_cancel, new DialogInterface.OnClickListener() {
                    // Empty handler; the button still dismisses the dialog through the AlertDialog
                    // default.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        dialog = builder.create();
        // Replaces the window background with the app's dialog color.
        dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_color);
        // Button styling is applied once the dialog is shown, when the button views exist.
        dialog.setOnShowListener(new DialogButtonStyler(dialog.getContext(), null));
        return dialog;
    }

    // rating changed
    @Override
    public void onProgress(float rating) {
        Log.d(getClass().getName(), "ratingChanged() rating=" + rating);
        // Called through the rating widget binding; stores the value so setFilterControlsEnabled
        // can decide later whether the include-unknown box may be enabled.
        CheckBox cb = dialogView.findViewById(R.id.ratingIncludeUnknownCheckbox);
        this.minRating = rating;
        if (rating > 0) {
            cb.setEnabled(true);
        }

        else {
            // A zero rating unchecks the include-unknown box before disabling it, so no stale
            // include-unknown flag survives into an applied filter.
            cb.setChecked(false);
            cb.setEnabled(false);
        }
    }

    @Override
    public void onDaySelected(int position) {
        // Position 0 is treated as no day chosen: it clears openInSelected and unchecks and
        // disables the open-date include-unknown box.
        CheckBox cb = dialogView.findViewById(R.id.openInIncludeUnknownCheckbox);
        if (position > 0) {
            openInSelected = true;
            cb.setEnabled(true);
        }

        else {
            openInSelected = false;
            cb.setEnabled(false);
            cb.setChecked(false);
        }
    }

    @Override
    public void onMonthSelected(int position) {
        // Mirrors onDaySelected but for the month; each callback sets openInSelected from its own
        // position alone, so after day 5 then month 0 the flag is false and the box disabled.
        CheckBox cb = dialogView.findViewById(R.id.openInIncludeUnknownCheckbox);
        if (position > 0) {
            openInSelected = true;
            cb.setEnabled(true);
        }

        else {
            openInSelected = false;
            cb.setEnabled(false);
            cb.setChecked(false);
        }
    }



    /**
     * Has to be called before the dialog is created, since onCreateDialog reads the filter and the
     * button handlers use the listener and analytics.
     */
    public void setFilterData(FilterListener filterListener, MapFilter filter, FirebaseAnalytics analytics) {
        this.filterListener = filterListener;
        this.filterParams = filter;
        this.analytics = analytics;
    }

    /**
     * Receives the applied filter, or null when the user clears the filter or applies one with no
     * criteria.
     */
    public interface FilterListener {
        void onFilterChanged(MapFilter filter);
    }
}
