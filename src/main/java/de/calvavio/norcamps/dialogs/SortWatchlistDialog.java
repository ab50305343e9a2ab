/*
 * Builds the sort dialog from a fixed list of field keys, where each key gives both the spinner
 * label, looked up as the string resource sort_by_<key>, and the value stored in the SortWatchlist
 * that is passed back. configure must run before the dialog is created, because onCreateDialog
 * reads the previous filter to preselect field and direction, and the buttons call the listener
 * without a null check. Apply sends a new SortWatchlist, clear sends null, and cancel sends
 * nothing.
 */
package de.calvavio.norcamps.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.model.SortWatchlist;
import de.calvavio.norcamps.dialogs2.DialogButtonStyler;

/**
 * Lets the user choose the field and the direction by which the watchlist is sorted.
 */
public class SortWatchlistDialog extends DialogFragment {
    /**
     * Order matters: the spinner position the user picks indexes straight into this array, so
     * labels and keys stay aligned only while both are built from it in the same order.
     */
    private String[] sortFields = new String[]{
            "name",
            "city",
            "country",
            "add_time",
            "lat",
            "lon"
    };
    private View view = null;
    private AlertDialog dialog = null;
    private SortWatchlistDialog.FilterListener listener;
    private SortWatchlist filter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        view = inflater.inflate(R.layout.dialog_sort_watchlist, null);

        Spinner fieldSpinner = view.findViewById(R.id.sortFieldSpinner);

        String sortFieldLabels[] = new String[sortFields.length];
        int selectedIndex = 0;
        for (int i = 0; i < sortFields.length; i++) {
            try {
                // For key "add_time" this resolves the string resource sort_by_add_time by name; a
                // missing resource gives id 0, which makes getString throw, and the catch then
                // shows the raw key as the label.
                sortFieldLabels[i] = getString(getResources().getIdentifier("sort_by_" + sortFields[i], "string", getActivity().getPackageName()));
            } catch (Exception e) {
                Log.e(this.getClass().getName(), "onCreate() unknown sort field " + sortFields[i], e);
                sortFieldLabels[i] = sortFields[i];
            }
            // If no key matches the previous order field, selectedIndex stays 0, which is the
            // first entry.
            if (filter != null && filter.getOrderField() != null) {
                if (filter.getOrderField().equals(sortFields[i])) {
                    selectedIndex = i;
                }
            }
        }


        ArrayAdapter<String> sortFieldAdapter = new ArrayAdapter<>(getActivity(), R.layout.nc_spinner_layout, sortFieldLabels);
        sortFieldAdapter.setDropDownViewResource(R.layout.nc_spinner_dropdown_layout);
        fieldSpinner.setAdapter(sortFieldAdapter);
        if (filter != null) {
            // Index 0 is skipped because a freshly filled spinner already shows its first item.
            if (selectedIndex > 0)
                fieldSpinner.setSelection(selectedIndex);
            // getDesc is a Boolean that may be null; null or false leaves the direction radio
            // buttons as the layout defines them.
            if (filter.getDesc() != null && filter.getDesc()) {
                ((RadioButton) view.findViewById(R.id.descending)).setChecked(true);
            }
        }

        builder.setView(view)
                .setPositiveButton(R.string.map_filter_button_apply, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Spinner fieldSpinner = view.findViewById(R.id.sortFieldSpinner);
                        // Maps the spinner position back to the key, so position 2 yields
                        // "country", not its translated label.
                        String fieldSelected = sortFields[fieldSpinner.getSelectedItemPosition()];
                        RadioButton descInput = view.findViewById(R.id.descending);
                        SortWatchlist filter = new SortWatchlist(fieldSelected, descInput.isChecked());
                        listener.onFilterChanged(filter);
                    }
                })
                .setNegativeButton(R.string.map_filter_button_clear, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Passes null instead of a SortWatchlist to signal that the sort order was
                        // cleared.
                        listener.onFilterChanged(null);
                    }
                })
                .setNeutralButton(R.string.map_filter_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Create the AlertDialog object and return it
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_color);
        dialog.setOnShowListener(new DialogButtonStyler(dialog.getContext(), null));


        return dialog;
    }

    public void configure(FilterListener listener, SortWatchlist previousFilter) {
        this.listener = listener;
        this.filter = previousFilter;
    }

    public interface FilterListener {
        void onFilterChanged(SortWatchlist filter);
    }
}
