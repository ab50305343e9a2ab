/*
 * A confirmation dialog offers either placing a call or adding a contact, chosen by the int
 * "arg_action" in the fragment's arguments. onAttach runs first and takes the host activity as the
 * listener. onCreateDialog then stores the action and, for a call, the number in fields, fills the
 * icon and text, and wires both buttons to that listener. Each callback passes the fragment
 * itself, so the host reads getAction() and getPhoneNumber() to decide what to do.
 */
package de.calvavio.norcamps.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.dialogs2.DialogButtonStyler;

/**
 * Dialog class used for confirmation when dialing a number or adding a contact
 */
public class PhoneActionDialog extends DialogFragment {
    /**
     * Set only in onAttach; a host that does not implement PhoneActionListener fails there instead
     * of at the first button click.
     */
    PhoneActionListener listener;
    public static final int ACTION_CALL = 0;
    /**
     * Compared against "arg_action"; any other value, such as 1, matches neither branch, so
     * buttonTextId stays -1.
     */
    public static final int ACTION_ADD = 2;

    /**
     * Stays -1 until onCreateDialog has read the arguments, so getAction() returns -1 before the
     * dialog is built.
     */
    private int action = -1;
    /**
     * Stays null for ACTION_ADD, and for ACTION_CALL when the arguments hold no
     * "arg_phone_number".
     */
    private String phoneNumber = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_detail_action, null);

        // get icon and instructions text
        ImageView iconView = view.findViewById(R.id.dialogIcon);
        TextView dialogText = view.findViewById(R.id.dialogText);

        // positive button text
        int buttonTextId = -1;

        // get action from arguments
        action = this.getArguments().getInt("arg_action");

        // build dialog content and buttons text based on action
        if (ACTION_CALL == this.action) {
            // With a null number the text view keeps its inflated text, but the phone icon and
            // call button are still set.
            phoneNumber = this.getArguments().getString("arg_phone_number");
            if (phoneNumber != null) {
                dialogText.setText(phoneNumber);
                dialogText.setTypeface(Typeface.DEFAULT_BOLD);
                // The dimension is applied with COMPLEX_UNIT_PX, so the value is taken as raw
                // pixels and not scaled a second time.
                dialogText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fsize_dialog_big));
            }
            iconView.setImageResource(R.drawable.icon_phone_big);
            buttonTextId = R.string.button_call;
        } else if (ACTION_ADD == this.action) {
            dialogText.setText(getString(R.string.add_to_addressbook_question));
            iconView.setImageResource(R.drawable.icon_add_contact_big);
            buttonTextId = R.string.button_add_contact;
        }


        builder.setView(view)
                .setPositiveButton(buttonTextId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Passing the fragment lets the host tell a call confirmation from an
                        // add-contact one by its stored action.
                        listener.onConfirm(PhoneActionDialog.this);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onCancel(PhoneActionDialog.this);
                    }
                });

        AlertDialog alertDialog = builder.create();
        // Makes the dialog span the full screen width while its height follows the content.
        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alertDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_color);
        alertDialog.setOnShowListener(new DialogButtonStyler(alertDialog.getContext(), null));

        return alertDialog;
    }

    public int getAction() {
        return action;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * interface allowing for custom listeners
     */
    public interface PhoneActionListener {
        void onConfirm(PhoneActionDialog dialog);

        void onCancel(PhoneActionDialog dialog);
    }


    // Override the Fragment.onAttach() method to instantiate the PhoneActionListener
    @Override
    public void onAttach(Activity activity) {
        // Called before the cast so the fragment is attached even when the cast fails.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the PhoneActionListener so we can send events to the host
            listener = (PhoneActionListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement PhoneActionListener");
        }
    }

}
