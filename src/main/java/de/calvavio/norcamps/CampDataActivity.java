/*
 * Shows one form that is used in two ways. With an "id" extra it loads an existing camp, fills the
 * inputs from it, and on send reports only the fields the user changed. Without it (campId -1) it
 * collects a new camp and sends every filled field as JSON. The send button goes through
 * onSendButtonClick to sendDataReport or sendNewCamp, and the background tasks answer through
 * onDetailsLoaded, onReportSent and onResult. A new camp needs a position first: sendNewCamp opens
 * the location picker, and onActivityResult calls it again once a point comes back, while unsent
 * new-camp input is kept in Preferences under "add_camp_values" by saveAddCampValues and read back
 * by showSavedValues.
 */
package de.calvavio.norcamps;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import de.calvavio.norcamps.api.camp.Camp;
import de.calvavio.norcamps.api.camp.CampRank;
import de.calvavio.norcamps.api.camp.DataReport;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.r0.AmenityType;
import de.calvavio.norcamps.r0.PlaceType;
import de.calvavio.norcamps.util.CountryData;
import de.calvavio.norcamps.util.Logger;
import de.calvavio.norcamps.util.PermissionUtils;
import de.calvavio.norcamps.util.PhoneNumbers;
import de.calvavio.norcamps.billing2.SortedCampListFactory;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.tasks.account.SendExternalRecordTask;
import de.calvavio.norcamps.tasks.camp.CampDetailsLoadTask;
import de.calvavio.norcamps.tasks.camp.DataReportSendTask;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback for all three tasks it starts: CampDetailsLoadTask delivers the loaded
 * camp, DataReportSendTask reports the outcome of a change report, and SendExternalRecordTask
 * reports the outcome of a new camp. The form state itself lives in the views. The fields below
 * only map views to model values and steer the send flow.
 */
public class CampDataActivity extends AppCompatActivity implements SendExternalRecordTask.Callback, CampDetailsLoadTask.DetailsCallback, DataReportSendTask.DataReportCallback {
    private static final Logger LOG = Logger.getLogger(CampDataActivity.class);

    /**
     * Set once a new camp has been sent or queued. onStop then drops the saved draft instead of
     * saving it again.
     */
    private boolean dataSent = false;

    /**
     * -1 means a new camp. Any other value is the id from the starting intent and switches every
     * branch to the report flow.
     */
    private int campId = -1;
    private String campName;
    /**
     * The camp as delivered by CampDetailsLoadTask. sendDataReport compares the form against it
     * and does nothing while it is still null.
     */
    private Camp loadedCamp;
    private JSONObject campJson;
    /**
     * Last point returned by the location picker. It takes priority over every other start point
     * when the picker is opened again.
     */
    private GeoPoint chosenLocation = null;
    /**
     * Last known device location, set asynchronously by updateUserLocation. It may stay null when
     * no location is available or the permission is denied.
     */
    private Location userLocation;

    /**
     * Maps spinner position to camp type and back, both filled in onCreate from
     * PlaceType.values(). The extra last spinner entry ("unknown") has no entry here, so selecting
     * it yields null and no camp type is sent.
     */
    private final Map<Integer, PlaceType> campTypesByIndex = new HashMap<Integer, PlaceType>();
    private final Map<PlaceType, Integer> campTypeIndices = new HashMap<PlaceType, Integer>();
    /**
     * Generated view id of each inflated facility line. A facility whose icon or name resource
     * could not be loaded has no entry, and it is skipped when answers are read or filled.
     */
    private final Map<AmenityType, Integer> facilityViewIds = new HashMap<AmenityType, Integer>();
    /**
     * Ids of the phone inputs that sendDataReport reads. Only onDetailsLoaded fills it, so it
     * stays empty for a new camp. Being a HashSet, its iteration order is not the on-screen order.
     */
    private final Set<Integer> phoneViewIds = new HashSet<>();

    /**
     * Stored member id. When it is non-null, the own e-mail field is hidden and a new camp is sent
     * with member_id instead of sender_email.
     */
    private Integer memberId;
    /**
     * True while a new camp still needs a position from the picker. onCreate clears it for an
     * existing camp, and onActivityResult clears it after a pick, or after a cancelled pick during
     * submit.
     */
    boolean awaitingLocation = true;
    /**
     * Set when a send was interrupted to open the picker, so that the returning result resumes
     * sendNewCamp.
     */
    boolean submitAfterLocation = false;

    /**
     * Adds one line per amenity to facilityLayout, in the order returned by SortedCampListFactory.
     * All lines share one LayoutParams instance.
     */
    private void addFacilityLines() {
        LinearLayout layout = findViewById(R.id.facilityLayout);
        final LayoutInflater inflater = (LayoutInflater) this.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        List<CampRank> facilities = SortedCampListFactory.toSortedCampList(Arrays.asList(AmenityType.values()));
        for (CampRank facility : facilities) {
            addFacilityLine(inflater, layout, layoutParams, facility.getAmenity());
        }
    }

    /**
     * Inflates a yes/no line for one facility, with the icon drawable ic_fac_<code> and the label
     * string facility_<code> looked up by name. getIdentifier returns 0 for a missing resource,
     * and getDrawable or getString then throw. The catch therefore skips the line entirely: it is
     * neither added to the layout nor recorded in facilityViewIds.
     */
    private void addFacilityLine(LayoutInflater inflater, LinearLayout layout, LinearLayout.LayoutParams layoutParams, AmenityType facility) {
        try {
            View facilityView = inflater.inflate(R.layout.camp_data_facility, null);
            // A generated id makes each inflated line findable later. The inner radio ids repeat
            // in every line, so they are looked up inside this view, not on the activity.
            int viewId = View.generateViewId();
            facilityView.setId(viewId);
            facilityView.setLayoutParams(layoutParams);
            int resId = getResources().getIdentifier("ic_fac_" + facility.getCode(), "drawable", getPackageName());
            ImageView icon = facilityView.findViewById(R.id.facilityIcon);
            icon.setImageDrawable(getDrawable(resId));
            TextView facilityName = facilityView.findViewById(R.id.facilityName);
            int textId = getResources().getIdentifier("facility_" + facility.getCode(), "string", getPackageName());
            facilityName.setText(getString(textId));
            // The line is added and recorded only after both resource lookups succeeded, so a
            // failing resource leaves no half-built line behind.
            layout.addView(facilityView);
            facilityViewIds.put(facility, viewId);
        }
        catch (Exception ex) {
            LOG.error("addFacilityLines() could not load icon resource for facility icon ic_fac_" + facility.getCode(), ex);
        }
    }

    /**
     * Returns only answered facilities: true for yes, false for no. A line with neither radio
     * checked is left out, so an empty map means no answers. Callers can unbox the values without
     * a null check.
     */
    private Map<AmenityType, Boolean> readFacilityAnswers() {
        Map<AmenityType, Boolean> answers = new HashMap<AmenityType, Boolean>();

        for (AmenityType amenity : AmenityType.values()) {
            Integer viewId = facilityViewIds.get(amenity);
            if (viewId != null) {
                View view = findViewById(viewId);
                RadioButton yes = view.findViewById(R.id.facilityRadioYes);
                RadioButton no = view.findViewById(R.id.facilityRadioNo);
                if (yes.isChecked()) {
                    answers.put(amenity, true);
                }
                else if (no.isChecked()) {
                    answers.put(amenity, false);
                }
            }
        }
        return answers;
    }

    /**
     * Dispatches on campId: an existing camp sends a change report, and a new camp goes through
     * the position check in sendNewCamp.
     */
    private void onSendButtonClick(View view) {
        if (campId != -1) {
            sendDataReport();
        }
        else {
            sendNewCamp();
        }
    }

    /**
     * Opens LocationPickerActivity with request code 1, which onActivityResult checks. The start
     * point is the first available of: the last picked point, the loaded camp's coordinates, the
     * saved draft's coordinates, or, for a new camp only, the device location. With none of these,
     * the picker gets no extras.
     */
    private void startLocationPicker(final Camp camp, final de.calvavio.norcamps.model.Camp campVO, final View view) {
        Intent locationPickerIntent = new Intent(this, LocationPickerActivity.class);
        if (chosenLocation != null) {
            Bundle extras = new Bundle();
            extras.putInt("id", campId);
            extras.putDouble("jump_to_lat", chosenLocation.getLatitude());
            extras.putDouble("jump_to_lon", chosenLocation.getLongitude());
            locationPickerIntent.putExtras(extras);
            LOG.debug("refreshPositionButton() using choosenLocation %s", chosenLocation);
        }
        else if (camp != null) {
            Bundle extras = new Bundle();
            extras.putInt("id", campId);
            extras.putDouble("jump_to_lat", camp.getLat());
            extras.putDouble("jump_to_lon", camp.getLon());
            locationPickerIntent .putExtras(extras);
            LOG.debug("refreshPositionButton() using campVO Location %s  %s",camp.getLat(),camp.getLon());
        }
        else if (campVO != null && campVO.getEmail() != null && campVO.getOpeningHours() != null) {
            // The draft keeps lat and lon in the fields read by getEmail and getOpeningHours. They
            // are parsed as doubles, and if parsing fails the intent is sent without extras rather
            // than aborting.
            try {
                Bundle extras = new Bundle();
                extras.putInt("id", campId);
                extras.putDouble("jump_to_lat", Double.valueOf(campVO.getEmail()));
                extras.putDouble("jump_to_lon", Double.valueOf(campVO.getOpeningHours()));
                locationPickerIntent .putExtras(extras);
                LOG.debug("refreshPositionButton() using addCampPO Location %s  %s",campVO.getEmail(),campVO.getOpeningHours());
            }
            catch (Exception e) {
                LOG.debug("refreshPositionButton() could not parse PO coords %s",campVO);
            }
        }
        else if (campId == -1 && userLocation != null) {
            // The device location is used as a start point only when adding a camp, never when
            // moving an existing one.
            LOG.debug("refreshPositionButton() using userLocation %s",userLocation);
            Bundle extras = new Bundle();
            extras.putInt("id", campId);
            extras.putDouble("jump_to_lat", userLocation.getLatitude());
            extras.putDouble("jump_to_lon", userLocation.getLongitude());
            locationPickerIntent.putExtras(extras);
        }
        else {
            LOG.info("refreshPositionButton() don't using start Location");
        }

        startActivityForResult(locationPickerIntent, 1);
    }

    /**
     * Restores a saved new-camp draft into the form and rebinds the position button so it opens at
     * the draft's coordinates. The getters fill inputs whose names differ from theirs (getAddress
     * fills the phone input, getEmail and getOpeningHours fill the position), so this method and
     * the constructor call in saveAddCampValues have to be changed together. Only non-empty
     * strings, non-null flags and positive spinner values are applied; anything else leaves the
     * layout default.
     */
    private void showSavedValues(final de.calvavio.norcamps.model.Camp campVO) {
        setPositionButtonListener(null, campVO);

        if (campVO.getName() != null && campVO.getName().length() > 0) {
            EditText name = findViewById(R.id.campNameInput);
            name.setText(campVO.getName());
        }
        if (campVO.getRegion() != null) {
            // campTypeIndices has no entry for an unmapped type, so such a value leaves the
            // spinner unchanged.
            Integer campTypeIndex = campTypeIndices.get(campVO.getRegion());
            if (campTypeIndex != null) {
                Spinner campTypeSpinner = findViewById(R.id.campTypeSpinner);
                campTypeSpinner.setSelection(campTypeIndex);
            }
        }
        if (campVO.getAddress() != null && campVO.getAddress().length() > 0) {
            EditText input = findViewById(R.id.phoneInput);
            input.setText(campVO.getAddress());
        }
        if (campVO.getStreet() != null && campVO.getStreet().length() > 0) {
            EditText input = findViewById(R.id.urlInput);
            input.setText(campVO.getStreet());
        }
        if (campVO.getPhone() != null && campVO.getPhone().length() > 0) {
            EditText input = findViewById(R.id.emailInput);
            input.setText(campVO.getPhone());
        }
        if (campVO.getFax() != null && campVO.getFax().length() > 0) {
            EditText input = findViewById(R.id.streetInput);
            input.setText(campVO.getFax());
        }
        if (campVO.getMobile() != null && campVO.getMobile().length() > 0) {
            EditText input = findViewById(R.id.zipInput);
            input.setText(campVO.getMobile());
        }
        if (campVO.getWebsite() != null && campVO.getWebsite().length() > 0) {
            EditText input = findViewById(R.id.cityInput);
            input.setText(campVO.getWebsite());
        }
        if (campVO.getDescription() != null && campVO.getDescription().length() > 0) {
            EditText input = findViewById(R.id.cabinsInput);
            input.setText(campVO.getDescription());
        }
        if (campVO.getCity() != null && campVO.getCity().length() > 0) {
            EditText input = findViewById(R.id.roomsInput);
            input.setText(campVO.getCity());
        }
        if (campVO.getPostcode() != null && campVO.getPostcode().length() > 0) {
            EditText input = findViewById(R.id.caravanRentalInput);
            input.setText(campVO.getPostcode());
        }
        if (campVO.getHasWifi() != null) {
            if (campVO.getHasWifi()) {
                RadioButton yes = findViewById(R.id.tentAllowedYes);
                yes.setChecked(true);
            }
            else {
                RadioButton no = findViewById(R.id.tentAllowedNo);
                no.setChecked(true);
            }
        }
        if (campVO.getHasElectricity() != null) {
            if (campVO.getHasElectricity()) {
                RadioButton yes = findViewById(R.id.mobileHomesAllowedYes);
                yes.setChecked(true);
            }
            else {
                RadioButton no = findViewById(R.id.mobileHomesAllowedNo);
                no.setChecked(true);
            }
        }
        if (campVO.getPetsAllowed() != null) {
            if (campVO.getPetsAllowed()) {
                RadioButton yes = findViewById(R.id.caravanAllowedYes);
                yes.setChecked(true);
            }
            else {
                RadioButton no = findViewById(R.id.caravanAllowedNo);
                no.setChecked(true);
            }
        }
        if (campVO.getHasShower() != null) {
            if (campVO.getHasShower()) {
                RadioButton yes = findViewById(R.id.glampingYes);
                yes.setChecked(true);
            }
            else {
                RadioButton no = findViewById(R.id.glampingNo);
                no.setChecked(true);
            }
        }
        if (campVO.getHasToilet() != null) {
            if (campVO.getHasToilet()) {
                RadioButton yes = findViewById(R.id.holidayHomesYes);
                yes.setChecked(true);
            }
            else {
                RadioButton no = findViewById(R.id.holidayHomesNo);
                no.setChecked(true);
            }
        }

        // Spinner positions are the stored day or month numbers themselves. 0 means no value and
        // is not applied.
        if (campVO.getStars() != null && campVO.getStars() > 0) {
            Spinner openSpinner = findViewById(R.id.openFromDaySpinner);
            openSpinner.setSelection(campVO.getStars());
        }
        if (campVO.getReviewCount() != null && campVO.getReviewCount() > 0) {
            Spinner openSpinner = findViewById(R.id.openFromMonthSpinner);
            openSpinner.setSelection(campVO.getReviewCount());
        }
        if (campVO.getPitchCount() != null && campVO.getPitchCount() > 0) {
            Spinner openSpinner = findViewById(R.id.openToDaySpinner);
            openSpinner.setSelection(campVO.getPitchCount());
        }
        if (campVO.getCapacity() != null && campVO.getCapacity() > 0) {
            Spinner openSpinner = findViewById(R.id.openToMonthSpinner);
            openSpinner.setSelection(campVO.getCapacity());
        }
        if (campVO.getCoordinates() != null && campVO.getCoordinates().length() > 0) {
            EditText input = findViewById(R.id.myEmailInput);
            input.setText(campVO.getCoordinates());
        }
        if (campVO.getEmail() != null && campVO.getEmail().length() > 0 &&
                campVO.getOpeningHours() != null && campVO.getOpeningHours().length() > 0) {
            ((TextView)findViewById(R.id.positionPickerOutput)).setText(campVO.getEmail() + "\n" + campVO.getOpeningHours());
            findViewById(R.id.positionPickerOutput).setVisibility(View.VISIBLE);
        }

        // Facility answers need the lines that addFacilityLines built in onCreate; facilities
        // without a line are skipped.
        fillFacilityAnswers(campVO.getFeatures());
    }

    /**
     * Replaces the click listener of the position button, capturing the given camp or draft as a
     * fallback start point for startLocationPicker. The last call wins: onCreate binds nulls,
     * showSavedValues binds the draft, onDetailsLoaded binds the loaded camp, and onActivityResult
     * binds nulls again once chosenLocation is set.
     */
    private void setPositionButtonListener(final Camp camp, final de.calvavio.norcamps.model.Camp campVO) {
        ImageButton positionPickerButton = findViewById(R.id.positionPickerButton);
        positionPickerButton.setOnClickListener(new View.OnClickListener() {
            /** Called when the user clicks the position picker button */
            public void onClick(View view) {
                startLocationPicker( camp,  campVO,  view);
            }
        });
    }

    /**
     * Builds a DataReport for the existing camp containing only values that differ from
     * loadedCamp, and hands it to DataReportSendTask, which answers through onReportSent. Empty
     * inputs are ignored, so clearing a field never asks for its removal. Phone numbers are the
     * only values this report can delete.
     */
    private void sendDataReport() {
        // There is nothing to compare against until onDetailsLoaded has run, so until then the
        // click is ignored without feedback.
        if (loadedCamp == null) {
            return;
        }
        String myEMail = ((EditText)findViewById(R.id.myEmailInput)).getText().toString();
        DataReport dataRecord = new DataReport(campId, myEMail);

        campName = ((EditText)findViewById(R.id.campNameInput)).getText().toString();
        String street = ((EditText)findViewById(R.id.streetInput)).getText().toString();
        String zip = ((EditText)findViewById(R.id.zipInput)).getText().toString();
        String city = ((EditText)findViewById(R.id.cityInput)).getText().toString();
        String url = ((EditText)findViewById(R.id.urlInput)).getText().toString();
        String email = ((EditText)findViewById(R.id.emailInput)).getText().toString();
        String cabins = ((EditText)findViewById(R.id.cabinsInput)).getText().toString();
        String rooms = ((EditText)findViewById(R.id.roomsInput)).getText().toString();
        String caravanRental = ((EditText)findViewById(R.id.caravanRentalInput)).getText().toString();
        // Spinner positions stand directly for day (1..31) and month (1..12) numbers. Position 0
        // is the empty choice, and the range checks below drop it.
        int openFromDay = ((Spinner)findViewById(R.id.openFromDaySpinner)).getSelectedItemPosition();
        int openFromMonth = ((Spinner)findViewById(R.id.openFromMonthSpinner)).getSelectedItemPosition();
        int openToDay = ((Spinner)findViewById(R.id.openToDaySpinner)).getSelectedItemPosition();
        int openToMonth = ((Spinner)findViewById(R.id.openToMonthSpinner)).getSelectedItemPosition();

        // if field value is non empty and different use it as new record value
        if (campName != null && campName.length() > 0 && !campName.equals(loadedCamp.getName())) {
            dataRecord.putSingleValue("name", campName);
        }
        // The trailing "unknown" position maps to null, so it never overwrites a known type.
        PlaceType campType = campTypesByIndex.get(((Spinner)findViewById(R.id.campTypeSpinner)).getSelectedItemPosition());
        if (campType != null && !campType.equals(loadedCamp.getCampType())) {
            dataRecord.putSingleValue("camp_type", String.valueOf(campType.getId()));
        }
        if (street != null && street.length() > 0 && !street.equals(loadedCamp.getStreet())) {
            dataRecord.putSingleValue("street", street);
        }
        if (city != null && city.length() > 0 && !city.equals(loadedCamp.getCity())) {
            dataRecord.putSingleValue("city", city);
        }
        if (zip != null && zip.length() > 0 && !zip.equals(loadedCamp.getZip())) {
            dataRecord.putSingleValue("zip", zip);
        }
        if (url != null && url.length() > 0 && !url.equals(loadedCamp.getUrl())) {
            dataRecord.putSingleValue("url", url);
        }
        if (email != null && email.length() > 0 && !email.equals(loadedCamp.getEmail())) {
            dataRecord.putSingleValue("email", email);
        }
        // Counts are compared as text. A loaded cabin number 12 is shown as "12" by
        // onDetailsLoaded, so leaving it untouched adds nothing, while typing 14 sends
        // cabin_number "14".
        if (cabins != null && cabins.length() > 0 && !cabins.equals(String.valueOf(loadedCamp.getCabinNumber()))) {
            dataRecord.putSingleValue("cabin_number", cabins);
        }
        if (rooms != null && rooms.length() > 0 && !rooms.equals(String.valueOf(loadedCamp.getRoomNumber()))) {
            dataRecord.putSingleValue("room_number", rooms);
        }
        if (caravanRental != null && caravanRental.length() > 0 && !caravanRental.equals(String.valueOf(loadedCamp.getCaravanRentalNumber()))) {
            dataRecord.putSingleValue("caravan_rental_number", caravanRental);
        }

        RadioButton tentAllowedYes = findViewById(R.id.tentAllowedYes);
        RadioButton tentAllowedNo = findViewById(R.id.tentAllowedNo);
        // Pitch flags are 1 or 0 in the loaded camp; picking the state that is already stored adds
        // nothing, and a missing loaded flag counts as different.
        if (tentAllowedYes.isChecked() && (loadedCamp.getTentPitches() == null || loadedCamp.getTentPitches() != 1)) {
            dataRecord.putSingleValue("tent_pitches", "1");
        }
        else if (tentAllowedNo.isChecked() && (loadedCamp.getTentPitches() == null || loadedCamp.getTentPitches() != 0)) {
            dataRecord.putSingleValue("tent_pitches", "0");
        }

        RadioButton mobileHomesAllowedYes = findViewById(R.id.mobileHomesAllowedYes);
        RadioButton mobileHomesAllowedNo = findViewById(R.id.mobileHomesAllowedNo);
        if (mobileHomesAllowedYes.isChecked() && (loadedCamp.getCampervanPitches() == null || loadedCamp.getCampervanPitches() != 1)) {
            dataRecord.putSingleValue("campervan_pitches", "1");
        }
        else if (mobileHomesAllowedNo.isChecked() && (loadedCamp.getCampervanPitches() == null || loadedCamp.getCampervanPitches() != 0)) {
            dataRecord.putSingleValue("campervan_pitches", "0");
        }

        RadioButton caravanAllowedYes = findViewById(R.id.caravanAllowedYes);
        RadioButton caravanAllowedNo = findViewById(R.id.caravanAllowedNo);
        if (caravanAllowedYes.isChecked() && (loadedCamp.getCaravanPitches() == null || loadedCamp.getCaravanPitches() != 1)) {
            dataRecord.putSingleValue("caravan_pitches", "1");
        }
        else if (caravanAllowedNo.isChecked() && (loadedCamp.getCaravanPitches() == null || loadedCamp.getCaravanPitches() != 0)) {
            dataRecord.putSingleValue("caravan_pitches", "0");
        }

        RadioButton glampingYes = findViewById(R.id.glampingYes);
        RadioButton glampingNo = findViewById(R.id.glampingNo);
        if (glampingYes.isChecked() && (loadedCamp.getGlampingRental() == null || loadedCamp.getGlampingRental() != 1)) {
            dataRecord.putSingleValue("glamping_rental", "1");
        }
        else if (glampingNo.isChecked() && (loadedCamp.getGlampingRental() == null || loadedCamp.getGlampingRental() != 0)) {
            dataRecord.putSingleValue("glamping_rental", "0");
        }

        RadioButton holidayHomesYes = findViewById(R.id.holidayHomesYes);
        RadioButton holidayHomesNo = findViewById(R.id.holidayHomesNo);
        if (holidayHomesYes.isChecked() && (loadedCamp.getHolidayHomeRental() == null || loadedCamp.getHolidayHomeRental() != 1)) {
            dataRecord.putSingleValue("holiday_home_rental", "1");
        }
        else if (holidayHomesNo.isChecked() && (loadedCamp.getHolidayHomeRental() == null || loadedCamp.getHolidayHomeRental() != 0)) {
            dataRecord.putSingleValue("holiday_home_rental", "0");
        }

        // A null loaded value makes any valid day count as a change. Example: with a loaded
        // open_from_day of 5, spinner position 5 adds nothing and position 7 sends "7".
        if (openFromDay > 0 && openFromDay < 32 && (loadedCamp.getOpenFromDay() == null || openFromDay != loadedCamp.getOpenFromDay())) {
            dataRecord.putSingleValue("open_from_day", String.valueOf(openFromDay));
        }
        if (openFromMonth > 0 && openFromMonth < 13 && (loadedCamp.getOpenFromMonth() == null || openFromMonth != loadedCamp.getOpenFromMonth())) {
            dataRecord.putSingleValue("open_from_month", String.valueOf(openFromMonth));
        }
        if (openToDay > 0 && openToDay < 32 && (loadedCamp.getOpenToDay() == null || openToDay != loadedCamp.getOpenToDay())) {
            dataRecord.putSingleValue("open_to_day", String.valueOf(openToDay));
        }
        if (openToMonth > 0 && openToMonth < 13 && (loadedCamp.getOpenToMonth() == null || openToMonth != loadedCamp.getOpenToMonth())) {
            dataRecord.putSingleValue("open_to_month", String.valueOf(openToMonth));
        }

        // Only answered facilities are checked. Here the key is the plain facility code, unlike
        // the "facility_" prefix used for a new camp.
        Map<AmenityType, Boolean> answers = readFacilityAnswers();
        for (AmenityType facility : answers.keySet()) {
            Boolean currentValue;
            if ( loadedCamp.getFacilities() != null) {
                 currentValue = loadedCamp.getFacilities().get(facility);
            }
            else {
                currentValue = null;
            }
            /**
             * Nur Änderungen gegenüber den geladenen Werten werden übernommen.
             */
            if (answers.get(facility)) {
                if (currentValue == null || !currentValue) {
                    dataRecord.putSingleValue(facility.getCode(), "1");
                }
            }
            else {
                if (currentValue == null || currentValue) {
                    dataRecord.putSingleValue(facility.getCode(), "0");
                }
            }
        }

        // onDetailsLoaded and onActivityResult both write "lat\nlon" into this view, so splitting
        // on the newline gives exactly two parts. Each coordinate is sent on its own only when its
        // text differs from the loaded value.
        String position = ((TextView)findViewById(R.id.positionPickerOutput)).getText().toString();
        if (position != null && position.length() > 0) {
            String[] positionParts = position.split("\n");
            if (positionParts.length == 2) {
                // The loaded position was written with the same double-to-text conversion, so an
                // unmoved camp compares equal and adds nothing.
                if (!positionParts[0].equals(String.valueOf(loadedCamp.getLat()))) {
                    dataRecord.putSingleValue("lat", positionParts[0]);
                }
                if (!positionParts[1].equals(String.valueOf(loadedCamp.getLon()))) {
                    dataRecord.putSingleValue("lon", positionParts[1]);
                }
            }
        }

        // This first read is overwritten in the loop below, which reads phoneInput again because
        // onDetailsLoaded put its id into phoneViewIds.
        String phone = ((EditText)findViewById(R.id.phoneInput)).getText().toString();
        // onDetailsLoaded may show the first number with the country area code, so that prefix is
        // stripped again before comparing with the loaded list.
        String phoneAreaCode = CountryData.getCountryProperty(loadedCamp.getCountry(), "phone_area_code");
        List<String> campPhoneNumbers = loadedCamp.getPhoneNumbers();
        // Starts as a copy of every loaded number. Each one still found in an input is removed,
        // and whatever is left is marked for deletion.
        List<String> remainingPhoneNumbers = new ArrayList<String>();
        LOG.debug("sendDataReport() remainingPhoneNumbers campPhoneNumbers = %s", loadedCamp.getPhoneNumbers());
        if (campPhoneNumbers != null) {
            remainingPhoneNumbers.addAll(campPhoneNumbers);
        }
        LOG.debug("sendDataReport() remainingPhoneNumbers = %s", remainingPhoneNumbers);
        // Example: loaded ["111","222"], and the inputs hold "111", an emptied line and a new
        // "333". Then 333 is added, 111 is removed from the remaining list, and 222 is left to be
        // deleted. Empty inputs neither add nor keep a number.
        for (Integer phoneViewId : phoneViewIds) {
            phone = ((EditText)findViewById(phoneViewId)).getText().toString();
            if (phone != null && phone.length() > 0) {
                if (phone.startsWith(phoneAreaCode)) {
                    phone = phone.substring(phoneAreaCode.length());
                }
                if (campPhoneNumbers == null || !campPhoneNumbers.contains(phone)) {
                    LOG.debug("sendDataReport() adding phone number for view id %s %s", phone, phoneViewId);
                    dataRecord.addPhoneNumber(phone);
                }
                else {
                    remainingPhoneNumbers.remove(phone);
                    LOG.debug("sendDataReport() remainingPhoneNumbers remove = %s", phone);
                }
            }
        }
        // The loaded numbers still on this list are passed with setPhoneNumbersToDelete.
        dataRecord.setPhoneNumbersToDelete(remainingPhoneNumbers);
        LOG.debug("sendDataReport() remainingPhoneNumbers = %s", remainingPhoneNumbers);
        // The task reports back through onReportSent.
        DataReportSendTask task = new DataReportSendTask(this,this);
        task.execute(dataRecord);
    }

    /**
     * Collects every non-empty input into a fresh JSON object and sends it with
     * SendExternalRecordTask, whose outcome arrives in onResult. Unlike sendDataReport, it
     * compares with nothing and sends every answered flag and facility.
     */
    private void sendNewCamp() {
        final CampDataActivity me = this;
        campJson = new JSONObject();

        // Position ist gefordert, zuerst den Positionsauswahldialog öffnen
        if(awaitingLocation)
        {
            // Opens the picker through the button so that its current listener chooses the start
            // point. submitAfterLocation lets onActivityResult call this method again after a
            // pick. If the user cancels, onActivityResult clears awaitingLocation, and the next
            // press on send submits with whatever position is shown.
            ImageButton positionPickerButton = findViewById(R.id.positionPickerButton);
            positionPickerButton.performClick();
            submitAfterLocation = true;
            return;
        }

        try {
            campName = ((EditText)findViewById(R.id.campNameInput)).getText().toString();
            String myEMail = ((EditText)findViewById(R.id.myEmailInput)).getText().toString();
            String street = ((EditText)findViewById(R.id.streetInput)).getText().toString();
            String zip = ((EditText)findViewById(R.id.zipInput)).getText().toString();
            String city = ((EditText)findViewById(R.id.cityInput)).getText().toString();
            // Only the main phone input is read, since phoneViewIds is not filled for a new camp.
            String phone = ((EditText)findViewById(R.id.phoneInput)).getText().toString();
            String url = ((EditText)findViewById(R.id.urlInput)).getText().toString();
            String email = ((EditText)findViewById(R.id.emailInput)).getText().toString();
            String cabins = ((EditText)findViewById(R.id.cabinsInput)).getText().toString();
            String rooms = ((EditText)findViewById(R.id.roomsInput)).getText().toString();
            String caravanRental = ((EditText)findViewById(R.id.caravanRentalInput)).getText().toString();
            int openFromDay = ((Spinner)findViewById(R.id.openFromDaySpinner)).getSelectedItemPosition();
            int openFromMonth = ((Spinner)findViewById(R.id.openFromMonthSpinner)).getSelectedItemPosition();
            int openToDay = ((Spinner)findViewById(R.id.openToDaySpinner)).getSelectedItemPosition();
            int openToMonth = ((Spinner)findViewById(R.id.openToMonthSpinner)).getSelectedItemPosition();

            if (campName != null && campName.length() > 0) {
                campJson.put("name", campName);
            }
            PlaceType campType = campTypesByIndex.get(((Spinner)findViewById(R.id.campTypeSpinner)).getSelectedItemPosition());
            if (campType != null) {
                campJson.put("camp_type", campType.getId());
            }
            if (street != null && street.length() > 0) {
                campJson.put("street", street);
            }
            if (city != null && city.length() > 0) {
                campJson.put("city", city);
            }
            if (zip != null && zip.length() > 0) {
                campJson.put("zip", zip);
            }
            if (phone != null && phone.length() > 0) {
                campJson.put("phone", phone);
            }
            if (url != null && url.length() > 0) {
                campJson.put("url", url);
            }
            if (email != null && email.length() > 0) {
                campJson.put("email", email);
            }
            if (cabins != null && cabins.length() > 0) {
                campJson.put("cabin_number", cabins);
            }
            if (rooms != null && rooms.length() > 0) {
                campJson.put("room_number", rooms);
            }
            if (caravanRental != null && caravanRental.length() > 0) {
                campJson.put("caravan_rental_number", caravanRental);
            }

            RadioButton tentAllowedYes = findViewById(R.id.tentAllowedYes);
            RadioButton tentAllowedNo = findViewById(R.id.tentAllowedNo);
            if (tentAllowedYes.isChecked()) {
                campJson.put("tent_pitches", "1");
            }
            else if (tentAllowedNo.isChecked()) {
                campJson.put("tent_pitches", "0");
            }

            RadioButton mobileHomesAllowedYes = findViewById(R.id.mobileHomesAllowedYes);
            RadioButton mobileHomesAllowedNo = findViewById(R.id.mobileHomesAllowedNo);
            if (mobileHomesAllowedYes.isChecked()) {
                campJson.put("campervan_pitches", "1");
            }
            else if (mobileHomesAllowedNo.isChecked()) {
                campJson.put("campervan_pitches", "0");
            }

            RadioButton caravanAllowedYes = findViewById(R.id.caravanAllowedYes);
            RadioButton caravanAllowedNo = findViewById(R.id.caravanAllowedNo);
            if (caravanAllowedYes.isChecked()) {
                campJson.put("caravan_pitches", "1");
            }
            else if (caravanAllowedNo.isChecked()) {
                campJson.put("caravan_pitches", "0");
            }

            RadioButton glampingYes = findViewById(R.id.glampingYes);
            RadioButton glampingNo = findViewById(R.id.glampingNo);
            if (glampingYes.isChecked()) {
                campJson.put("glamping_rental", "1");
            }
            else if (glampingNo.isChecked()) {
                campJson.put("glamping_rental", "0");
            }

            RadioButton holidayHomesYes = findViewById(R.id.holidayHomesYes);
            RadioButton holidayHomesNo = findViewById(R.id.holidayHomesNo);
            if (holidayHomesYes.isChecked()) {
                campJson.put("holiday_home_rental", "1");
            }
            else if (holidayHomesNo.isChecked()) {
                campJson.put("holiday_home_rental", "0");
            }

            if (openFromDay > 0 && openFromDay < 32) {
                campJson.put("open_from_day", openFromDay);
            }
            if (openFromMonth > 0 && openFromMonth < 13) {
                campJson.put("open_from_month", openFromMonth);
            }
            if (openToDay > 0 && openToDay < 32) {
                campJson.put("open_to_day", openToDay);
            }
            if (openToMonth > 0 && openToMonth < 13) {
                campJson.put("open_to_month", openToMonth);
            }

            Map<AmenityType, Boolean> answers = readFacilityAnswers();
            // Facility keys get a "facility_" prefix here. Unanswered facilities are absent from
            // the map and are not sent.
            for (AmenityType facility : answers.keySet()) {
                if (answers.get(facility)) {
                    campJson.put("facility_" + facility.getCode(), "1");
                }
                else {
                    campJson.put("facility_" + facility.getCode(), "0");
                }
            }

            // Besides a picked point, this view can hold the device location written by
            // updateUserLocation or the draft position from showSavedValues.
            String position = ((TextView)findViewById(R.id.positionPickerOutput)).getText().toString();
            if (position != null && position.length() > 0) {

                LOG.debug("sendNewCamp() position %s",position);

                String[] positionParts = position.split("\n");
                if (positionParts.length == 2) {
                    campJson.put("lat", positionParts[0]);
                    campJson.put("lon", positionParts[1]);
                }
            }

            // A typed address wins over the member id and is remembered for the next form.
            // Otherwise a logged-in member is identified by id and any remembered address is
            // removed. With neither, no sender field is added.
            if (myEMail != null && myEMail.length() > 0) {
                Preferences.setGenericSetting(me, "user_email", myEMail);
                campJson.put("sender_email", myEMail);
            }
            else if (memberId != null) {
                Preferences.removeSetting(me, "user_email");
                campJson.put("member_id", memberId);
            }

            SendExternalRecordTask task = new SendExternalRecordTask(me, campJson, me);
            task.execute();
        }
        catch (JSONException ex) {
            // A failed put keeps the input as a draft, and the task is not started.
            if (this.campId == -1) {
                saveAddCampValues();
            }
            LOG.error("add camp failed", ex);
        }
    }

    /**
     * Checks the yes or no radio of each facility line according to the map. A null map leaves
     * everything unchanged, and facilities without a value or without a line are skipped.
     */
    private void fillFacilityAnswers(Map<AmenityType, Boolean> facilities) {
        if (facilities == null) {
            return;
        }
        for (AmenityType amenity : AmenityType.values()) {
            Boolean currentValue = facilities.get(amenity);
            if (currentValue != null) {
                Integer viewId = facilityViewIds.get(amenity);
                if (viewId != null) {
                    View view = findViewById(viewId);
                    if (currentValue) {
                        RadioButton yes = view.findViewById(R.id.facilityRadioYes);
                        yes.setChecked(true);
                    }
                    else {
                        RadioButton no = view.findViewById(R.id.facilityRadioNo);
                        no.setChecked(true);
                    }
                }
            }
        }
    }

    /**
     * Stores the current new-camp input as a model Camp under "add_camp_values". Each radio pair
     * becomes TRUE, FALSE, or null when neither is checked, and spinners are stored as positions.
     * The position text is split into lat and lon, both staying null unless it has exactly two
     * lines. Called from onStop, from onResult on failure, and after a JSON error in sendNewCamp.
     */
    private void saveAddCampValues() {
        Boolean tentAllowed = null;
        RadioButton tentAllowedYes = findViewById(R.id.tentAllowedYes);
        RadioButton tentAllowedNo = findViewById(R.id.tentAllowedNo);
        if (tentAllowedYes.isChecked()) {
            tentAllowed = Boolean.TRUE;
        }
        else if (tentAllowedNo.isChecked()) {
            tentAllowed = Boolean.FALSE;
        }

        Boolean mobileHomesAllowed = null;
        RadioButton mobileHomesAllowedYes = findViewById(R.id.mobileHomesAllowedYes);
        RadioButton mobileHomesAllowedNo = findViewById(R.id.mobileHomesAllowedNo);
        if (mobileHomesAllowedYes.isChecked()) {
            mobileHomesAllowed = Boolean.TRUE;
        }
        else if (mobileHomesAllowedNo.isChecked()) {
            mobileHomesAllowed = Boolean.FALSE;
        }

        Boolean caravanAllowed = null;
        RadioButton caravanAllowedYes = findViewById(R.id.caravanAllowedYes);
        RadioButton caravanAllowedNo = findViewById(R.id.caravanAllowedNo);
        if (caravanAllowedYes.isChecked()) {
            caravanAllowed = Boolean.TRUE;
        }
        else if (caravanAllowedNo.isChecked()) {
            caravanAllowed = Boolean.FALSE;
        }

        Boolean glampingAllowed = null;
        RadioButton glampingYes = findViewById(R.id.glampingYes);
        RadioButton glampingNo = findViewById(R.id.glampingNo);
        if (glampingYes.isChecked()) {
            glampingAllowed = Boolean.TRUE;
        }
        else if (glampingNo.isChecked()) {
            glampingAllowed = Boolean.FALSE;
        }

        Boolean holidayHomesAllowed = null;
        RadioButton holidayHomesYes = findViewById(R.id.holidayHomesYes);
        RadioButton holidayHomesNo = findViewById(R.id.holidayHomesNo);
        if (holidayHomesYes.isChecked()) {
            holidayHomesAllowed = Boolean.TRUE;
        }
        else if (holidayHomesNo.isChecked()) {
            holidayHomesAllowed = Boolean.FALSE;
        }

        String lat = null, lon = null;
        String position = ((TextView)findViewById(R.id.positionPickerOutput)).getText().toString();
        if (position != null && position.length() > 0) {
            String[] positionParts = position.split("\n");
            if (positionParts.length == 2) {
                lat = positionParts[0];
                lon = positionParts[1];
            }
        }


        // Arguments are positional, and showSavedValues reads them back through getters with other
        // names, so both places must change together.
        de.calvavio.norcamps.model.Camp campVO = new de.calvavio.norcamps.model.Camp(((EditText)findViewById(R.id.campNameInput)).getText().toString(),
                campTypesByIndex.get(((Spinner)findViewById(R.id.campTypeSpinner)).getSelectedItemPosition()),
                ((EditText)findViewById(R.id.phoneInput)).getText().toString(),
                ((EditText)findViewById(R.id.urlInput)).getText().toString(),
                ((EditText)findViewById(R.id.emailInput)).getText().toString(),
                ((EditText)findViewById(R.id.streetInput)).getText().toString(),
                ((EditText)findViewById(R.id.zipInput)).getText().toString(),
                ((EditText)findViewById(R.id.cityInput)).getText().toString(),
                ((EditText)findViewById(R.id.cabinsInput)).getText().toString(),
                ((EditText)findViewById(R.id.roomsInput)).getText().toString(),
                ((EditText)findViewById(R.id.caravanRentalInput)).getText().toString(),
                glampingAllowed,
                holidayHomesAllowed,
                tentAllowed,
                mobileHomesAllowed,
                caravanAllowed,
                ((Spinner)findViewById(R.id.openFromDaySpinner)).getSelectedItemPosition(),
                ((Spinner)findViewById(R.id.openFromMonthSpinner)).getSelectedItemPosition(),
                ((Spinner)findViewById(R.id.openToDaySpinner)).getSelectedItemPosition(),
                ((Spinner)findViewById(R.id.openToMonthSpinner)).getSelectedItemPosition(),
                ((EditText)findViewById(R.id.myEmailInput)).getText().toString(),
                lat,
                lon,
                readFacilityAnswers());

        Preferences.setGenericSetting(this, "add_camp_values", campVO);
    }

    /**
     * Outcome of sending a new camp. 0 keeps the input as a draft. 1 (sent) and 2 (queued) set
     * dataSent so that onStop deletes the draft, then close the screen once the dialog is
     * confirmed. Other values do nothing.
     */
    @Override
    public void onResult(int result) {
        if (result == 0 && campId == -1) {
            saveAddCampValues();
        }
        else if (result == 1) {
            dataSent = true;
            final CampDataActivity me = this;
            DialogHelper.showConfirm(me, getString(R.string.new_camp_request_sent), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    me.finish();
                }
            });
        }
        else if (result == 2) {
            dataSent = true;
            final CampDataActivity me = this;
            DialogHelper.showConfirm(me, getString(R.string.data_request_queued),  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                        me.finish();
                    }
                });
        }

    }

    /**
     * Fills the form from the loaded camp, stores the camp for the comparison in sendDataReport,
     * and rebinds the position button to its coordinates. Spinner selections and facility radios
     * rely on the adapters and lines set up in onCreate.
     */
    @Override
    public void onDetailsLoaded(Camp camp) {
        loadedCamp = camp;
        setPositionButtonListener(camp, null);

        if (camp.getName() != null && camp.getName().length() > 0) {
            EditText name = findViewById(R.id.campNameInput);
            name.setText(camp.getName());
        }
        if (camp.getCampType() != null) {
            Integer campTypeIndex = campTypeIndices.get(camp.getCampType());
            if (campTypeIndex != null) {
                Spinner campTypeSpinner = findViewById(R.id.campTypeSpinner);
                campTypeSpinner.setSelection(campTypeIndex);
            }
        }
        else {
            Spinner campTypeSpinner = findViewById(R.id.campTypeSpinner);
            // A camp without a type selects the trailing "unknown" entry, whose position equals
            // the number of known types.
            campTypeSpinner.setSelection(campTypesByIndex.size());
        }

        boolean firstPhoneNumber = true;
        // The main phone input is the first id. Each further loaded number gets its own inflated
        // input.
        phoneViewIds.add(R.id.phoneInput);
        if (camp.getPhoneNumbers() != null && camp.getPhoneNumbers().size() > 0) {
            LinearLayout layout = findViewById(R.id.phoneLayout);
            final LayoutInflater inflater = (LayoutInflater) this.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            for (String phone : camp.getPhoneNumbers()) {
                String phoneLocalFormat = PhoneNumbers.toLocalFormat(phone, camp.getCountry());
                if (firstPhoneNumber) {
                    EditText input = findViewById(R.id.phoneInput);
                    input.setText(phoneLocalFormat);
                    firstPhoneNumber = false;
                }
                else {
                    TextView phoneProto = (TextView) inflater.inflate(R.layout.camp_data_phone, null);
                    int viewId = View.generateViewId();
                    phoneProto.setId(viewId);
                    phoneViewIds.add(viewId);
                    phoneProto.setLayoutParams(layoutParams);
                    phoneProto.setText(phoneLocalFormat);
                    layout.addView(phoneProto);
                }
            }

            // One extra empty input follows the loaded numbers so the user can add one. A camp
            // without numbers gets only the main input.
            TextView phonePrototype = (TextView)inflater.inflate(R.layout.camp_data_phone, null);
            int viewId = View.generateViewId();
            phonePrototype.setId(viewId);
            phoneViewIds.add(viewId);
            phonePrototype.setLayoutParams(layoutParams);
            layout.addView(phonePrototype);
        }
        // Overwrites the local-format text that the loop above set for the first number.
        if (camp.getPhoneNumbers() != null && camp.getPhoneNumbers().size() > 0) {
            String phone = camp.getPhoneNumbers().get(0);
            // numbers without "0" or "+" prefix are shown in international format
            if (!phone.startsWith("0") && !phone.startsWith("+")) {
                // sendDataReport strips this area code again before comparing with the loaded
                // numbers.
                phone = PhoneNumbers.addAreaCode(phone, camp.getCountry());
            }
            EditText input = findViewById(R.id.phoneInput);
            input.setText(phone);
        }

        if (camp.getUrl() != null && camp.getUrl().length() > 0) {
            EditText input = findViewById(R.id.urlInput);
            input.setText(camp.getUrl());
        }
        if (camp.getEmail() != null && camp.getEmail().length() > 0) {
            EditText input = findViewById(R.id.emailInput);
            input.setText(camp.getEmail());
        }
        if (camp.getStreet() != null && camp.getStreet().length() > 0) {
            EditText input = findViewById(R.id.streetInput);
            input.setText(camp.getStreet());
        }
        if (camp.getZip() != null && camp.getZip().length() > 0) {
            EditText input = findViewById(R.id.zipInput);
            input.setText(camp.getZip());
        }
        if (camp.getCity() != null && camp.getCity().length() > 0) {
            EditText input = findViewById(R.id.cityInput);
            input.setText(camp.getCity());
        }

        // Counts are shown as decimal text, which sendDataReport compares against String.valueOf
        // of the same values.
        if (camp.getCabinNumber() != null) {
            EditText input = findViewById(R.id.cabinsInput);
            input.setText(String.valueOf(camp.getCabinNumber()));
        }
        if (camp.getRoomNumber() != null) {
            EditText input = findViewById(R.id.roomsInput);
            input.setText(String.valueOf(camp.getRoomNumber()));
        }
        if (camp.getCaravanRentalNumber() != null) {
            EditText input = findViewById(R.id.caravanRentalInput);
            input.setText(String.valueOf(camp.getCaravanRentalNumber()));
        }

        // Only 1 and 0 check a radio. Any other stored value leaves both unchecked, and
        // sendDataReport then treats any choice as a change.
        if (camp.getTentPitches() != null) {
            if (camp.getTentPitches() == 1) {
                RadioButton yes = findViewById(R.id.tentAllowedYes);
                yes.setChecked(true);
            }
            else if (camp.getTentPitches() == 0) {
                RadioButton no = findViewById(R.id.tentAllowedNo);
                no.setChecked(true);
            }
        }
        if (camp.getCampervanPitches() != null) {
            if (camp.getCampervanPitches() == 1) {
                RadioButton yes = findViewById(R.id.mobileHomesAllowedYes);
                yes.setChecked(true);
            }
            else if (camp.getCampervanPitches() == 0) {
                RadioButton no = findViewById(R.id.mobileHomesAllowedNo);
                no.setChecked(true);
            }
        }
        if (camp.getCaravanPitches() != null) {
            if (camp.getCaravanPitches() == 1) {
                RadioButton yes = findViewById(R.id.caravanAllowedYes);
                yes.setChecked(true);
            }
            else if (camp.getCaravanPitches() == 0) {
                RadioButton no = findViewById(R.id.caravanAllowedNo);
                no.setChecked(true);
            }
        }
        if (camp.getGlampingRental() != null) {
            if (camp.getGlampingRental() == 1) {
                RadioButton yes = findViewById(R.id.glampingYes);
                yes.setChecked(true);
            }
            else if (camp.getGlampingRental() == 0) {
                RadioButton no = findViewById(R.id.glampingNo);
                no.setChecked(true);
            }
        }
        if (camp.getHolidayHomeRental() != null) {
            if (camp.getHolidayHomeRental() == 1) {
                RadioButton yes = findViewById(R.id.holidayHomesYes);
                yes.setChecked(true);
            }
            else if (camp.getHolidayHomeRental() == 0) {
                RadioButton no = findViewById(R.id.holidayHomesNo);
                no.setChecked(true);
            }
        }

        if (camp.getOpenFromDay() != null && camp.getOpenFromDay() > 0) {
            Spinner openSpinner = findViewById(R.id.openFromDaySpinner);
            openSpinner.setSelection(camp.getOpenFromDay());
        }
        if (camp.getOpenFromMonth() != null && camp.getOpenFromMonth() > 0) {
            Spinner openSpinner = findViewById(R.id.openFromMonthSpinner);
            openSpinner.setSelection(camp.getOpenFromMonth());
        }
        if (camp.getOpenToDay() != null && camp.getOpenToDay() > 0) {
            Spinner openSpinner = findViewById(R.id.openToDaySpinner);
            openSpinner.setSelection(camp.getOpenToDay());
        }
        if (camp.getOpenToMonth() != null && camp.getOpenToMonth() > 0) {
            Spinner openSpinner = findViewById(R.id.openToMonthSpinner);
            openSpinner.setSelection(camp.getOpenToMonth());
        }
        ((TextView)findViewById(R.id.positionPickerOutput)).setText(camp.getLat() + "\n" + camp.getLon());
        // The position is written and shown for every loaded camp. It overwrites a device location
        // written earlier, and once visible it stops updateUserLocation from filling it.
        findViewById(R.id.positionPickerOutput).setVisibility(View.VISIBLE);

        fillFacilityAnswers(camp.getFacilities());
    }

    /**
     * Asks the fused location provider for the last known location when Google Play services are
     * available; otherwise it does nothing. The result arrives asynchronously and updates
     * userLocation. It fills the position output only while that output is still hidden, so a
     * picked, loaded or restored position is not replaced.
     */
    public void updateUserLocation() {
        // Verfügbarkeit von Google Playservices prüfen
        int googlePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (googlePlayServicesAvailable == ConnectionResult.SUCCESS) {
            // Location callback erstellen
            FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
            fusedLocationProviderClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            userLocation = location;
                            LOG.debug("updateUserLocation() userLocation found %s", userLocation);
                            TextView locationOutput = findViewById(R.id.positionPickerOutput);
                            // getLastLocation can yield null when no location is known. In that
                            // case only the null is stored and the output stays hidden.
                            if (locationOutput.getVisibility() == View.GONE && userLocation != null) {
                                LOG.debug("updateUserLocation() using user location for camp location %s", userLocation);
                                locationOutput.setText(userLocation.getLatitude() + "\n" + userLocation.getLongitude());
                                locationOutput.setVisibility(View.VISIBLE);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                // Failures are ignored, so userLocation keeps its previous value and
                // startLocationPicker falls back to other start points.
                @Override
                public void onFailure(Exception e) {
                    // Error callback
                }

            });
        }
    }

    /**
     * Outcome of a change report. 0 closes the screen at once, while 1 (sent) and 2 (queued) show
     * a confirmation first and close when it is dismissed. dataSent is left alone because onStop
     * saves no draft for existing camps.
     */
    @Override
    public void onReportSent(int result) {
        if (result == 0) {
            finish();
        }
        else if (result == 1) {
            final CampDataActivity me = this;
            DialogHelper.showConfirm(me, getString(R.string.user_report_sent), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    me.finish();
                }
            });
        }
        else if (result == 2) {
            final CampDataActivity me = this;
            DialogHelper.showConfirm(me, getString(R.string.data_request_queued), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    me.finish();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LOG.info("onActivityResult() requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // A location was picked, display it to the user.
            if (data.hasExtra("lat") && data.hasExtra("lon")) {
                TextView dest = findViewById(R.id.positionPickerOutput);
                // Shown as "lat\nlon", the form that every send method splits. chosenLocation
                // keeps the same point as the start for the next picker call.
                dest.setText(data.getExtras().getDouble("lat") + "\n" + data.getExtras().getDouble("lon"));
                dest.setVisibility(View.VISIBLE);
                chosenLocation = new GeoPoint(Double.valueOf(data.getExtras().getDouble("lat")),Double.valueOf(data.getExtras().getDouble("lon")));
                // Drops the captured camp or draft. chosenLocation, which startLocationPicker
                // checks first, now decides the start point.
                setPositionButtonListener(null,null);

                awaitingLocation =false;
                // Resumes the send that was paused to pick a position. awaitingLocation is already
                // false, so this time it goes through.
                if(submitAfterLocation) sendNewCamp();
            }
        } else {
            // A cancelled picker during submit stops further forced picks, so the next press on
            // send submits with whatever is shown. Without a pending submit, the flag stays
            // unchanged.
            if (submitAfterLocation) awaitingLocation = false;
        }
    }

    /**
     * Builds the form and then chooses the mode: with an id it starts loading the camp, otherwise
     * it restores the saved draft. The facility lines and spinner adapters are set up before
     * showSavedValues runs, because it selects positions and checks facility radios. Finally it
     * requests the device location, or asks for both location permissions with code 125.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_add_camp);

        Intent parentIntent = getIntent();
        Bundle extras = parentIntent.getExtras();
        if (extras != null) {
            if (extras.containsKey("id")) {
                campId = extras.getInt("id");
            }
        }

        final CampDataActivity me = this;
        addFacilityLines();

        if (this.campId != -1) {
            findViewById(R.id.introText).setVisibility(View.GONE);
            findViewById(R.id.introLine).setVisibility(View.GONE);
            // extras is non-null here, because campId only leaves -1 when it is read from extras.
            // This local name shadows the field.
            String campName = extras.getString("name");
            if (campName != null) {
                DialogHelper.setupToolbarTitle(getSupportActionBar(), getLayoutInflater(), campName, getResources());
            }
            // Loads in the background, and onDetailsLoaded fills the form. awaitingLocation is
            // cleared just below because an existing camp already has a position, so sending never
            // forces the picker.
            CampDetailsLoadTask task = new CampDetailsLoadTask(me, me);
            task.execute(campId);

            // Position nachträglich änderbar
            awaitingLocation = false;
        }
        else {
            DialogHelper.setupToolbarTitle(getSupportActionBar(), getLayoutInflater(), getString(R.string.activity_title_add_camp), getResources());
        }

        setPositionButtonListener(null,null);

        PlaceType[] campTypes = PlaceType.values();
        // Has one slot more than there are types, for the trailing "unknown" entry that has no
        // PlaceType mapping.
        String[] campTypeValues = new String[campTypes.length + 1];
        for (int i = 0; i < campTypes.length; i++) {
            campTypesByIndex.put(i, campTypes[i]);
            campTypeIndices.put(campTypes[i], i);
            try {
                int campTypeId = getResources().getIdentifier("camp_type_" + campTypes[i].getCode(), "string", getPackageName());
                campTypeValues[i] = getString(campTypeId);
            }
            catch (Exception ex) {
                LOG.error("onCreate() unknown camp type " + campTypes[i], ex);
                // A missing label falls back to the raw type code, so the spinner keeps one entry
                // per type and its positions stay aligned with campTypesByIndex.
                campTypeValues[i] = campTypes[i].getCode();
            }
        }
        campTypeValues[campTypeValues.length-1] = getString(R.string.unknown);
        Spinner spinner = findViewById(R.id.campTypeSpinner);
        ArrayAdapter<String> campTypeAdapter = new ArrayAdapter<String>(this, R.layout.nc_spinner_layout, campTypeValues);
        campTypeAdapter.setDropDownViewResource(R.layout.nc_spinner_dropdown_layout);
        spinner.setAdapter(campTypeAdapter);

        Button sendButton = findViewById(R.id.sendRatingButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            /** Called when the user clicks the send button */
            public void onClick(View view) {
                me.onSendButtonClick(view);
            }
        });

        // These positions are read elsewhere as day and month numbers, with 0 meaning no value.
        Spinner openFromDaySpinner = findViewById(R.id.openFromDaySpinner);
        openFromDaySpinner.setAdapter(DialogHelper.createDayAdapter(this));

        Spinner openFromMonthSpinner = findViewById(R.id.openFromMonthSpinner);
        openFromMonthSpinner.setAdapter(DialogHelper.createMonthAdapter(this, true));

        Spinner openToDaySpinner = findViewById(R.id.openToDaySpinner);
        openToDaySpinner.setAdapter(DialogHelper.createDayAdapter(this));

        Spinner openToMonthSpinner = findViewById(R.id.openToMonthSpinner);
        openToMonthSpinner.setAdapter(DialogHelper.createMonthAdapter(this, true));

        DialogHelper.linkSpinners(openFromDaySpinner, openFromMonthSpinner, null);
        DialogHelper.linkSpinners(openToDaySpinner, openToMonthSpinner, null);

        // load saved values to start dialog with the saved state
        if (campId == -1) {
            // Restores a draft saved by saveAddCampValues. It runs after the adapters are set, so
            // the spinner selections take effect.
            de.calvavio.norcamps.model.Camp campVO = Preferences.getGenericSetting(this, "add_camp_values", de.calvavio.norcamps.model.Camp.class, null);
            if (campVO != null) {
                showSavedValues(campVO);
            }
        }

        // A logged-in member hides the own e-mail field; otherwise a remembered address is
        // prefilled.
        memberId = Preferences.getGenericSetting(this, "member_id", Integer.class, null);
        if (memberId != null) {
            // member is logged in, hide e-mail field
            View myEmailInput = findViewById(R.id.myEmailInput);
            myEmailInput.setVisibility(View.GONE);
        }
        else {
            String email = Preferences.getGenericSetting(this, "user_email", String.class, null);
            if (email != null) {
                EditText emailInput = findViewById(R.id.myEmailInput);
                emailInput.setText(email);
            }
        }

        // Prüfung ob eigene Position gefunden
        // Permissions for this feature
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Nutzer erlaubt Nutzung, Nutzerposition berechnen
            updateUserLocation();
        } else {
            // Nutzer hat nicht erlaubt, Berechtigungen anfragen
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    125);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up button closes the screen, and onStop then saves or drops the draft.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Answers the location permission request that onCreate makes with code 125. The device
     * location is read only when every requested permission was granted. A denial leaves
     * userLocation null, so the picker gets no device start point.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 125: {
                // If request is cancelled, the result arrays are empty.
                if (permissions.length > 0 && PermissionUtils.allGranted(grantResults)) {
                    updateUserLocation();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Keeps the new-camp draft in step with what happened. After a successful or queued send the
     * draft is removed; otherwise the current input is saved so that opening the form later
     * restores it. Edits to an existing camp are never saved.
     */
    @Override
    public void onStop() {
        super.onStop();
        // remove saved values after they were sent
        if (dataSent) {
            Preferences.removeSetting(this, "add_camp_values");
        }
        // save values if they have not been sent
        else if (campId == -1) {
            saveAddCampValues();
        }
    }
}
