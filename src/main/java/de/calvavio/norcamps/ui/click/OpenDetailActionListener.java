/*
 * Opens a PhoneActionDialog in its add mode on each click.
 */
package de.calvavio.norcamps.ui.click;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import de.calvavio.norcamps.dialogs.PhoneActionDialog;

/**
 * Listener that opens a detail action dialog
 */
public class OpenDetailActionListener implements View.OnClickListener {

    private FragmentManager fragmentManager;

    public OpenDetailActionListener(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onClick(View v) {
        PhoneActionDialog detailDialog = new PhoneActionDialog();
        Bundle args = new Bundle();
        // Only the action is set; unlike PhoneActionListener, no phone number is passed.
        args.putInt("arg_action", PhoneActionDialog.ACTION_ADD);
        detailDialog.setArguments(args);
        try {
            detailDialog.show(fragmentManager, "DetailActionDialog");
        } catch (IllegalStateException ex) {
            Log.w(OpenDetailActionListener.class.getName(), "parent view already gone, dialog will not be opened", ex);
        }
    }
}
