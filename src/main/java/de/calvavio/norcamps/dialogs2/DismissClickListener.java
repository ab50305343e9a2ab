package de.calvavio.norcamps.dialogs2;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * listener to dismiss a parent dialog
 * closes the parent dialog when called
 */
public class DismissClickListener implements DialogInterface.OnClickListener {

    /**
     * Dismisses the given dialog whatever dialog interface and button index the click reports.
     */
    private AlertDialog dialog;

    public DismissClickListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialog.dismiss();
    }
}
