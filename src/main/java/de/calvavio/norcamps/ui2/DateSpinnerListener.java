package de.calvavio.norcamps.ui2;

/**
 * Notified of the position chosen in the day or the month spinner that DialogHelper.linkSpinners links.
 */
public interface DateSpinnerListener {
    void onDaySelected(int position);
    void onMonthSelected(int position);
}
