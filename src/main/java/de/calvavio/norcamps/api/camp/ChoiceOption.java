package de.calvavio.norcamps.api.camp;

/**
 * Holds a value and a label for a selectable entry.
 */
public class ChoiceOption {
    private String value;
    private String label;

    /**
     * The label is taken from the date argument. The label and index arguments are not stored.
     */
    public ChoiceOption(String value, String label, String date, int index) {
        this.value = value;
        this.label = date;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
