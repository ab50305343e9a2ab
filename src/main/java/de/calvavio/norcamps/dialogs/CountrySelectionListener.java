package de.calvavio.norcamps.dialogs;

import java.util.Collection;

/**
 * Interface for listener for country list selection events
 */
public interface CountrySelectionListener {
    /**
     * callback for selection events
     *
     * @param selectedCountries collection of selected country shortnames
     */
    void onSelected(Collection<String> selectedCountries);
}
