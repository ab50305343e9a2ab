/*
 * Presents a search field for map locations and reports the user's choice through a
 * LocationCallback. Typing feeds a SearchWatcher, which calls back into onResults with matching
 * MapRegion values that become the field's dropdown. Picking a suggestion hands that region
 * straight to the callback. The search button instead passes the dialog itself, so the callback
 * can read the raw text with getLocationQuery. onCreateDialog must run before onResults or getLocationQuery,
 * since both read the inflated view.
 */
package de.calvavio.norcamps.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.camp.MapRegion;
import de.calvavio.norcamps.gui.SearchAutoCompleteTextView;
import de.calvavio.norcamps.dialogs2.DialogButtonStyler;
import de.calvavio.norcamps.ui2.SearchWatcher;

public class LocationSearchDialog extends DialogFragment implements SearchWatcher.ResultsListener {

    private View view = null;
    /**
     * Receives every outcome: a picked region, a free-text search or a cancel.
     */
    private LocationCallback callback;
    private ArrayAdapter<MapRegion> adapter;
    private SearchAutoCompleteTextView searchView;


    public LocationSearchDialog(LocationCallback locationCallback, Activity activity) {
        this.callback = locationCallback;
    }

    /**
     * Builds a fresh adapter from each result array rather than updating the old one. The update
     * is skipped while the field reports that it is performing a completion, so the text change
     * caused by choosing an item does not replace the list the choice came from.
     */
    @Override
    public void onResults(MapRegion[] regions) {
        if ( ! searchView.isPerformingCompletion()) {
            adapter = new ArrayAdapter<MapRegion>(view.getContext(), R.layout.norcamp_dropdowm_item_1line, regions);
            adapter.notifyDataSetChanged();
            searchView.setAdapter(adapter);
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        view = inflater.inflate(R.layout.dialog_search_map_location, null);

        searchView = view.findViewById(R.id.intputMapLocation);
        searchView.setHintTextColor(getResources().getColor(R.color.input_hint_text_color));
        // The watcher gets this dialog as its results listener, which closes the loop back into
        // onResults.
        searchView.addTextChangedListener(new SearchWatcher(view.getContext(), this));
        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The region is read at the clicked position from the adapter backing the clicked
                // list, then handed to the callback before dismiss() is called.
                ArrayAdapter<MapRegion> adapter = (ArrayAdapter<MapRegion>) parent.getAdapter();
                MapRegion region = adapter.getItem(position);
                callback.onLocationPicked(region);
                dismiss();
            }
        });

        searchView.requestFocus();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(R.string.button_search, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Passing the dialog lets the callback pull the typed text through
                        // getLocationQuery when no suggestion was picked.
                        callback.onSearch(LocationSearchDialog.this);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        callback.onCancel(LocationSearchDialog.this);
                    }
                });
        AlertDialog dialog = builder.create();

        // make sure keyboard is shown
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // set dialog background
        dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_color);

        // set button style
        dialog.setOnShowListener(new DialogButtonStyler(dialog.getContext(), null));

        return dialog;
    }


    /**
     * Reads the same input as searchView by looking its id up in the inflated view; an empty field
     * yields an empty string.
     */
    public String getLocationQuery() {
        EditText query = view.findViewById(R.id.intputMapLocation);
        return query.getText().toString();
    }


    public interface LocationCallback {
        void onCancel(LocationSearchDialog dialog);
        void onLocationPicked(MapRegion region);
        void onSearch(LocationSearchDialog dialog);
    }


}
