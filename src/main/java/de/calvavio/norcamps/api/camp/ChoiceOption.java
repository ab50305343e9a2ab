package de.calvavio.norcamps.api.camp;

/**
 * Holds a value and a label for a selectable entry.
 */
public class ChoiceOption {
    private String value;
    private String label;

    /**
     * The label is taken from the day argument. The label and int arguments are not stored.
     */
    public ChoiceOption(String value, String label, String day, int i) {
        this.value = value;
        this.label = day;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
