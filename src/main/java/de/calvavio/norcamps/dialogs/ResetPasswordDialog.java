/*
 * Shows a dialog with an email field, optionally prefilled, and when the send button is pressed
 * hands the entered address to a PasswordResetTask together with the dialog itself. setEmail
 * stores the address, onCreateDialog inflates the layout and copies the stored address into the
 * field, and sendResetEmail reads the field back on send. An empty field shows an error alert
 * instead of starting the task.
 */
package de.calvavio.norcamps.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.result.task.PasswordResetTask;
import de.calvavio.norcamps.dialogs2.DialogButtonStyler;

public class ResetPasswordDialog extends DialogFragment {
    /**
     * Inflated in onCreateDialog; sendResetEmail finds the email field through it, so sending can
     * only work after the dialog has been created.
     */
    private View dialogView = null;
    private AlertDialog dialog = null;
    private String email = null;

    private void sendResetEmail() {
        Context context = dialogView.getContext();
        String mail = ((EditText)dialogView.findViewById(R.id.emailInput)).getText().toString();
        // An empty field shows the missing-input alert; the reset dialog itself is already closing
        // by then, since buttons set through the builder dismiss the dialog after their listener
        // runs.
        if(mail != null && mail.length() > 0) {
            PasswordResetTask task = new PasswordResetTask(dialog);
            task.execute(mail);
        } else {
            DialogHelper.showTitledAlert(context, getString(R.string.error_missing_uncomplete_data), getString(R.string.error_missing_input_field));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int layout = R.layout.dialog_reset_password;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(layout, null);


        builder.setView(dialogView)
                .setPositiveButton(R.string.button_send, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendResetEmail();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // init view values
        if(email != null) {
            ((EditText)dialogView.findViewById(R.id.emailInput)).setText(email);
        }

        dialog = builder.create();
        dialog.setOnShowListener(new DialogButtonStyler(dialog.getContext(), null));
        dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_color);
        return dialog;
    }

    /**
     * Only takes effect when called before onCreateDialog, which copies the value into the field
     * once and does not read it again.
     */
    public void setEmail(String email) {
        this.email = email;
    }
}
