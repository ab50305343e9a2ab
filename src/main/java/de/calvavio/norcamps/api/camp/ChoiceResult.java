package de.calvavio.norcamps.api.camp;

import java.util.List;

/**
 * Wraps a list of choice options. The list is kept by reference.
 */
public class ChoiceResult {
    private List<ChoiceOption> choices;

    /**
     * Only the list is stored. The price bounds and device id are accepted but dropped.
     */
    public ChoiceResult(List<ChoiceOption> availableVehicles, Integer priceMin, Integer priceMax, Integer deviceId) {
        this.choices = availableVehicles;
    }

    public List<ChoiceOption> getChoices() {
        return choices;
    }
}
