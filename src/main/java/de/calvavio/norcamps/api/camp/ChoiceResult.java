package de.calvavio.norcamps.api.camp;

import java.util.List;

/**
 * Wraps a list of choice options. The list is kept by reference.
 */
public class ChoiceResult {
    private List<ChoiceOption> choices;

    /**
     * Only the list is stored. The total, offset and limit are accepted but dropped.
     */
    public ChoiceResult(List<ChoiceOption> choices, Integer total, Integer offset, Integer limit) {
        this.choices = choices;
    }

    public List<ChoiceOption> getChoices() {
        return choices;
    }
}
