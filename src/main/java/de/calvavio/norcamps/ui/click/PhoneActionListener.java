/*
 * Opens a PhoneActionDialog in call mode for the phone number given at construction.
 */
package de.calvavio.norcamps.ui.click;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import de.calvavio.norcamps.dialogs.PhoneActionDialog;

/**
 * Listener that opens a detail action dialog for the specified phone number
 */
public class PhoneActionListener implements View.OnClickListener {

    private FragmentManager fragmentManager;
    private String phoneNumber;

    public PhoneActionListener(String phoneNumber, FragmentManager fragmentManager) {
        this.phoneNumber = phoneNumber;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onClick(View v) {
        PhoneActionDialog detailDialog = new PhoneActionDialog();
        Bundle args = new Bundle();
        args.putInt("arg_action", PhoneActionDialog.ACTION_CALL);
        // The number is passed as given; null or empty values are not checked here.
        args.putString("arg_phone_number", phoneNumber);
        detailDialog.setArguments(args);
        try {
            detailDialog.show(fragmentManager, "DetailActionDialog");
        } catch (IllegalStateException ex) {
            Log.w(PhoneActionListener.class.getName(), "parent view already gone, dialog will not be opened", ex);
        }
    }
}
