/*
 * Shows a dialog for entering or editing one price of a target: a type spinner, from and to amount
 * fields, and up to three spinners for options included in the price. configure must run first,
 * because onCreateDialog reads the stored price, target, country code, locale and activity; a
 * dialog recreated without it closes.
 * onCreateDialog builds the views and fills priceAliases. Picking a type calls
 * updateInclusiveSpinners, which rebuilds the option spinners and inclusiveAliases. The send click
 * runs submitPrice, which turns the view state into a Price inside a DataReport and hands it to
 * DataReportSendTask. The task's result comes back through onReportSent.
 */
package de.calvavio.norcamps.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.adapters.IconSpinnerAdapter;
import de.calvavio.norcamps.api.camp.DataReport;
import de.calvavio.norcamps.api.camp.Price;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.r0.AccommodationType;
import de.calvavio.norcamps.r0.PitchOption;
import de.calvavio.norcamps.tasks.camp.DataReportSendTask;
import de.calvavio.norcamps.dialogs2.DialogButtonStyler;
import de.calvavio.norcamps.util.CacheSettings;
import de.calvavio.norcamps.util.CountryData;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PriceEditDialog extends DialogFragment implements DataReportSendTask.DataReportCallback {

    /**
     * The fields up to locale are set only by configure and are read later in onCreateDialog,
     * submitPrice and the callbacks; nothing else fills them.
     */
    private Activity activity;
    private View dialogView;
    private Integer targetId;
    /**
     * Null means a new price: the type spinner stays enabled, no inclusive aliases are
     * preselected, and the Price is sent with a null id.
     */
    private Price existingPrice;
    private String countryCode;
    private Locale locale;

    // spinner position -> alias
    private Map<Integer, PitchOption> inclusiveAliases = Collections.emptyMap();
    /**
     * Keyed by the type spinner's position and filled in onCreateDialog; it stays empty until
     * then, so the selection listener skips its work before that point.
     */
    private Map<Integer, AccommodationType> priceAliases = Collections.emptyMap();


    /**
     * Fills the three inclusive spinners with the options allowed for the chosen type, each list
     * starting with "-" at position 0 for none, and preselects the source aliases in order. When
     * no options are allowed, it resets the spinners to 0 and hides them with their label.
     * Example: three allowed options give a four-entry list with the options at positions 1, 2 and
     * 3.
     */
    private void updateInclusiveSpinners(AccommodationType option, List<PitchOption> priceInclusiveAliasesFromSource) {
        PitchOption[] aliases = AccommodationType.allowedPitchOptions.get(option);
        Spinner spinner1 = dialogView.findViewById(R.id.inclsuiveSpinner1);
        Spinner spinner2 = dialogView.findViewById(R.id.inclsuiveSpinner2);
        Spinner spinner3 = dialogView.findViewById(R.id.inclsuiveSpinner3);
        View spinnerLayout = dialogView.findViewById(R.id.inclusiveSpinners);
        View label = dialogView.findViewById(R.id.inclusiveLabel);
        // Records each allowed option's spinner position so that source aliases can be matched to
        // a position; at the end it is inverted into inclusiveAliases.
        Map<PitchOption, Integer> priceInclusiveAliasPosition = new HashMap<>();

        if (aliases != null && aliases.length > 0) {
            String[] texts = new String[aliases.length+1];
            texts[0] = "-";

            int i = 0;
            for (PitchOption pitchAlias : aliases) {
                // The pre-increment makes the first option position 1, which leaves 0 for the "-"
                // entry and keeps texts[i] and the map in step.
                priceInclusiveAliasPosition.put(pitchAlias, ++i);
                try {
                    // Looks up a string named price_incl_ plus the option code. getIdentifier
                    // returns 0 when no such string exists, getString then throws, and the catch
                    // shows the raw code instead.
                    int resourceId = activity.getResources().getIdentifier("price_incl_" + pitchAlias.getCode(), "string", activity.getPackageName());
                    texts[i] = activity.getString(resourceId);
                } catch (Exception e) {
                    texts[i] = pitchAlias.getCode();
                    Log.e(this.getClass().getName(), "getView() could not get resource text for inclusive price alias " + pitchAlias.getCode(), e);
                }
            }
            // Each spinner gets its own adapter, all over the same texts array.
            ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(activity, R.layout.nc_spinner_layout, texts);
            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(activity, R.layout.nc_spinner_layout, texts);
            ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(activity, R.layout.nc_spinner_layout, texts);

            adapter1.setDropDownViewResource(R.layout.nc_spinner_dropdown_layout);
            adapter2.setDropDownViewResource(R.layout.nc_spinner_dropdown_layout);
            adapter3.setDropDownViewResource(R.layout.nc_spinner_dropdown_layout);

            spinner1.setAdapter(adapter1);
            spinner2.setAdapter(adapter2);
            spinner3.setAdapter(adapter3);
            spinnerLayout.setVisibility(View.VISIBLE);
            label.setVisibility(View.VISIBLE);
            Log.d(this.getClass().getName(), "getView() priceInclusiveAliasesFromSource=" + priceInclusiveAliasesFromSource + " priceInclusiveAliasPosition=" + priceInclusiveAliasPosition);

            // Source aliases are matched by their place in the list: the first goes to spinner1,
            // the second to spinner2 and the third to spinner3. Any beyond three are ignored, and
            // an alias not allowed for this type is skipped.
            if (priceInclusiveAliasesFromSource != null) {
                if (priceInclusiveAliasesFromSource.size() > 0) {
                    Integer selectedPos = priceInclusiveAliasPosition.get(priceInclusiveAliasesFromSource.get(0));
                    if (selectedPos != null) spinner1.setSelection(selectedPos);
                }
                if (priceInclusiveAliasesFromSource.size() > 1) {
                    Integer selectedPos = priceInclusiveAliasPosition.get(priceInclusiveAliasesFromSource.get(1));
                    if (selectedPos != null) spinner2.setSelection(selectedPos);
                }
                if (priceInclusiveAliasesFromSource.size() > 2) {
                    Integer selectedPos = priceInclusiveAliasPosition.get(priceInclusiveAliasesFromSource.get(2));
                    if (selectedPos != null) spinner3.setSelection(selectedPos);
                }
            } else {
                // With no source list, which is the case for a new price, every spinner starts at
                // "-".
                spinner1.setSelection(0);
                spinner2.setSelection(0);
                spinner3.setSelection(0);
            }
        } else {
            // Resets the spinners before hiding them so a hidden spinner holds no earlier choice.
            // With no positions recorded, inclusiveAliases is then built from an empty map.
            spinner1.setSelection(0);
            spinner2.setSelection(0);
            spinner3.setSelection(0);
            spinnerLayout.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
        }

        // Rebuilt on every type change, so submitPrice reads option positions that match the
        // spinner lists currently shown.
        this.inclusiveAliases = CacheSettings.invert(priceInclusiveAliasPosition);
    }


    /**
     * Reads the form, builds one Price and sends it. A NumberFormatException from either amount
     * shows an error instead, and nothing is sent.
     */
    private void submitPrice() {
        EditText fromPriceView = dialogView.findViewById(R.id.fromPriceEdit);
        EditText toPriceView = dialogView.findViewById(R.id.toPriceEdit);
        try {
            // An empty field becomes null. Otherwise a comma is swapped for a dot because
            // Double.valueOf only accepts a dot, so "12,50" gives 12.5. Text such as "1,2,3"
            // becomes "1.2.3" and throws.
            Double fromPrice = fromPriceView.getText().toString().length() > 0 ? Double.valueOf(fromPriceView.getText().toString().replace(",", ".")) : null;
            Double toPrice = toPriceView.getText().toString().length() > 0 ? Double.valueOf(toPriceView.getText().toString().replace(",", ".")) : null;
            // Every price is sent with a duration of 1.
            Integer duration = 1;

            Spinner spinnerAlias = dialogView.findViewById(R.id.priceAliasSpinner);
            AccommodationType priceAlias = priceAliases.get(spinnerAlias.getSelectedItemPosition());
            List<PitchOption> inclusiveAliases = new ArrayList<>();

            if (this.inclusiveAliases != null && this.inclusiveAliases.size() > 0) {
                Spinner spinnerInclAlias1 = dialogView.findViewById(R.id.inclsuiveSpinner1);
                Spinner spinnerInclAlias2 = dialogView.findViewById(R.id.inclsuiveSpinner2);
                Spinner spinnerInclAlias3 = dialogView.findViewById(R.id.inclsuiveSpinner3);

                // Position 0 is the "-" entry, so only real choices are added, in spinner order.
                // The same option picked in two spinners is added twice.
                if (spinnerInclAlias1.getSelectedItemPosition() > 0) {
                    inclusiveAliases.add(this.inclusiveAliases.get(spinnerInclAlias1.getSelectedItemPosition()));
                }
                if (spinnerInclAlias2.getSelectedItemPosition() > 0) {
                    inclusiveAliases.add(this.inclusiveAliases.get(spinnerInclAlias2.getSelectedItemPosition()));
                }
                if (spinnerInclAlias3.getSelectedItemPosition() > 0) {
                    inclusiveAliases.add(this.inclusiveAliases.get(spinnerInclAlias3.getSelectedItemPosition()));
                }
            }

            DataReport dataReport = new DataReport(targetId, null);
            // Carries the existing price's id; a new price gets null.
            Price price = new Price(
                existingPrice != null ? existingPrice.getPriceId() : null,
                priceAlias,
                inclusiveAliases,
                duration,
                fromPrice,
                toPrice,
                null
            );
            dataReport.addPriceVO(price);
            // The task reports back through onReportSent on this dialog.
            new DataReportSendTask(activity, this).execute(dataReport);

        } catch (NumberFormatException e) {
            // The confirm's listener does nothing.
            DialogHelper.showConfirm(activity, getString(R.string.could_not_parse_price), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) { }
            });
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated (rotation, process restore) without configure: there is nothing to edit, so
        // the dialog closes.
        if (activity == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        // Inflated on each dialog creation; every later findViewById, in this class's methods and
        // listeners, runs against this view.
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_price, null);

        // The separator comes from the default locale, not from the configured locale field. It is
        // the only non-digit the amount fields accept, so a minus sign cannot be typed.
        char separator = DecimalFormatSymbols.getInstance().getDecimalSeparator();

        EditText fromPriceView = dialogView.findViewById(R.id.fromPriceEdit);
        EditText toPriceView = dialogView.findViewById(R.id.toPriceEdit);

        fromPriceView.setKeyListener(DigitsKeyListener.getInstance("0123456789" + separator));
        toPriceView.setKeyListener(DigitsKeyListener.getInstance("0123456789" + separator));

        TextView currencyView = dialogView.findViewById(R.id.currency);
        // Shows the value stored under the "currency" property for countryCode.
        currencyView.setText(CountryData.getCountryProperty(countryCode, "currency"));

        Spinner spinner = dialogView.findViewById(R.id.priceAliasSpinner);

        // The labels, the position map below and the icon array must share one order, from RV at
        // index 0 to CHILD at index 9. Changing one without the others pairs labels and icons with
        // the wrong AccommodationType on send.
        String pitchTypes[] = new String[10];

        pitchTypes[0] = getResources().getString(R.string.price_rv);
        pitchTypes[1] = getResources().getString(R.string.price_caravan);
        pitchTypes[2] = getResources().getString(R.string.price_tent);
        pitchTypes[3] = getResources().getString(R.string.price_cabin);
        pitchTypes[4] = getResources().getString(R.string.price_room);
        pitchTypes[5] = getResources().getString(R.string.map_filter_glamping);
        pitchTypes[6] = getResources().getString(R.string.map_filter_holiday_homes);
        pitchTypes[7] = getResources().getString(R.string.price_electro);
        pitchTypes[8] = getResources().getString(R.string.price_adult);
        pitchTypes[9] = getResources().getString(R.string.price_child);

        final Map<AccommodationType, Integer> priceAliasPositions = new HashMap<AccommodationType, Integer>() {{
            put(AccommodationType.RV, 0);
            put(AccommodationType.CARAVAN, 1);
            put(AccommodationType.TENT, 2);
            put(AccommodationType.CABIN, 3);
            put(AccommodationType.ROOM, 4);
            put(AccommodationType.GLAMPING, 5);
            put(AccommodationType.HOLIDAY_HOME, 6);
            put(AccommodationType.ELECTRO, 7);
            put(AccommodationType.ADULT, 8);
            put(AccommodationType.CHILD, 9);
        }};
        priceAliases = CacheSettings.invert(priceAliasPositions);

        final IconSpinnerAdapter adapter = new IconSpinnerAdapter(activity,
                pitchTypes,
                new int[] {
                        R.drawable.ic_rv,
                        R.drawable.ic_caravan,
                        R.drawable.ic_tent,
                        R.drawable.ic_cabin,
                        R.drawable.ic_room,
                        R.drawable.ic_glamping,
                        R.drawable.ic_holiday_home,
                        R.drawable.ic_electro,
                        R.drawable.ic_adult,
                        R.drawable.ic_child
                });
        spinner.setAdapter(adapter);

        if (existingPrice != null) {
            // Shown without grouping, so submitPrice reads the unchanged text back as the same amount.
            NumberFormat priceFormat = NumberFormat.getInstance(locale);
            priceFormat.setGroupingUsed(false);
            fromPriceView.setText(priceFormat.format(existingPrice.getFromPrice()));
            // The to amount is shown only when it is set and exceeds the from amount, as the price
            // list shows a range.
            if (existingPrice.getToPrice() != null && existingPrice.getToPrice() > existingPrice.getFromPrice()) {
                toPriceView.setText(priceFormat.format(existingPrice.getToPrice()));
            }
            // An existing price keeps its type: the spinner is set to that type and disabled.
            spinner.setSelection(priceAliasPositions.get(existingPrice.getPriceAlias()));
            spinner.setEnabled(false);
        } else {
            spinner.setSelection(0);
            spinner.setEnabled(true);
        }

        // This listener is the only caller of updateInclusiveSpinners. It passes the existing
        // price's inclusive aliases so the stored choices are preselected, or null for a new
        // price.
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (priceAliases != null && priceAliases.size() > 0) {
                    AccommodationType pitchType = priceAliases.get(position);
                    if (pitchType != null) updateInclusiveSpinners(pitchType, existingPrice != null ? existingPrice.getInclusiveAliases() : null);
                    else Log.w(getClass().getName(), "alias spinner inverted item not found " + position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) { /* nothing */ }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The positive button has no listener of its own; the click listener handed to
        // DialogButtonStyler on show runs submitPrice.
        builder.setView(dialogView)
                .setPositiveButton(R.string.button_send, null)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_color);
        dialog.setOnShowListener(new DialogButtonStyler(dialog.getContext(),
            new View.OnClickListener() {
                @Override
                public void onClick(View v) { submitPrice(); }
            }
        ));
        return dialog;
    }


    @Override
    public void onReportSent(int success) {
        // Only codes 0, 1 and 2 are handled. With 0, dismiss runs at once; with 1 and 2 a message is
        // shown first and dismiss runs when it is confirmed. Any other value does nothing.
        if (success == 0) {
            dismiss();
        } else if (success == 1) {
            DialogHelper.showConfirm(activity, getString(R.string.user_report_sent), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) { dismiss(); }
            });
        } else if (success == 2) {
            DialogHelper.showConfirm(activity, getString(R.string.data_request_queued), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) { dismiss(); }
            });
        }
    }

    /**
     * Must be called before the dialog is created; the values are only stored here.
     */
    public void configure(Price price, Integer targetId, String countryCode, Locale locale, Activity activity) {
        this.existingPrice = price;
        this.targetId = targetId;
        this.countryCode = countryCode;
        this.locale = locale;
        this.activity = activity;
    }
}
