package de.calvavio.norcamps.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.dialogs2.DialogButtonStyler;

/**
 * Prompts the user if a camp shall be removed from the watchlist.
 */
public class WatchlistRemoveDialog extends DialogFragment {
    /**
     * Both values stay -1 until they are read from the arguments when the dialog is created.
     */
    int listPosition = -1;
    int campId = -1;
    WatchlistRemoveDialog.RemoveListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_watchlist_remove, null);
        // The arguments must hold the name, position and id keys; without an arguments bundle this
        // throws.
        String campName = getArguments().getString("arg_camp_name");
        listPosition = getArguments().getInt("arg_list_pos");
        campId = getArguments().getInt("arg_camp_id");

        TextView dialogText = view.findViewById(R.id.dialogText);
        dialogText.setText(getString(R.string.remove_from_watchlist_question, campName));

        builder.setView(view)
                .setPositiveButton(R.string.button_remove, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Passes back the position and id it was created with, so the activity can
                        // update the row and the camp.
                        listener.onRemove(listPosition, campId);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog dialog = builder.create();
        // Widens the dialog to the full screen width while the height follows the content; the
        // window decor is made first, as making it later resets a floating dialog's layout.
        dialog.create();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setOnShowListener(new DialogButtonStyler(dialog.getContext(), null));
        dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_color);
        return dialog;
    }

    /**
     * Keeps the hosting activity as the listener for the remove callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity has to implement RemoveListener; otherwise attaching fails with a
            // ClassCastException.
            listener = (RemoveListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PhoneActionListener");
        }
    }

    public interface RemoveListener {
        public void onRemove(int listPosition, int campId);
    }
}
