/*
 * Writes the refresh interval in days to preferences on every change to the typed text, clamped to
 * a valid range; empty or non-numeric text leaves the stored value unchanged.
 */
package de.calvavio.norcamps.settings;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import de.calvavio.norcamps.r0.Defaults;
import de.calvavio.norcamps.prefs.Preferences;

public class RefreshDaysWatcher implements TextWatcher {

    private Context context;

    public RefreshDaysWatcher(Context context) {
        this.context = context;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Clearing the field saves nothing, so the previously stored value stays in effect.
        if (charSequence == null || charSequence.toString().length() <= 0) {
            return;
        }
        try {
            // Text that is not an integer, or exceeds the int range (for example "99999999999"),
            // throws NumberFormatException and nothing is saved.
            Integer value = Integer.valueOf(charSequence.toString());
            // Clamped to the range 1 through Defaults.maxRefreshDays; 0 or a negative value is
            // saved as 1.
            if (value > Defaults.maxRefreshDays) {
                value = Defaults.maxRefreshDays;
            }
            if (value < 1) {
                value = 1;
            }
            // The value is stored under the key "data_refresh_days".
            Preferences.setGenericSetting(context, "data_refresh_days", value);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {}
}
